// Stand-in for the host platform's class: the icons of assets.
package atg.web.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryException;
import atg.service.asset.AssetWrapper;

/** Gives an asset the small icon of its type. */
public class AssetIconRegistry extends IconRegistry {

  public IconUrl getIconUrlForAsset(AssetWrapper pAsset) {
    try {
      return getIconUrl(ServiceUtils.getAssetRepositoryItem(pAsset).getItemDescriptor(), false);
    }
    catch (RepositoryException e) {
      IconUrl iconUrl = new IconUrl();
      iconUrl.setRelativeUrlValue(getDefaultIcon());
      return iconUrl;
    }
  }
}
