// Stand-in for the host platform's class: an expression being edited, built from a grammar.
package atg.web.expreditor;

import atg.nucleus.GenericService;
import atg.ui.expreditor.ConstructService;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.ExpressionContext;
import atg.ui.expreditor.ExpressionValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A model: its grammar constructs, the context its expressions are built in, and its root expression. */
public class ExpressionModel extends GenericService {

  private ConstructService mConstructService;
  private ExpressionContext mJspExpressionContext;
  private boolean mDisableExpressionContextReset;
  private Locale mRequestLocale;
  private Object mServiceInfo;

  public ConstructService getConstructService() { return mConstructService; }
  public void setConstructService(ConstructService pConstructService) { mConstructService = pConstructService; }
  public ExpressionContext getJspExpressionContext() { return mJspExpressionContext; }
  public void setJspExpressionContext(ExpressionContext pContext) { mJspExpressionContext = pContext; }
  public boolean isDisableExpressionContextReset() { return mDisableExpressionContextReset; }
  public void setDisableExpressionContextReset(boolean pDisable) { mDisableExpressionContextReset = pDisable; }
  public Locale getRequestLocale() { return mRequestLocale; }
  public void setRequestLocale(Locale pRequestLocale) { mRequestLocale = pRequestLocale; }
  public Object getServiceInfo() { return mServiceInfo; }
  public void setServiceInfo(Object pServiceInfo) { mServiceInfo = pServiceInfo; }

  /** The root of the model's expression; the base has none. */
  public Expression getRootExpression() { return null; }

  /** Readies the model for a new expression; the context keeps nothing between expressions here. */
  public void reset() {
  }

  /** The problems of the expression, or null when it has none. */
  public ExpressionValidationException[] validate() {
    Expression root = getRootExpression();
    if (root == null)
      return null;
    List<ExpressionValidationException> problems = new ArrayList<>();
    root.validate(problems);
    return problems.isEmpty() ? null : problems.toArray(new ExpressionValidationException[0]);
  }
}
