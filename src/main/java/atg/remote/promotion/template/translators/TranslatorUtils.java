package atg.remote.promotion.template.translators;

import atg.core.i18n.LayeredResourceBundle;
import atg.servlet.ServletUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

//--------------------------------------------------------------------------------
/**
 * This class is responsible for providing help with tranlator-related
 * functions.
 * <p>
 *
 **/
public class TranslatorUtils {

public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/TranslatorUtils.java#3 $$Change: 1174377 $";
    
  static final String ERROR_RESOURCE_PREFIX = "error.";
  static final String NONFATAL_TRANSLATOR_ERROR = "nonfatal_translator_error";
  static final String RESOURCE_PATH = "atg.remote.promotion.expreditor.PromotionResources";
  
  /**
   * Returns the error message for the given key, looked up with the
   * "error." prefix.
   *
   * @param  pResourceKey  The key for the resource string
   * @return the message, the prefixed key if no message is found,
   * or null if the key is null
   */
  public static String getResourceErrorMessage(String pResourceKey) {
    String message = null;
    if (pResourceKey != null) {
      // e.g. "nonfatal_translator_error" is looked up as "error.nonfatal_translator_error".
      pResourceKey = ERROR_RESOURCE_PREFIX + pResourceKey;
      ResourceBundle resourceBundle = LayeredResourceBundle.getBundle(RESOURCE_PATH,
          ServletUtil.getUserLocale());
      if (resourceBundle != null) {
        try {
          message = resourceBundle.getString(pResourceKey);
        }
        catch (MissingResourceException ex) {
          // The key is used in place of a string if it cannot be found
          message = pResourceKey;
        }
      }
      else {
        // Without a bundle the prefixed key itself is returned, as when the key is missing.
        message = pResourceKey;
      }
    }
    
    return message;
  }
}
