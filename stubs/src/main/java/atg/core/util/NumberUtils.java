// Stand-in for the host platform's class: number helpers.
package atg.core.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/** Number helpers on plain, locale-independent number text. */
public class NumberUtils {

  private static final Pattern FLOATING_POINT =
      Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

  /** The text without white space (also no-break spaces, used as grouping by some locales). */
  public static String removeSpaces(String pText) {
    return pText == null ? null : pText.replaceAll("[\\s\\u00A0\\u202F]", "");
  }

  /** True when the text is a plain floating point number such as "-12.5" or "1e3". */
  public static boolean isValidFloatingPointFormat(String pText) {
    return pText != null && FLOATING_POINT.matcher(pText).matches();
  }

  /** The text as a value of the number class (through its valueOf(String)); throws when it is none. */
  public static Number parseValue(String pText, Class pClass) throws Exception {
    return (Number) pClass.getMethod("valueOf", String.class).invoke(null, pText.trim());
  }

  /** The exact sum; NaN counts as nothing. */
  public static Number add(Number... pNumbers) {
    BigDecimal sum = BigDecimal.ZERO;
    for (Number number : pNumbers) {
      if (number != null && !Double.isNaN(number.doubleValue()))
        sum = sum.add(new BigDecimal(number.toString()));
    }
    return sum;
  }
}
