// Stand-in for the host platform's class: the base of components that the container creates.
package atg.nucleus;

import atg.nucleus.logging.ApplicationLoggingImpl;

/**
 * A component: it knows its container and its absolute name, logs, and is started once its
 * properties are set.
 */
public class GenericService extends ApplicationLoggingImpl {

  private Nucleus mNucleus;
  private String mAbsoluteName;

  public Nucleus getNucleus() { return mNucleus; }
  public void setNucleus(Nucleus pNucleus) { mNucleus = pNucleus; }

  /** The component's path in its container, e.g. <code>/atg/commerce/catalog/ProductCatalog</code>. */
  public String getAbsoluteName() { return mAbsoluteName; }
  public void setAbsoluteName(String pAbsoluteName) { mAbsoluteName = pAbsoluteName; }

  @Override
  protected String getLoggingIdentifier() {
    return mAbsoluteName != null ? mAbsoluteName : super.getLoggingIdentifier();
  }

  /** Called by the container after the properties are set. The base does nothing. */
  public void doStartService() throws ServiceException {
  }

  /** The component at an absolute path in this component's container, or null. */
  public Object resolveName(String pPath) {
    Nucleus nucleus = mNucleus != null ? mNucleus : Nucleus.getGlobalNucleus();
    return nucleus == null ? null : nucleus.resolveName(pPath);
  }
}
