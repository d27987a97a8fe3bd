// Stand-in for the host platform's class: an expression model the client edits, by id.
package atg.remote.expreditor.common.service;

import atg.web.expreditor.ExpressionModel;

public class FlexExpreditorContext {

  private final ExpressionModel mExpressionModel;

  public FlexExpreditorContext(ExpressionModel pExpressionModel) {
    mExpressionModel = pExpressionModel;
  }

  public ExpressionModel getExpressionModel() { return mExpressionModel; }
}
