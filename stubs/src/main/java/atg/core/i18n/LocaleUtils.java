// Stand-in for the host platform's class: locales by name.
package atg.core.i18n;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Locales named like <code>en_US</code>. */
public class LocaleUtils {

  private static final Map<String, Locale> sLocales = new ConcurrentHashMap<>();

  /** The locale of a name such as <code>en_US</code>, or null when it names no known locale. */
  public static Locale getCachedLocale(String pName) {
    if (pName == null)
      return null;
    String[] parts = pName.split("_", 3);
    if (!Arrays.asList(Locale.getISOLanguages()).contains(parts[0])
        || (parts.length > 1 && !Arrays.asList(Locale.getISOCountries()).contains(parts[1])))
      return null;
    Locale locale = sLocales.get(pName);
    if (locale == null) {
      locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
      sLocales.put(pName, locale);
    }
    return locale;
  }
}
