// Stand-in for the host platform's class: a rule whose expression holds its rules' expressions in order.
package atg.ui.expreditor;

import java.util.ArrayList;
import java.util.List;

public class SequenceRule extends Construct {

  private final List<Construct> mConstructs = new ArrayList<>();

  public void addConstruct(Construct pConstruct) { mConstructs.add(pConstruct); }

  @Override
  protected Class<? extends Expression> getDefaultExpressionClass() {
    return SequenceExpression.class;
  }

  @Override
  protected void buildChildren(Expression pExpression) {
    for (Construct construct : mConstructs)
      ((SequenceExpression) pExpression).mElements.add(construct.createExpression(pExpression.getContext(), pExpression));
  }
}
