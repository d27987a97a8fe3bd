// Stand-in for the host platform's interface: lists the assets of a browse list.
package atg.remote.assetmanager.browse.service;

import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;

import java.util.List;

public interface AssetRetriever {
  /** The assets at positions [start, start + count) of the list. */
  List<?> retrieveItems(ListDefinition pListDefinition, BrowseContext pContext, int pStartIndex, int pCount)
      throws BrowseException;
  /** How many assets the list holds. */
  int countItems(ListDefinition pListDefinition, BrowseContext pContext) throws BrowseException;
}
