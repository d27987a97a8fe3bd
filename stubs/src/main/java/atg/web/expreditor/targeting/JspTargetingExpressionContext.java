// Stand-in for the host platform's class: the context of targeting expressions edited in a page.
package atg.web.expreditor.targeting;

import atg.beans.DynamicBeanInfo;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.servlet.ServletUtil;
import atg.ui.expreditor.ExpressionContext;
import atg.ui.expreditor.LocalizedContext;
import atg.ui.expreditor.PropertyType;

import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/** A context: the bean infos of its paths (none in the base) and its messages in the user's locale. */
public class JspTargetingExpressionContext extends GenericService implements ExpressionContext, LocalizedContext {

  private boolean mSupportsObjectProperties;

  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();
  }

  /** The properties at a path; the base knows none. */
  @Override
  public DynamicBeanInfo getBeanInfo(String pPath) throws IllegalArgumentException, SecurityException, IntrospectionException {
    throw new IllegalArgumentException("No bean info for " + pPath);
  }

  @Override
  public boolean supportsObjectProperties() { return mSupportsObjectProperties; }

  /** The name of the context's message bundle; the base has none. */
  public String getResourceBundleName() { return null; }

  /** The context's bundle in the user's locale; one without entries when it names none. */
  public ResourceBundle getLocalizedResourceBundle() {
    if (getResourceBundleName() == null) {
      return new ResourceBundle() {
        @Override
        protected Object handleGetObject(String pKey) { return null; }
        @Override
        public Enumeration<String> getKeys() { return Collections.emptyEnumeration(); }
      };
    }
    return LayeredResourceBundle.getBundle(getResourceBundleName(), ServletUtil.getUserLocale());
  }

  /** Forgets the bean info of a path; the base keeps none. */
  public void invalidateBeanInfoCache(String pPath) {
  }

  @Override
  public PropertyEditor getLocalizedPropertyEditor(PropertyType pType) {
    return pType.getLocalePropertyEditor();
  }
}
