// Stand-in for the host platform's class: a property of an item type.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/** A property of an item type, with its default and its rules. */
public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor {

  private RepositoryItemDescriptor mItemDescriptor;
  private Object mDefaultValue;
  private boolean mQueryable = true;
  private boolean mRequired;

  public RepositoryPropertyDescriptor() {
  }

  public RepositoryPropertyDescriptor(String pName) {
    super(pName);
  }

  /** A copy of another descriptor. */
  public RepositoryPropertyDescriptor(RepositoryPropertyDescriptor pOther) {
    super(pOther);
    mItemDescriptor = pOther.mItemDescriptor;
    mDefaultValue = pOther.mDefaultValue;
    mQueryable = pOther.mQueryable;
    mRequired = pOther.mRequired;
  }

  public RepositoryItemDescriptor getItemDescriptor() { return mItemDescriptor; }
  public void setItemDescriptor(RepositoryItemDescriptor pItemDescriptor) { mItemDescriptor = pItemDescriptor; }

  public Object getDefaultValue() { return mDefaultValue; }
  public void setDefaultValue(Object pDefaultValue) { mDefaultValue = pDefaultValue; }

  public boolean isQueryable() { return mQueryable; }
  public void setQueryable(boolean pQueryable) { mQueryable = pQueryable; }

  public boolean isRequired() { return mRequired; }
  public void setRequired(boolean pRequired) { mRequired = pRequired; }

  /** Names the bundle of the property's display name resource. */
  public void setResourceBundleName(String pResourceBundleName) { setValue("resourceBundle", pResourceBundleName); }
}
