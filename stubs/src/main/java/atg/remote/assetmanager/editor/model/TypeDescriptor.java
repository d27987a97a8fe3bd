// Stand-in for the host platform's class: an item type as the client sees it.
package atg.remote.assetmanager.editor.model;

/** An item type: its repository path, name and display name. */
public class TypeDescriptor {

  private String mRepositoryPath;
  private String mItemType;
  private String mDisplayName;

  public TypeDescriptor() {
  }

  public TypeDescriptor(String pRepositoryPath, String pItemType, String pDisplayName) {
    mRepositoryPath = pRepositoryPath;
    mItemType = pItemType;
    mDisplayName = pDisplayName;
  }

  public String getRepositoryPath() { return mRepositoryPath; }
  public void setRepositoryPath(String pRepositoryPath) { mRepositoryPath = pRepositoryPath; }
  public String getItemType() { return mItemType; }
  public void setItemType(String pItemType) { mItemType = pItemType; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
}
