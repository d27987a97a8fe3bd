// Stand-in for the host platform's class: the asset manager's settings for asset types.
package atg.remote.assetmanager.configuration;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.remote.assetmanager.common.service.AccessRetriever;
import atg.remote.assetmanager.common.service.AssetFilterQuery;
import atg.repository.RepositoryItemDescriptor;

/**
 * Which access retriever and which asset filter serve an item type. Both maps are keyed
 * <code>&lt;repository name&gt;:&lt;item type&gt;</code>; a type without an entry takes its
 * supertype's.
 */
public class AssetManagerConfiguration extends GenericService {

  public static final String PATH = "/atg/remote/assetmanager/configuration/AssetManagerConfiguration";

  private ServiceMap mAccessRetrievers = new ServiceMap();
  private ServiceMap mAssetFilters = new ServiceMap();

  public ServiceMap getAccessRetrievers() { return mAccessRetrievers; }
  public void setAccessRetrievers(ServiceMap pAccessRetrievers) { mAccessRetrievers = pAccessRetrievers; }

  public ServiceMap getAssetFilters() { return mAssetFilters; }
  public void setAssetFilters(ServiceMap pAssetFilters) { mAssetFilters = pAssetFilters; }

  private static Object lookup(ServiceMap pMap, RepositoryItemDescriptor pType) {
    for (RepositoryItemDescriptor type = pType; type != null;
         type = type instanceof GSAItemDescriptor ? ((GSAItemDescriptor) type).getSuperTypeDescriptor() : null) {
      Object value = pMap.get(type.getRepository().getRepositoryName() + ":" + type.getItemDescriptorName());
      if (value != null)
        return value;
    }
    return null;
  }

  /** The access retriever of a type, or null when the type has none. */
  public AccessRetriever getAccessRetriever(RepositoryItemDescriptor pType) {
    return (AccessRetriever) lookup(mAccessRetrievers, pType);
  }

  /** The asset filter of a type, or null when the type has none. */
  public AssetFilterQuery getAssetFilter(RepositoryItemDescriptor pType) {
    return (AssetFilterQuery) lookup(mAssetFilters, pType);
  }
}
