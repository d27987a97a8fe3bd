// Stand-in for the host platform's class: the promotion engine's messages.
package atg.commerce.promotion;

import java.util.Locale;
import java.util.ResourceBundle;

public class PromotionConstants {

  /** The message of a key in the promotion messages of a locale. */
  public static String getStringResource(String pKey, Locale pLocale) {
    return ResourceBundle.getBundle("atg.commerce.promotion.PromotionResources", pLocale).getString(pKey);
  }
}
