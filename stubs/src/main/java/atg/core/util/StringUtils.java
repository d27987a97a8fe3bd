// Stand-in for the host platform's class: string helpers.
package atg.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/** String helpers. */
public class StringUtils {

  /** True for null or "". */
  public static boolean isEmpty(String pText) {
    return pText == null || pText.isEmpty();
  }

  /** True for null or text of white space only. */
  public static boolean isBlank(String pText) {
    return pText == null || pText.trim().isEmpty();
  }

  /** "a.properties" gives "a"; text without a dot stays. */
  public static String removeExtension(String pName) {
    int dot = pName == null ? -1 : pName.lastIndexOf('.');
    return dot < 0 ? pName : pName.substring(0, dot);
  }

  /** The text without any white space. */
  public static String removeWhiteSpace(String pText) {
    return pText == null ? null : pText.replaceAll("\\s", "");
  }

  /** The parts between the separators; text without one gives itself. */
  public static String[] splitStringAtString(String pText, String pSeparator) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int at = pText.indexOf(pSeparator); at >= 0; at = pText.indexOf(pSeparator, start)) {
      parts.add(pText.substring(start, at));
      start = at + pSeparator.length();
    }
    parts.add(pText.substring(start));
    return parts.toArray(new String[0]);
  }

  /** The parts between the separators; text without one gives itself. */
  public static String[] splitStringAtCharacter(String pText, char pSeparator) {
    return splitStringAtString(pText, String.valueOf(pSeparator));
  }

  /** The tokens between any of the delimiter characters, empty ones left out. */
  public static Vector<String> tokenizer(String pText, String pDelimiters) {
    Vector<String> tokens = new Vector<>();
    for (StringTokenizer st = new StringTokenizer(pText, pDelimiters); st.hasMoreTokens(); )
      tokens.add(st.nextToken());
    return tokens;
  }
}
