// Stand-in for the host platform's class: list helpers.
package atg.ui.commerce.pricing;

public class ListSupportUtils {

  /** The comma-separated entries, trimmed; null for null. */
  public static String[] delimitedListToStringArray(String pList) {
    if (pList == null)
      return null;
    String[] entries = pList.split(",");
    for (int i = 0; i < entries.length; i++)
      entries[i] = entries[i].trim();
    return entries;
  }
}
