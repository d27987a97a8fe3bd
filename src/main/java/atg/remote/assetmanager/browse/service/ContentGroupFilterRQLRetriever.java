/*
 * Filters the results of an RQL-based retriever by content group type names. It fetches the
 * parent's whole list, filters it and only then pages it, so counts and pages describe the same
 * filtered list. countItems reruns retrieveItems over the full range and returns the size of the
 * result.
 */
package atg.remote.assetmanager.browse.service;

import atg.remote.assetmanager.browse.service.gsa.RQLRetriever;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.io.IOException;
import java.util.List;

public class ContentGroupFilterRQLRetriever extends RQLRetriever implements ContentGroupFilterRetriever  

{		
	
	  public static String CLASS_VERSION =
			  "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/browse/service/ContentGroupFilterRQLRetriever.java#3 $$Change: 1174377 $";
		 	
	
	
	protected List<String> mFilterTypeNames;
	
	public void setFilterTypeNames(List<String> pFilterTypeNames) {
		mFilterTypeNames = pFilterTypeNames;
	}
	
	public List<String> getFilterTypeNames() {
		return mFilterTypeNames;
	}
	
	/**
	 * Filtering runs on the whole list before paging, so indexes refer to the filtered list. On a
	 * repository or I/O error, the error is logged and the unfiltered list is paged instead.
	 */
	public List<RepositoryItem> retrieveItems(ListDefinition pListDefinition, BrowseContext pContext, 
             int pStartIndex, int pCount)
      throws BrowseException {
      // The count argument is the parent's unfiltered count, so the fetch starts at 0 and covers
      // every item.
      List<RepositoryItem> originalList = super.retrieveItems(pListDefinition, pContext, 0, super.countItems(pListDefinition, pContext));
      List<RepositoryItem> returnList = originalList;
      try {
    		returnList = ContentGroupUtils.filterContentGroupList(originalList, getFilterTypeNames());
      } catch (RepositoryException re) {
    	  logError(re);
      } catch (IOException ioe) {
    	  logError(ioe);
      }

      // pStartIndex must not be negative, because getPage passes it to subList unclamped. A start
      // past the end yields an empty page.
      return ContentGroupUtils.getPage(returnList, pStartIndex, pCount);

  }
	
    public int countItems(ListDefinition pListDefinition,
             BrowseContext pContext) throws BrowseException {
    	
  	  int maxItems = super.countItems(pListDefinition, pContext);

      // The count is the filtered size; if filtering throws, it becomes the unfiltered size
      // instead.
      List<RepositoryItem> originalList = this.retrieveItems(pListDefinition, pContext, 0, maxItems);

      return originalList.size();
 
}

}
