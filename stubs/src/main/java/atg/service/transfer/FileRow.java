// Stand-in for the host platform's class: one row of an export file.
package atg.service.transfer;

import java.util.Map;

/** The row's values by column header. */
public class FileRow {

  private Map<String, String> mRowValues;

  public Map<String, String> getRowValues() { return mRowValues; }
  public void setRowValues(Map<String, String> pRowValues) { mRowValues = pRowValues; }
}
