// Stand-in for the host platform's class: names a sub-expression of a model.
package atg.web.expreditor;

import atg.nucleus.GenericService;

public class SubExpressionModel extends GenericService {

  private String mSubExpression;

  /** The name of the sub-expression (an element of the root expression). */
  public String getSubExpression() { return mSubExpression; }
  public void setSubExpression(String pSubExpression) { mSubExpression = pSubExpression; }
}
