// Stand-in for the host platform's class: one view (tab) of an asset in the editor.
package atg.remote.assetmanager.editor.model;

public class AssetViewState {

  private String mId;
  private String mModuleName;
  private String mViewClass;
  private String mDisplayName;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getModuleName() { return mModuleName; }
  public void setModuleName(String pModuleName) { mModuleName = pModuleName; }
  public String getViewClass() { return mViewClass; }
  public void setViewClass(String pViewClass) { mViewClass = pViewClass; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
}
