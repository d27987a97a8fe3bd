// Stand-in for the host platform's class: parses dates of one pattern.
package atg.core.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Parses dates written in one SimpleDateFormat pattern. */
public class DateFormatter {

  private final SimpleDateFormat mFormat;

  public DateFormatter(SimpleDateFormat pFormat) {
    mFormat = pFormat;
    mFormat.setLenient(false);
  }

  public synchronized Date parseDate(String pText) throws ParseException {
    return mFormat.parse(pText);
  }
}
