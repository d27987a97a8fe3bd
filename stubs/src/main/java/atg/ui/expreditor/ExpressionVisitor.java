// Stand-in for the host platform's interface: visits expressions by kind.
package atg.ui.expreditor;

public interface ExpressionVisitor {
  boolean visit(TerminalExpression pExpression, Object pParameter);
  boolean visit(SequenceExpression pExpression, Object pParameter);
  boolean visit(ChoiceExpression pExpression, Object pParameter);
}
