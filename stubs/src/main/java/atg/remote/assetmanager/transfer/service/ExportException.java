// Stand-in for the host platform's class: an import/export operation failed.
package atg.remote.assetmanager.transfer.service;

public class ExportException extends Exception {
  public ExportException(String pMessage) { super(pMessage); }
  public ExportException(Throwable pCause) { super(pCause); }
}
