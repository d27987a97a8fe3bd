// Stand-in for the host platform's class: a model could not be given.
package atg.web.expreditor;

public class ExpressionModelException extends Exception {
  public ExpressionModelException(String pMessage) { super(pMessage); }
  public ExpressionModelException(Throwable pCause) { super(pCause); }
}
