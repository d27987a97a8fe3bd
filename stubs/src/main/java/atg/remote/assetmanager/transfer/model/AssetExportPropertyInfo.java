// Stand-in for the host platform's class: the properties the user chose to export.
package atg.remote.assetmanager.transfer.model;

import java.util.ArrayList;
import java.util.List;

public class AssetExportPropertyInfo {

  private List<String> mAssetExportProperties = new ArrayList<>();

  public List<String> getAssetExportProperties() { return mAssetExportProperties; }
  public void setAssetExportProperties(List<String> pProperties) { mAssetExportProperties = pProperties; }
}
