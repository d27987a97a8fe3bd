// Stand-in for the host platform's class: access checks on assets.
package atg.remote.assetmanager.common.service;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.asset.AssetWrapper;
import atg.userprofiling.Profile;

import java.util.Collection;

/**
 * Each check goes to the access retriever configured for the item's type; a type without one is
 * visible and writable. A property is also invisible when its type declares it hidden. Whole
 * types are hidden or read-only as the logged-in user's profile says.
 */
public class SecurityUtils {

  private static AccessRetriever retriever(RepositoryItemDescriptor pType) {
    return pType == null ? null : ServiceUtils.getAssetManagerConfiguration().getAccessRetriever(pType);
  }

  private static AccessRetriever retriever(RepositoryItem pItem) {
    try {
      return pItem == null ? null : retriever(pItem.getItemDescriptor());
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  private static AccessRetriever retriever(AssetWrapper pAsset) {
    return retriever(ServiceUtils.getAssetRepositoryItem(pAsset));
  }

  /**
   * True when the logged-in user's profile lists the type, as
   * <code>&lt;repository name&gt;:&lt;item type&gt;</code>, in that property.
   */
  private static boolean isTypeListed(RepositoryItemDescriptor pType, String pProfileProperty) {
    Profile profile = (Profile) ServiceUtils.resolveName(ServiceUtils.PROFILE_PATH);
    Object types = profile == null || pType == null ? null : profile.getPropertyValue(pProfileProperty);
    return types instanceof Collection && ((Collection<?>) types).contains(
        pType.getRepository().getRepositoryName() + ":" + pType.getItemDescriptorName());
  }

  /** True for a type the user's profile lists in <code>invisibleItemTypes</code>. */
  public static boolean isInvisibleType(RepositoryItemDescriptor pType) {
    return isTypeListed(pType, "invisibleItemTypes");
  }

  /** True for a type the user's profile lists in <code>readOnlyItemTypes</code>. */
  public static boolean isReadonlyType(RepositoryItemDescriptor pType) {
    return isTypeListed(pType, "readOnlyItemTypes");
  }

  public static boolean isInvisibleItem(RepositoryItem pItem) {
    AccessRetriever retriever = retriever(pItem);
    return retriever != null && retriever.isInvisibleItem(pItem);
  }

  public static boolean isReadonlyItem(RepositoryItem pItem) {
    AccessRetriever retriever = retriever(pItem);
    return retriever != null && retriever.isReadonlyItem(pItem);
  }

  public static boolean isInvisibleAsset(AssetWrapper pAsset) {
    AccessRetriever retriever = retriever(pAsset);
    return retriever != null && retriever.isInvisibleAsset(pAsset);
  }

  public static boolean isReadonlyAsset(AssetWrapper pAsset) {
    AccessRetriever retriever = retriever(pAsset);
    return retriever != null && retriever.isReadonlyAsset(pAsset);
  }

  public static boolean isDeletableAsset(AssetWrapper pAsset) {
    AccessRetriever retriever = retriever(pAsset);
    return retriever == null || retriever.isDeletableAsset(pAsset);
  }

  public static boolean isInvisibleProperty(AssetWrapper pAsset, String pPropertyName) {
    RepositoryItem item = ServiceUtils.getAssetRepositoryItem(pAsset);
    AccessRetriever retriever = retriever(item);
    try {
      RepositoryPropertyDescriptor property =
          (RepositoryPropertyDescriptor) item.getItemDescriptor().getPropertyDescriptor(pPropertyName);
      if (property != null && property.isHidden())
        return true;
    }
    catch (RepositoryException e) {
      return false;
    }
    return retriever != null && retriever.isInvisibleProperty(pAsset, pPropertyName);
  }

  /** True for a property of a type that the type declares hidden, or that its access retriever hides. */
  public static boolean isInvisibleProperty(RepositoryItemDescriptor pType, String pPropertyName) {
    Object property = pType.getPropertyDescriptor(pPropertyName);
    if (property instanceof RepositoryPropertyDescriptor && ((RepositoryPropertyDescriptor) property).isHidden())
      return true;
    AccessRetriever retriever = retriever(pType);
    return retriever != null && retriever.isInvisibleProperty(pType, pPropertyName);
  }

  public static boolean isReadonlyProperty(AssetWrapper pAsset, String pPropertyName) {
    AccessRetriever retriever = retriever(pAsset);
    return retriever != null && retriever.isReadonlyProperty(pAsset, pPropertyName);
  }
}
