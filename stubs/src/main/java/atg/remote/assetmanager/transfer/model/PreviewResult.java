// Stand-in for the host platform's class: the first rows of an export.
package atg.remote.assetmanager.transfer.model;

import java.util.ArrayList;
import java.util.List;

public class PreviewResult {

  private final String mAssetType;
  private final List<AssetExport> mAssets = new ArrayList<>();

  public PreviewResult(String pAssetType) {
    mAssetType = pAssetType;
  }

  public String getAssetType() { return mAssetType; }
  public List<AssetExport> getAssets() { return mAssets; }
  public void addAsset(AssetExport pAsset) { mAssets.add(pAsset); }
}
