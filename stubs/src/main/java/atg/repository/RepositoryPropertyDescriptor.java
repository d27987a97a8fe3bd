// Stand-in for the host platform's class: a property of an item type.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/** A property of an item type, with its default and its rules. */
public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor {

  private RepositoryItemDescriptor mItemDescriptor;
  private Object mDefaultValue;
  private boolean mQueryable = true;
  private boolean mRequired;
  private boolean mWritable = true;
  private boolean mHidden;

  public RepositoryItemDescriptor getItemDescriptor() { return mItemDescriptor; }
  public void setItemDescriptor(RepositoryItemDescriptor pItemDescriptor) { mItemDescriptor = pItemDescriptor; }

  public Object getDefaultValue() { return mDefaultValue; }
  public void setDefaultValue(Object pDefaultValue) { mDefaultValue = pDefaultValue; }

  public boolean isQueryable() { return mQueryable; }
  public void setQueryable(boolean pQueryable) { mQueryable = pQueryable; }

  public boolean isRequired() { return mRequired; }
  public void setRequired(boolean pRequired) { mRequired = pRequired; }

  public boolean isWritable() { return mWritable; }
  public void setWritable(boolean pWritable) { mWritable = pWritable; }

  public boolean isHidden() { return mHidden; }
  public void setHidden(boolean pHidden) { mHidden = pHidden; }
}
