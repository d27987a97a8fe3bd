// Stand-in for the host platform's class: access checks on assets.
package atg.service.asset;

import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.repository.RepositoryItem;

public class AssetSecurityUtils {

  public static boolean isInvisibleItem(RepositoryItem pItem) {
    return SecurityUtils.isInvisibleItem(pItem);
  }
}
