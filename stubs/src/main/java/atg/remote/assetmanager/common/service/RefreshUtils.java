// Stand-in for the host platform's class: records what the client must show again.
package atg.remote.assetmanager.common.service;

import atg.remote.assetmanager.common.model.RefreshInfo;

public class RefreshUtils {

  public static void addPropertyChanged(RefreshInfo pRefreshInfo, String pAssetURI, String pPropertyName) {
    String change = pAssetURI + "#" + pPropertyName;
    if (!pRefreshInfo.getChangedProperties().contains(change))
      pRefreshInfo.getChangedProperties().add(change);
  }

  /** Records an asset added, removed or changed as a whole. */
  public static void addChangeDetails(RefreshInfo pRefreshInfo, String pAssetURI, boolean pAdded, boolean pRemoved, boolean pChanged) {
    if (pAdded)
      pRefreshInfo.getAddedAssets().add(pAssetURI);
    if (pRemoved)
      pRefreshInfo.getRemovedAssets().add(pAssetURI);
    if (pChanged)
      addPropertyChanged(pRefreshInfo, pAssetURI, "*");
  }
}
