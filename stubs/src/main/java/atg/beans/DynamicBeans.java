// Stand-in for the host platform's class: reads properties of repository items and plain beans alike.
package atg.beans;

import atg.repository.RepositoryItem;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/** Property access for repository items (by their types) and for plain Java beans. */
public class DynamicBeans {

  /** The bean info of a bean: an item's type, else its class's. */
  public static DynamicBeanInfo getBeanInfo(Object pBean) throws IntrospectionException {
    if (pBean instanceof RepositoryItem) {
      try {
        return ((RepositoryItem) pBean).getItemDescriptor();
      }
      catch (atg.repository.RepositoryException e) {
        throw new IntrospectionException(e.getMessage());
      }
    }
    return getBeanInfoFromType(pBean.getClass());
  }

  /** The bean info of a type: itself when it is one, else that of a class (or of the bean's class). */
  public static DynamicBeanInfo getBeanInfoFromType(Object pType) throws IntrospectionException {
    if (pType instanceof DynamicBeanInfo)
      return (DynamicBeanInfo) pType;
    return new JavaBeanInfo(pType instanceof Class ? (Class) pType : pType.getClass());
  }

  /** The descriptor of a property of a bean, or null. */
  public static DynamicPropertyDescriptor getPropertyDescriptor(Object pBean, String pName) throws IntrospectionException {
    return getBeanInfo(pBean).getPropertyDescriptor(pName);
  }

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
