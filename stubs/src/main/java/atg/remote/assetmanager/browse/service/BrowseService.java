// Stand-in for the host platform's service that the client calls to list assets.
package atg.remote.assetmanager.browse.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.browse.model.NodeState;
import atg.remote.assetmanager.browse.service.gsa.GSABrowseManager;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.remote.assetmanager.common.service.AssetFilterQuery;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.Query;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the assets of a list definition: what its retriever gives, or else the items of its type
 * that the type's asset filter lets through. Each becomes a node of the list's browse manager.
 */
public class BrowseService extends GenericService {

  private ListDefinition listDefinition(String pPath) throws BrowseException {
    Object list = getNucleus().resolveName(pPath);
    if (!(list instanceof ListDefinition))
      throw new BrowseException("No list definition " + pPath);
    return (ListDefinition) list;
  }

  /** The items of the list's type that its asset filter lets through. */
  private List<RepositoryItem> filteredItems(ListDefinition pList) throws BrowseException {
    try {
      RepositoryItemDescriptor type = pList.getRepository().getItemDescriptor(pList.getItemType());
      AssetFilterQuery filter = ServiceUtils.getAssetManagerConfiguration().getAssetFilter(type);
      Query query = filter == null ? null : pList.getFilterName() != null
          ? filter.getReplacementQueryMap(type).get(pList.getFilterName()) : filter.getQuery(type);
      RepositoryItem[] items = type.getRepositoryView().executeQuery(query);
      return items == null ? new ArrayList<>() : Arrays.asList(items);
    }
    catch (RepositoryException e) {
      throw new BrowseException(e.getMessage(), e);
    }
  }

  /** The nodes at positions [start, start + count) of a list (a negative count: to its end). */
  public List<NodeState> listAssets(String pListDefinitionPath, String pParentURI, int pStartIndex, int pCount)
      throws BrowseException {
    ListDefinition list = listDefinition(pListDefinitionPath);
    BrowseContext context = new BrowseContext(pParentURI);
    List<?> assets = list.getRetriever() != null ? list.getRetriever().retrieveItems(list, context, pStartIndex, pCount)
        : GSABrowseManager.page(filteredItems(list), pStartIndex, pCount);
    List<NodeState> nodes = new ArrayList<>();
    for (int i = 0; i < assets.size(); i++)
      nodes.add(list.getBrowseManager().createNodeStateForAsset(assets.get(i), list, context,
          pListDefinitionPath + "/" + (pStartIndex + i), pListDefinitionPath));
    return nodes;
  }

  /** How many assets a list holds. */
  public int countAssets(String pListDefinitionPath, String pParentURI) throws BrowseException {
    ListDefinition list = listDefinition(pListDefinitionPath);
    return list.getRetriever() != null ? list.getRetriever().countItems(list, new BrowseContext(pParentURI))
        : filteredItems(list).size();
  }
}
