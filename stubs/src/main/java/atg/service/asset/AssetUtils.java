// Stand-in for the host platform's class: asset URIs of repository items.
package atg.service.asset;

import atg.nucleus.Nucleus;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.servlet.ServletUtil;

/** Asset URIs: <code>atgrep:/&lt;repository name&gt;/&lt;item type&gt;/&lt;id&gt;</code>. */
public class AssetUtils {

  public static final String URI_PREFIX = "atgrep:/";

  /** The component path of the resolver. */
  public static final String ASSET_RESOLVER_PATH = "/atg/service/asset/AssetResolver";

  /** The URI of a repository item. */
  public static String createAssetURI(Object pItem) throws AssetResolverException {
    if (!(pItem instanceof RepositoryItem))
      throw new AssetResolverException("Not a repository item: " + pItem);
    RepositoryItem item = (RepositoryItem) pItem;
    try {
      return createAssetURI(item.getRepository().getRepositoryName(),
          item.getItemDescriptor().getItemDescriptorName(), item.getRepositoryId());
    }
    catch (RepositoryException e) {
      throw new AssetResolverException(e.getMessage(), e);
    }
  }

  /**
   * The URI of a repository item of a given version. The repositories here keep no versions, so
   * only the item counts.
   */
  public static String createAssetURI(String pContainerPath, Object pItem, String pVersion, String pWorkspace,
                                      String pBranch, String pSnapshot, String pProject) throws AssetResolverException {
    return createAssetURI(pItem);
  }

  /** The URI of the item of a repository (by name), type and id. */
  public static String createAssetURI(String pRepositoryName, String pItemType, String pId) {
    return URI_PREFIX + pRepositoryName + "/" + pItemType + "/" + pId;
  }

  /** The resolver of the current request's container. */
  public static AssetResolver getAssetResolver() {
    return (AssetResolver) (ServletUtil.getCurrentRequest() != null
        ? ServletUtil.getCurrentRequest().resolveName(ASSET_RESOLVER_PATH)
        : Nucleus.getGlobalNucleus().resolveName(ASSET_RESOLVER_PATH));
  }

  /** The display name of an item type. */
  public static String getRepositoryItemDescriptorDisplayName(RepositoryItemDescriptor pDescriptor) {
    return pDescriptor.getBeanDescriptor().getDisplayName();
  }
}
