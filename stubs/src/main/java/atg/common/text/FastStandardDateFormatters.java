// Stand-in for the host platform's class: makes date formatters.
package atg.common.text;

import atg.core.text.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Makes date formatters for patterns. */
public class FastStandardDateFormatters {

  private static final FastStandardDateFormatters sInstance = new FastStandardDateFormatters();

  public static FastStandardDateFormatters getInstance() {
    return sInstance;
  }

  /**
   * A formatter of a SimpleDateFormat pattern, in the given locale and time zone (the defaults
   * when null).
   */
  public DateFormatter fromFormatString(String pPattern, Locale pLocale, TimeZone pTimeZone) {
    SimpleDateFormat format = new SimpleDateFormat(pPattern, pLocale == null ? Locale.ROOT : pLocale);
    if (pTimeZone != null)
      format.setTimeZone(pTimeZone);
    return new DateFormatter(format);
  }
}
