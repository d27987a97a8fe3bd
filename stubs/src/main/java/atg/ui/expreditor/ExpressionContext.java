// Stand-in for the host platform's interface: what an expression editor's grammar asks of its context.
package atg.ui.expreditor;

import atg.beans.DynamicBeanInfo;

import java.beans.IntrospectionException;

public interface ExpressionContext {
  /** The properties offered at a path (e.g. "item"), by which property choices are built. */
  DynamicBeanInfo getBeanInfo(String pPath) throws IntrospectionException;
  /** Whether properties holding objects may be compared as collections. */
  boolean supportsObjectProperties();
}
