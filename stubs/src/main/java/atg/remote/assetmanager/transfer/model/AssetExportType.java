// Stand-in for the host platform's class: the type of the exported assets.
package atg.remote.assetmanager.transfer.model;

/** A type named <code>&lt;repository name or path&gt;:&lt;item type&gt;</code>. */
public class AssetExportType {

  private String mName;

  public AssetExportType() {
  }

  public AssetExportType(String pName) {
    mName = pName;
  }

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
}
