// Stand-in for the host platform's interface: gives the bean info of a type.
package atg.beans;

import java.beans.IntrospectionException;

public interface DynamicBeanTyper {
  DynamicBeanInfo getBeanInfoFromType(Object pType) throws IntrospectionException;
}
