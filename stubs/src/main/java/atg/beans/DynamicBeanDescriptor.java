// Stand-in for the host platform's class: the name and labels of a dynamic bean type.
package atg.beans;

public class DynamicBeanDescriptor {

  private final String mName;
  private final String mDisplayName;
  private final String mShortDescription;
  private final String mDisplayNameResource;

  public DynamicBeanDescriptor(String pName) {
    this(pName, null, null, null);
  }

  public DynamicBeanDescriptor(String pName, String pDisplayName, String pShortDescription, String pDisplayNameResource) {
    mName = pName;
    mDisplayName = pDisplayName;
    mShortDescription = pShortDescription;
    mDisplayNameResource = pDisplayNameResource;
  }

  public String getName() { return mName; }
  public String getDisplayName() { return mDisplayName != null ? mDisplayName : mName; }
  public String getShortDescription() { return mShortDescription; }
  /** The key of the display name in the type's resource bundle. */
  public String getDisplayNameResource() { return mDisplayNameResource; }
}
