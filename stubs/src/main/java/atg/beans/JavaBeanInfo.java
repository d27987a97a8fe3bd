// Stand-in for the host platform's bean info of a plain Java class.
package atg.beans;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

/** The readable properties of a Java class as dynamic property descriptors. */
public class JavaBeanInfo implements DynamicBeanInfo {

  private final Class mClass;
  private final Map<String, DynamicPropertyDescriptor> mProperties = new LinkedHashMap<>();

  public JavaBeanInfo(Class pClass) throws IntrospectionException {
    mClass = pClass;
    for (PropertyDescriptor descriptor : Introspector.getBeanInfo(pClass, Object.class).getPropertyDescriptors()) {
      if (descriptor.getReadMethod() == null || descriptor.getPropertyType() == null)
        continue;
      DynamicPropertyDescriptor property = new DynamicPropertyDescriptor(descriptor.getName());
      property.setPropertyType(descriptor.getPropertyType());
      property.setWritable(descriptor.getWriteMethod() != null);
      property.setExpert(descriptor.isExpert());
      property.setHidden(descriptor.isHidden());
      mProperties.put(descriptor.getName(), property);
    }
  }

  @Override
  public DynamicBeanDescriptor getBeanDescriptor() { return new DynamicBeanDescriptor(mClass.getName()); }
  @Override
  public String[] getPropertyNames() { return mProperties.keySet().toArray(new String[0]); }
  @Override
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) { return mProperties.get(pName); }
  @Override
  public DynamicPropertyDescriptor[] getPropertyDescriptors() { return mProperties.values().toArray(new DynamicPropertyDescriptor[0]); }
  @Override
  public boolean hasProperty(String pName) { return mProperties.containsKey(pName); }
  @Override
  public boolean isInstance(Object pObject) { return mClass.isInstance(pObject); }
}
