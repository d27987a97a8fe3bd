// Stand-in for the host platform's class: numbers in the user's locale.
package atg.core.i18n;

import atg.servlet.ServletUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/** Turns number text of the user's locale into plain number text and back. */
public class LocaleTools {

  private static final LocaleTools sInstance = new LocaleTools();

  public static LocaleTools getInstance() {
    return sInstance;
  }

  /** Parses plain, locale-independent number text. */
  public static class UserLocaleHelper {
    /** A Long for whole numbers, else a Double; throws when the whole text is no number. */
    public Number parseNumber(String pText) throws ParseException {
      if (pText == null)
        throw new ParseException("null", 0);
      DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
      format.setGroupingUsed(false);
      ParsePosition position = new ParsePosition(0);
      String text = pText.trim();
      Number number = format.parse(text, position);
      if (number == null || position.getIndex() != text.length())
        throw new ParseException(pText, position.getErrorIndex());
      return number;
    }
  }

  public UserLocaleHelper getUserLocaleHelper() {
    return new UserLocaleHelper();
  }

  /**
   * Number text of the user's locale ("1.234,5" in German) as plain text ("1234.5"); whole
   * numbers stay whole. Text that is no number comes back as it was.
   */
  public String parseLocalizedString(String pText) {
    if (pText == null)
      return null;
    DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(ServletUtil.getUserLocale());
    format.setParseBigDecimal(true);
    String text = pText.trim();
    ParsePosition position = new ParsePosition(0);
    Number number = format.parse(text, position);
    if (number == null || position.getIndex() != text.length())
      return pText;
    return ((BigDecimal) number).toPlainString();
  }

  /** Plain number text formatted with a pattern in the user's locale. */
  public String localizeNumberString(String pValue, String pPattern, Locale pLocale, DecimalFormat pFormat) {
    return localizeNumberString(pValue, pPattern, pLocale, pFormat, Boolean.FALSE);
  }

  /**
   * Plain number text formatted with pFormat, or else with pPattern in pLocale (the user's
   * locale when null). With pUseMaximumFractionDigits no fraction digit is rounded away.
   */
  public String localizeNumberString(String pValue, String pPattern, Locale pLocale, DecimalFormat pFormat,
                                     Boolean pUseMaximumFractionDigits) {
    if (pValue == null || pValue.trim().isEmpty())
      return pValue;
    DecimalFormat format = pFormat;
    if (format == null)
      format = new DecimalFormat(pPattern, DecimalFormatSymbols.getInstance(
          pLocale != null ? pLocale : ServletUtil.getUserLocale()));
    else
      format = (DecimalFormat) format.clone();
    if (Boolean.TRUE.equals(pUseMaximumFractionDigits))
      format.setMaximumFractionDigits(340);
    return format.format(new BigDecimal(pValue.trim()));
  }
}
