// Stand-in for the host platform's class: writes an export file.
package atg.service.transfer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** Writes a CSV file: the header row, then one line a row with its values in header order. */
public class AssetFileExportOperation {

  private final File mFile;
  private final String[] mHeaders;
  private PrintWriter mWriter;

  public AssetFileExportOperation(File pFile, String[] pHeaders) {
    mFile = pFile;
    mHeaders = pHeaders;
  }


  public void startOperation() throws IOException {
    if (mFile.getParentFile() != null)
      mFile.getParentFile().mkdirs();
    mWriter = new PrintWriter(mFile, StandardCharsets.UTF_8);
  }

  private static String quote(String pValue) {
    if (pValue == null)
      return "";
    return pValue.matches(".*[,\"\\r\\n].*") || pValue.startsWith(" ") ? "\"" + pValue.replace("\"", "\"\"") + "\"" : pValue;
  }

  private void writeLine(String[] pValues) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < pValues.length; i++)
      line.append(i == 0 ? "" : ",").append(quote(pValues[i]));
    mWriter.println(line);
  }

  public void writeHeaders() {
    writeLine(mHeaders);
  }

  public void writeRows(FileRow[] pRows) {
    for (FileRow row : pRows) {
      String[] values = new String[mHeaders.length];
      for (int i = 0; i < mHeaders.length; i++)
        values[i] = row.getRowValues().get(mHeaders[i]);
      writeLine(values);
    }
  }

  public void endOperation() {
    if (mWriter != null)
      mWriter.close();
  }
}
