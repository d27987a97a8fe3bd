// Stand-in for the host platform's class: the type of an asset in the editor.
package atg.remote.assetmanager.editor.model;

public class AssetDescriptorState {

  private String mRepositoryPath;
  private String mItemType;
  private String mTypeDisplayName;

  public String getRepositoryPath() { return mRepositoryPath; }
  public void setRepositoryPath(String pRepositoryPath) { mRepositoryPath = pRepositoryPath; }
  public String getItemType() { return mItemType; }
  public void setItemType(String pItemType) { mItemType = pItemType; }
  public String getTypeDisplayName() { return mTypeDisplayName; }
  public void setTypeDisplayName(String pTypeDisplayName) { mTypeDisplayName = pTypeDisplayName; }
}
