// Stand-in for the host platform's interface: the access rules of one asset type.
package atg.remote.assetmanager.common.service;

import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetWrapper;

public interface AccessRetriever {
  boolean isDeletableAsset(AssetWrapper pAssetWrapper);
  boolean isDuplicatableAsset(AssetWrapper pAssetWrapper);
  boolean isInvisibleAsset(AssetWrapper pAssetWrapper);
  boolean isInvisibleItem(RepositoryItem pRepositoryItem);
  boolean isInvisibleProperty(AssetWrapper pAssetWrapper, String pPropertyName);
  boolean isInvisibleProperty(RepositoryItemDescriptor pItemDescriptor, String pPropertyName);
  boolean isReadonlyAsset(AssetWrapper pAssetWrapper);
  boolean isReadonlyItem(RepositoryItem pRepositoryItem);
  boolean isReadonlyProperty(AssetWrapper pAssetWrapper, String pPropertyName);
  boolean isReadonlyProperty(RepositoryItemDescriptor pItemDescriptor, String pPropertyName);
}
