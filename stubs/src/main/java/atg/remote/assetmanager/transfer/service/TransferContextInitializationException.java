// Stand-in for the host platform's class: an import/export operation failed.
package atg.remote.assetmanager.transfer.service;

public class TransferContextInitializationException extends Exception {
  public TransferContextInitializationException(String pMessage) { super(pMessage); }
  public TransferContextInitializationException(Throwable pCause) { super(pCause); }
}
