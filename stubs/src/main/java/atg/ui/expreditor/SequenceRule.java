// Stand-in for the host platform's class: a rule whose expression holds its rules' expressions in order.
package atg.ui.expreditor;

import java.util.ArrayList;
import java.util.List;

public class SequenceRule extends Construct {

  private final List<Construct> mConstructs = new ArrayList<>();

  public void addConstruct(Construct pConstruct) { mConstructs.add(pConstruct); }
  public List<Construct> getConstructs() { return mConstructs; }

  @Override
  protected Class<? extends Expression> getDefaultExpressionClass() {
    return SequenceExpression.class;
  }

  /** Makes the elements in order; then each choice pushes the type of its chosen option to the elements after it. */
  @Override
  protected void buildChildren(Expression pExpression) {
    List<Expression> elements = ((SequenceExpression) pExpression).mElements;
    for (Construct construct : mConstructs)
      elements.add(construct.createExpression(pExpression.getContext(), pExpression));
    for (Expression element : elements) {
      if (element instanceof ChoiceExpression)
        ((ChoiceExpression) element).setChoiceIndex(((ChoiceExpression) element).getChoiceIndex());
    }
  }
}
