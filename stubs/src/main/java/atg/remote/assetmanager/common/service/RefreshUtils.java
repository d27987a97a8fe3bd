// Stand-in for the host platform's class: records what the client must show again.
package atg.remote.assetmanager.common.service;

import atg.remote.assetmanager.common.model.RefreshInfo;

public class RefreshUtils {

  public static void addPropertyChanged(RefreshInfo pRefreshInfo, String pAssetURI, String pPropertyName) {
    String change = pAssetURI + "#" + pPropertyName;
    if (!pRefreshInfo.getChangedProperties().contains(change))
      pRefreshInfo.getChangedProperties().add(change);
  }
}
