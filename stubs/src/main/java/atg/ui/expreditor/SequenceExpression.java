// Stand-in for the host platform's class: expressions in a fixed order.
package atg.ui.expreditor;

import java.util.ArrayList;
import java.util.List;

/** Its elements in order; a type coerced onto it goes to each element in turn. */
public class SequenceExpression extends Expression {

  protected final List<Expression> mElements = new ArrayList<>();

  @Override
  public List<Expression> children() { return mElements; }

  public List getElements() { return mElements; }

  @Override
  public boolean accept(ExpressionVisitor pVisitor, Object pParameter) {
    return pVisitor.visit(this, pParameter);
  }

  @Override
  public ExpressionType coerceType(ExpressionType pType) {
    super.coerceType(pType);
    for (Expression element : mElements)
      element.coerceType(pType);
    return pType;
  }

  /** Pushes a type to the elements after one of them. */
  void coerceAfter(Expression pElement, ExpressionType pType) {
    boolean after = false;
    for (Expression element : mElements) {
      if (after)
        element.coerceType(pType);
      after |= element == pElement;
    }
  }
}
