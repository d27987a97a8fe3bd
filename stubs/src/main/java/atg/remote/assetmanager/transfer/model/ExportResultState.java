// Stand-in for the host platform's class: what an export gave.
package atg.remote.assetmanager.transfer.model;

import java.util.ArrayList;
import java.util.List;

/** Whether the export succeeded, the file it wrote and its progress messages. */
public class ExportResultState {

  private boolean mSucceeded;
  private String mFileName;
  private List<Object> mProgress = new ArrayList<>();

  public boolean isSucceeded() { return mSucceeded; }
  public void setSucceeded(boolean pSucceeded) { mSucceeded = pSucceeded; }
  public String getFileName() { return mFileName; }
  public void setFileName(String pFileName) { mFileName = pFileName; }
  public List<Object> getProgress() { return mProgress; }
  public void setProgress(List<Object> pProgress) { mProgress = pProgress; }
}
