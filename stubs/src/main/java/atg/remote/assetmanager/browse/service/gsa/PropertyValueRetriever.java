// Stand-in for the host platform's class: lists the items a property of the parent asset holds.
package atg.remote.assetmanager.browse.service.gsa;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.browse.service.AssetRetriever;
import atg.remote.assetmanager.browse.service.BrowseContext;
import atg.remote.assetmanager.browse.service.BrowseException;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The items held by the list's property of the parent asset. */
public class PropertyValueRetriever extends GenericService implements AssetRetriever {

  private List<RepositoryItem> all(ListDefinition pListDefinition, BrowseContext pContext) throws BrowseException {
    try {
      RepositoryItem parent = ServiceUtils.getAssetRepositoryItem(ServiceUtils.getAsset(pContext.getParentURI()));
      Object value = parent.getPropertyValue(pListDefinition.getPropertyName());
      List<RepositoryItem> items = new ArrayList<>();
      if (value instanceof Collection) {
        for (Object item : (Collection<?>) value)
          items.add((RepositoryItem) item);
      }
      else if (value != null)
        items.add((RepositoryItem) value);
      return items;
    }
    catch (AssetResolverException e) {
      throw new BrowseException(e.getMessage(), e);
    }
  }

  @Override
  public List<RepositoryItem> retrieveItems(ListDefinition pListDefinition, BrowseContext pContext, int pStartIndex,
                                            int pCount) throws BrowseException {
    return GSABrowseManager.page(all(pListDefinition, pContext), pStartIndex, pCount);
  }

  @Override
  public int countItems(ListDefinition pListDefinition, BrowseContext pContext) throws BrowseException {
    return all(pListDefinition, pContext).size();
  }
}
