// Stand-in for the host platform's class: the request of the running call.
package atg.servlet;

import java.util.Locale;

/** Gives the current thread's request and its user's locale. */
public class ServletUtil {

  private static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest = new ThreadLocal<>();

  /** The request of the running call, or null outside a call. */
  public static DynamoHttpServletRequest getCurrentRequest() {
    return sCurrentRequest.get();
  }

  /** Makes a request current on this thread; null ends it. */
  public static void setCurrentRequest(DynamoHttpServletRequest pRequest) {
    if (pRequest == null)
      sCurrentRequest.remove();
    else
      sCurrentRequest.set(pRequest);
  }

  /** The locale of the current request's user; the default locale outside a request. */
  public static Locale getUserLocale() {
    DynamoHttpServletRequest request = getCurrentRequest();
    return request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
  }
}
