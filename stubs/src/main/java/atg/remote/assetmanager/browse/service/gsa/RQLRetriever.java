// Stand-in for the host platform's class: lists the items of an RQL query.
package atg.remote.assetmanager.browse.service.gsa;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.browse.service.AssetRetriever;
import atg.remote.assetmanager.browse.service.BrowseContext;
import atg.remote.assetmanager.browse.service.BrowseException;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.rql.RqlStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The items of the list's type that its RQL query finds. */
public class RQLRetriever extends GenericService implements AssetRetriever {

  private List<RepositoryItem> all(ListDefinition pListDefinition) throws BrowseException {
    try {
      RepositoryItem[] items = RqlStatement.parseRqlStatement(pListDefinition.getRql())
          .executeQuery(pListDefinition.getRepository().getView(pListDefinition.getItemType()), new Object[0]);
      return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }
    catch (RepositoryException e) {
      throw new BrowseException(e.getMessage(), e);
    }
  }

  @Override
  public List<RepositoryItem> retrieveItems(ListDefinition pListDefinition, BrowseContext pContext, int pStartIndex,
                                            int pCount) throws BrowseException {
    return GSABrowseManager.page(all(pListDefinition), pStartIndex, pCount);
  }

  @Override
  public int countItems(ListDefinition pListDefinition, BrowseContext pContext) throws BrowseException {
    return all(pListDefinition).size();
  }
}
