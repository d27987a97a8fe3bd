// Stand-in for the host platform's class: the base of item types, with a plural display name.
package atg.repository;

public abstract class ItemDescriptorImpl implements RepositoryItemDescriptor {

  private String mPluralDisplayName;

  /** The name of many items of the type; the display name when none is set. */
  public String getPluralDisplayName() {
    return mPluralDisplayName != null ? mPluralDisplayName : getBeanDescriptor().getDisplayName();
  }
  public void setPluralDisplayName(String pName) { mPluralDisplayName = pName; }
}
