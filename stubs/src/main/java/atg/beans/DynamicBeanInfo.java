// Stand-in for the host platform's interface: describes the properties of a dynamic bean type.
package atg.beans;

public interface DynamicBeanInfo {
  DynamicBeanDescriptor getBeanDescriptor();
  String[] getPropertyNames();
  DynamicPropertyDescriptor getPropertyDescriptor(String pName);
  DynamicPropertyDescriptor[] getPropertyDescriptors();
  boolean hasProperty(String pName);
  /** True when the object is a bean of this type. */
  boolean isInstance(Object pObject);
}
