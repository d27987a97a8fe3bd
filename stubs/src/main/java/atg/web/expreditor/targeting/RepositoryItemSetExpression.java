// Stand-in for the host platform's class: repository items picked in an expression, by id.
package atg.web.expreditor.targeting;

import atg.ui.expreditor.TokenExpression;

/** The ids (comma separated) of items picked from a repository and type, with the picker's settings. */
public class RepositoryItemSetExpression extends TokenExpression {

  protected String mDisplayText;
  private Object mValue;
  private String mItemSetRepository;
  private String mItemSetItemType;
  private String mRetrieverClass;
  private Boolean mAllowMulti;

  /** An item set starts empty. */
  @Override
  public void initialize() {
    super.initialize();
    setValue(null);
  }

  @Override
  public Object getValue() { return mValue; }
  public void setValue(Object pValue) { mValue = pValue; }

  public String getItemSetRepository() { return mItemSetRepository; }
  public void setCoercableItemSetRepository(String pRepository) { mItemSetRepository = pRepository; }
  public String getItemSetItemType() { return mItemSetItemType; }
  public void setCoercableItemSetItemType(String pItemType) { mItemSetItemType = pItemType; }
  public void setCoercableRetrieverClass(String pRetrieverClass) { mRetrieverClass = pRetrieverClass; }
  public void setCoercableAllowMulti(Boolean pAllowMulti) { mAllowMulti = pAllowMulti; }

  @Override
  public String getText() {
    return mDisplayText != null ? mDisplayText : mValue == null ? null : mValue.toString();
  }
}
