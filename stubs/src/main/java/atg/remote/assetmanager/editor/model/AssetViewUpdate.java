// Stand-in for the host platform's class: the client's changes to one view of an asset.
package atg.remote.assetmanager.editor.model;

public class AssetViewUpdate {

  private String mId;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
}
