// Stand-in for the host platform's class: reads properties of repository items and plain beans alike.
package atg.beans;

import atg.repository.RepositoryItem;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/** Property access for repository items (by their types) and for plain Java beans. */
public class DynamicBeans {

  /** The value of a property; a dotted name follows references. */
  public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    Object value = pBean;
    for (String name : pName.split("\\.")) {
      if (value == null)
        return null;
      value = getSimplePropertyValue(value, name);
    }
    return value;
  }

  private static Object getSimplePropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    if (pBean instanceof RepositoryItem) {
      RepositoryItem item = (RepositoryItem) pBean;
      try {
        if (item.getItemDescriptor().hasProperty(pName))
          return item.getPropertyValue(pName);
      }
      catch (atg.repository.RepositoryException e) {
        throw new PropertyNotFoundException(e.getMessage());
      }
      throw new PropertyNotFoundException(pName);
    }
    try {
      for (PropertyDescriptor descriptor : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
        if (descriptor.getName().equals(pName) && descriptor.getReadMethod() != null)
          return descriptor.getReadMethod().invoke(pBean);
      }
    }
    catch (IntrospectionException | ReflectiveOperationException e) {
      throw new PropertyNotFoundException(pName + ": " + e);
    }
    throw new PropertyNotFoundException(pName);
  }
}
