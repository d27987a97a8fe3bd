// Stand-in for the host platform's class: one expression chosen among options.
package atg.ui.expreditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Options made by its construct (a ChoiceRule); one is chosen, at first the one of the construct's
 * attribute "defaultChoice" (an index), else the first. Coercion marks the options that
 * take the type (the chosen one moves to the first that does when it does not). Choosing pushes
 * the chosen option's type (a property's or the class a token offers, or else the type on this
 * choice) to the elements after this one in its sequence.
 */
public class ChoiceExpression extends Expression {

  protected final List<Expression> mOptions = new ArrayList<>();
  private final List<Boolean> mAvailable = new ArrayList<>();
  protected int mChoiceIndex;

  @Override
  public List<Expression> children() { return mOptions; }

  /** Makes the options again from a new construct. */
  @Override
  public void setConstruct(Construct pConstruct) {
    super.setConstruct(pConstruct);
    buildOptions();
  }

  /** Makes the options from the construct. */
  protected void buildOptions() {
    mOptions.clear();
    mAvailable.clear();
    if (mConstruct instanceof ChoiceRule)
      mOptions.addAll(((ChoiceRule) mConstruct).createOptions(mContext, this));
    for (int i = 0; i < mOptions.size(); i++)
      mAvailable.add(Boolean.TRUE);
    Object first = mConstruct == null ? null : mConstruct.getAttribute("defaultChoice");
    mChoiceIndex = first == null ? 0 : Integer.parseInt(first.toString());
  }

  public List getElements() { return mOptions; }
  public int getNumElements() { return mOptions.size(); }
  public Expression getElement(int pIndex) { return mOptions.get(pIndex); }

  public int getChoiceIndex() { return mChoiceIndex; }

  /** Chooses the option at a raw index and pushes its type on. */
  public void setChoiceIndex(int pIndex) {
    mChoiceIndex = pIndex;
    Expression chosen = getCurrentChoice();
    boolean typed = chosen instanceof PropertyTokenExpression
        || chosen instanceof TokenExpression && chosen.getConstruct().getAttribute("propertyType") != null;
    ExpressionType type = typed ? chosen.getType() : getType();
    if (type != null && mParent instanceof SequenceExpression)
      ((SequenceExpression) mParent).coerceAfter(this, type);
  }

  public Expression getCurrentChoice() {
    return mChoiceIndex >= 0 && mChoiceIndex < mOptions.size() ? mOptions.get(mChoiceIndex) : null;
  }

  /** Whether the option at a raw index takes the type last coerced onto this choice. */
  public boolean isAvailable(int pIndex) {
    return mAvailable.get(pIndex) && mOptions.get(pIndex).isEnabled();
  }

  @Override
  public boolean accept(ExpressionVisitor pVisitor, Object pParameter) {
    return pVisitor.visit(this, pParameter);
  }

  @Override
  public ExpressionType coerceType(ExpressionType pType) {
    super.coerceType(pType);
    for (int i = 0; i < mOptions.size(); i++)
      mAvailable.set(i, mOptions.get(i).coerceType(pType) != null);
    if (!mOptions.isEmpty() && !mAvailable.get(mChoiceIndex)) {
      int first = mAvailable.indexOf(Boolean.TRUE);
      if (first >= 0)
        mChoiceIndex = first;
    }
    return pType;
  }

  /** Only the chosen option counts. */
  @Override
  public void validate(List<ExpressionValidationException> pProblems) {
    Expression chosen = getCurrentChoice();
    if (chosen != null)
      chosen.validate(pProblems);
  }
}
