// Stand-in for the host platform's class: a rule whose expression chooses among its rules' expressions.
package atg.ui.expreditor;

import java.util.ArrayList;
import java.util.List;

public class ChoiceRule extends Construct {

  private final List<Construct> mConstructs = new ArrayList<>();

  public void addConstruct(Construct pConstruct) { mConstructs.add(pConstruct); }

  @Override
  protected Class<? extends Expression> getDefaultExpressionClass() {
    return ChoiceExpression.class;
  }

  /** The options of a choice: an expression of each rule. */
  protected List<Expression> createOptions(ExpressionContext pContext, ChoiceExpression pChoice) {
    List<Expression> options = new ArrayList<>();
    for (Construct construct : mConstructs)
      options.add(construct.createExpression(pContext, pChoice));
    return options;
  }

  @Override
  protected void buildChildren(Expression pExpression) {
    ((ChoiceExpression) pExpression).buildOptions();
  }
}
