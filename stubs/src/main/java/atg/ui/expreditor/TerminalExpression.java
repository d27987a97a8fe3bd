// Stand-in for the host platform's class: an expression with no children.
package atg.ui.expreditor;

public abstract class TerminalExpression extends Expression {

  @Override
  public boolean accept(ExpressionVisitor pVisitor, Object pParameter) {
    return pVisitor.visit(this, pParameter);
  }

  /** The node's value. */
  public abstract Object getValue();
}
