// Stand-in for the host platform's class: the asset manager's messages.
package atg.remote.assetmanager;

import atg.core.i18n.LayeredResourceBundle;
import atg.servlet.DynamoHttpServletRequest;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Messages of the bundle atg.remote.assetmanager.AssetManagerResources in the request's locale. */
public class AssetManagerResources {

  public static final String BUNDLE_NAME = "atg.remote.assetmanager.AssetManagerResources";

  /** The message of a key filled with the arguments; the key itself when the bundle lacks it. */
  private static String message(String pKey, DynamoHttpServletRequest pRequest, Object... pArgs) {
    Locale locale = pRequest != null && pRequest.getLocale() != null ? pRequest.getLocale() : Locale.getDefault();
    ResourceBundle bundle = LayeredResourceBundle.getBundle(BUNDLE_NAME, locale);
    return bundle.containsKey(pKey) ? MessageFormat.format(bundle.getString(pKey), pArgs) : pKey;
  }

  public static String format(String pKey, DynamoHttpServletRequest pRequest) {
    return message(pKey, pRequest);
  }

  public static String format(String pKey, Object pArg, DynamoHttpServletRequest pRequest) {
    return message(pKey, pRequest, pArg);
  }

  public static String format(String pKey, Object pArg1, Object pArg2, DynamoHttpServletRequest pRequest) {
    return message(pKey, pRequest, pArg1, pArg2);
  }
}
