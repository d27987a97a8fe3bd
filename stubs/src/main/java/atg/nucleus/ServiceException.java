// Stand-in for the host platform's class: a component failed to start.
package atg.nucleus;

public class ServiceException extends Exception {
  public ServiceException(String pMessage) { super(pMessage); }
  public ServiceException(Throwable pCause) { super(pCause); }
  public ServiceException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
