// Stand-in for the host platform's class: date patterns for the client.
package atg.remote.controlcenter.service;

public class FlexDateUtils {

  /** A date pattern with a two-digit year written with four ("M/d/yy" gives "M/d/yyyy"). */
  public static String convertTo4DigitYear(String pPattern) {
    return pPattern == null || pPattern.contains("yyyy") ? pPattern : pPattern.replaceAll("y+", "yyyy");
  }
}
