// Stand-in for the host platform's class: asset helpers for web services.
package atg.web.util;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;

public class AssetUtil {

  /** True for an asset URI, false for a plain id. */
  public static boolean isAssetURI(String pText) {
    return pText != null && pText.startsWith(AssetUtils.URI_PREFIX);
  }

  /** The repository item of an asset URI. */
  public static RepositoryItem getRepositoryItem(String pURI) throws AssetResolverException {
    return ServiceUtils.getAssetRepositoryItem(ServiceUtils.getAsset(pURI));
  }

  /** True when the item is of the type or a subtype. */
  public static boolean isItemOfType(RepositoryItem pItem, String pType) throws RepositoryException {
    return RepositoryUtils.isTypeOfItemDesc(pItem, pType);
  }

  /** True when the asset's item is of the type or a subtype. */
  public static boolean isAssetOfType(AssetWrapper pAsset, String pType) throws AssetResolverException {
    try {
      return isItemOfType(ServiceUtils.getAssetRepositoryItem(pAsset), pType);
    }
    catch (RepositoryException e) {
      throw new AssetResolverException(e.getMessage(), e);
    }
  }

  /** True when the item of the URI is of the type or a subtype. */
  public static boolean isAssetOfType(String pURI, String pType) throws AssetResolverException {
    return isAssetOfType(ServiceUtils.getAsset(pURI), pType);
  }
}
