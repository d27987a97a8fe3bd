// Stand-in for the host platform's class: the request of one remote call.
package atg.servlet;

import atg.nucleus.Nucleus;

import java.util.Locale;

/** The request a remote call runs in: its container and the user's locale. */
public class DynamoHttpServletRequest {

  private final Nucleus mNucleus;
  private final Locale mLocale;

  public DynamoHttpServletRequest(Nucleus pNucleus, Locale pLocale) {
    mNucleus = pNucleus;
    mLocale = pLocale;
  }

  public Locale getLocale() {
    return mLocale;
  }

  /** The component at a path, through the request's container; null when there is none. */
  public Object resolveName(String pPath) {
    return mNucleus.resolveName(pPath);
  }
}
