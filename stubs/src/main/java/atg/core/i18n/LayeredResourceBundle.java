// Stand-in for the host platform's class: loads resource bundles.
package atg.core.i18n;

import atg.servlet.ServletUtil;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads a resource bundle from the class path, falling back from the locale to the base bundle
 * (never to the machine's default locale).
 */
public class LayeredResourceBundle {

  private static final ResourceBundle.Control sControl =
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

  /** The bundle for the current user's locale; throws MissingResourceException when absent. */
  public static ResourceBundle getBundle(String pBaseName) {
    return getBundle(pBaseName, ServletUtil.getUserLocale());
  }

  /** The bundle for a locale; throws MissingResourceException when absent. */
  public static ResourceBundle getBundle(String pBaseName, Locale pLocale) {
    return ResourceBundle.getBundle(pBaseName, pLocale, sControl);
  }
}
