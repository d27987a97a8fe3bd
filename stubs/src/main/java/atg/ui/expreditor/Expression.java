// Stand-in for the host platform's class: a node of an expression tree built from a grammar.
package atg.ui.expreditor;

import java.io.Serializable;
import java.util.List;

/**
 * A node made by a construct in a context, with a parent and an identifier unique in its tree.
 * Its type is the last type coerced onto it; a disabled node is not offered.
 */
public abstract class Expression implements Serializable {

  protected Construct mConstruct;
  protected ExpressionContext mContext;
  protected Expression mParent;
  protected String mIdentifier;
  protected ExpressionType mType;
  private Boolean mCoercableEnabled;

  public Construct getConstruct() { return mConstruct; }
  public void setConstruct(Construct pConstruct) { mConstruct = pConstruct; }

  public ExpressionContext getContext() { return mContext; }
  public Expression getParent() { return mParent; }
  public String getIdentifier() { return mIdentifier; }

  /** Called once the construct, context, parent and children are set. */
  public void initialize() {
  }

  /** The child made by the construct of that name, or null. */
  public Expression getElement(String pName) {
    for (Expression child : children()) {
      if (child.getConstruct() != null && pName.equals(child.getConstruct().getName()))
        return child;
    }
    return null;
  }

  /** The direct children. */
  public List<Expression> children() { return List.of(); }

  public abstract boolean accept(ExpressionVisitor pVisitor, Object pParameter);

  public ExpressionType getType() { return mType; }

  /** Takes a type: the type accepted, or null when this node cannot take it (and is then not offered). */
  public ExpressionType coerceType(ExpressionType pType) {
    mType = pType;
    return pType;
  }

  /** FALSE disables the node, null gives it back its default (enabled). */
  public void setCoercableEnabled(Boolean pEnabled) { mCoercableEnabled = pEnabled; }
  public boolean isEnabled() { return mCoercableEnabled == null || mCoercableEnabled; }

  public String getText() {
    return mConstruct == null ? null : mConstruct.getDescription();
  }

  public String getDescription() {
    return mConstruct == null ? null : mConstruct.getDescription();
  }

  /** The node of an identifier in this subtree, or null. */
  public Expression findByIdentifier(String pIdentifier) {
    if (pIdentifier.equals(mIdentifier))
      return this;
    for (Expression child : children()) {
      Expression found = child.findByIdentifier(pIdentifier);
      if (found != null)
        return found;
    }
    return null;
  }

  /** Adds the problems of this subtree. */
  public void validate(List<ExpressionValidationException> pProblems) {
    for (Expression child : children())
      child.validate(pProblems);
  }

  /** Places a new expression in a tree: its construct, context, parent and identifier. */
  public void link(Construct pConstruct, ExpressionContext pContext, Expression pParent, String pIdentifier) {
    mConstruct = pConstruct;
    mContext = pContext;
    mParent = pParent;
    mIdentifier = pIdentifier;
  }
}
