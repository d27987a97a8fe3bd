// Stand-in for the host platform's class: messages from resource bundles.
package atg.core.util;

import atg.core.i18n.LayeredResourceBundle;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Messages from resource bundles. */
public class ResourceUtils {

  public static ResourceBundle getBundle(String pBaseName, Locale pLocale) {
    return LayeredResourceBundle.getBundle(pBaseName, pLocale);
  }

  /**
   * The message of a key, from pBundle or else from the bundle named pBundleName in the user's
   * locale; the key itself when neither has it.
   */
  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    ResourceBundle bundle = pBundle != null ? pBundle : LayeredResourceBundle.getBundle(pBundleName);
    return bundle.containsKey(pKey) ? bundle.getString(pKey) : pKey;
  }

  public static String getUserMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    return getMsgResource(pKey, pBundleName, pBundle);
  }

  /** The message of a key with its placeholders filled from the arguments. */
  public static String getUserMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object[] pArgs) {
    return MessageFormat.format(getMsgResource(pKey, pBundleName, pBundle), pArgs);
  }
}
