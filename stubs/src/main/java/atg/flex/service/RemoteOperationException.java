// Stand-in for the host platform's class: a remote call failed.
package atg.flex.service;

public class RemoteOperationException extends RuntimeException {
  public RemoteOperationException(String pMessage) { super(pMessage); }
  public RemoteOperationException(Throwable pCause) { super(pCause); }
  public RemoteOperationException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
