// Stand-in for the host platform's class: an asset (a repository item) with its identity.
package atg.service.asset;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

/** A repository item as an asset: its URI, type and container. */
public class AssetWrapper {

  private final RepositoryItem mItem;

  public AssetWrapper(RepositoryItem pItem) {
    mItem = pItem;
  }

  public Object getAsset() { return mItem; }

  public String getId() { return mItem.getRepositoryId(); }

  public String getDisplayName() { return mItem.getItemDisplayName(); }

  /** The asset URI. */
  public String geturi() {
    try {
      return AssetUtils.createAssetURI(mItem);
    }
    catch (AssetResolverException e) {
      return null;
    }
  }

  /** The component path of the item's repository. */
  public String getContainerPath() {
    return mItem.getRepository() instanceof GenericService ? ((GenericService) mItem.getRepository()).getAbsoluteName() : null;
  }

  public String getContainerName() { return mItem.getRepository().getRepositoryName(); }

  /** The name of the item's type. */
  public String getType() {
    try {
      return mItem.getItemDescriptor().getItemDescriptorName();
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  public String getTypeDisplayName() {
    try {
      return AssetUtils.getRepositoryItemDescriptorDisplayName(mItem.getItemDescriptor());
    }
    catch (RepositoryException e) {
      return null;
    }
  }
}
