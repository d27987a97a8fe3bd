// Stand-in for the host platform's class: a rule of an expression grammar.
package atg.ui.expreditor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named rule that makes expressions: an instance of its expression class (kept apart from its
 * attributes, else the rule's own default), linked to the context and parent, with its children,
 * then initialized.
 */
public class Construct {

  private static final AtomicLong sNextIdentifier = new AtomicLong();

  private String mName;
  private String mDescription;
  private String mExpressionClass;
  private final Map<String, Object> mAttributes = new LinkedHashMap<>();

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public String getDescription() { return mDescription; }
  public void setDescription(String pDescription) { mDescription = pDescription; }
  public Object getAttribute(String pName) { return mAttributes.get(pName); }
  public void setAttribute(String pName, Object pValue) { mAttributes.put(pName, pValue); }
  public Map<String, Object> getAttributes() { return mAttributes; }
  public void setExpressionClass(String pClassName) { mExpressionClass = pClassName; }

  /** The class of the expressions made when no expression class is named. */
  protected Class<? extends Expression> getDefaultExpressionClass() {
    return TokenExpression.class;
  }

  /** A new root expression of this rule. */
  public Expression createExpression(ExpressionContext pContext) throws Exception {
    return createExpression(pContext, null);
  }

  /** A new expression of this rule under a parent. */
  public Expression createExpression(ExpressionContext pContext, Expression pParent) {
    try {
      Expression expression = (Expression) (mExpressionClass != null ? Class.forName(mExpressionClass)
          : getDefaultExpressionClass()).getDeclaredConstructor().newInstance();
      expression.link(this, pContext, pParent, "e" + sNextIdentifier.incrementAndGet());
      buildChildren(expression);
      expression.initialize();
      return expression;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot make the expression of " + mName, e);
    }
  }

  /** Makes the children of a new expression; a rule of no children does nothing. */
  protected void buildChildren(Expression pExpression) {
  }
}
