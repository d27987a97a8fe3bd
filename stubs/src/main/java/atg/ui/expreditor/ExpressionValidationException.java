// Stand-in for the host platform's class: an expression holds a value it cannot take.
package atg.ui.expreditor;

public class ExpressionValidationException extends Exception {

  public ExpressionValidationException(String pMessage) {
    super(pMessage);
  }
}
