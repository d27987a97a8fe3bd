// Stand-in for the host platform's class: an expression holds a value it cannot take.
package atg.ui.expreditor;

public class ExpressionValidationException extends Exception {

  private final Expression mExpression;

  public ExpressionValidationException(Expression pExpression, String pMessage) {
    super(pMessage);
    mExpression = pExpression;
  }

  public Expression getExpression() { return mExpression; }
}
