/*
 * Wraps a property-value retriever so that each page and count it returns is taken from a list
 * filtered by content group type names. retrieveItems fetches the parent's whole list, filters it
 * through ContentGroupUtils and then pages the result. countItems runs that same path and measures
 * what comes back. The filter names are the only state; when they are null, the list passes
 * through unfiltered.
 */
package atg.remote.assetmanager.browse.service;

import atg.remote.assetmanager.browse.service.gsa.PropertyValueRetriever;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.io.IOException;
import java.util.List;

public class ContentGroupFilterPropertyValueRetriever extends PropertyValueRetriever implements ContentGroupFilterRetriever  

{		
	
	public static String CLASS_VERSION =
		  "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/browse/service/ContentGroupFilterPropertyValueRetriever.java#3 $$Change: 1174377 $";
	 	

	
	

	/**
	 * Names of the content group types to filter on
	 */
	protected List<String> mFilterTypeNames;

	
	public void setFilterTypeNames(List<String> pFilterTypeNames) {
		mFilterTypeNames = pFilterTypeNames;
	}
	
	public List<String> getFilterTypeNames() {
		return mFilterTypeNames;
	}
	
    /**
     * Filtering runs on the whole list before paging, so indexes refer to the filtered list.
     * If the content cannot be read, the error is logged and the unfiltered list is paged instead.
     */
    public List<RepositoryItem> retrieveItems(ListDefinition pListDefinition,
                                     		  BrowseContext pContext,
                                     		  int pStartIndex,
                                     		  int pCount) throws BrowseException {
		    	
		      // The parent's unfiltered count is used as the fetch size, so the whole list is read
		      // from index 0 whatever page was asked for.
		      int maxItems = super.countItems(pListDefinition, pContext);
		      List<RepositoryItem> originalList = super.retrieveItems(pListDefinition, pContext, 0, maxItems);
		      // Starts as the unfiltered list, so either catch below still leaves a list to page.
		      List<RepositoryItem> returnList = originalList;
		          try {
		        		returnList = ContentGroupUtils.filterContentGroupList(originalList, getFilterTypeNames());
		          } catch (RepositoryException re) {
		        	  logError(re);
		          } catch (IOException ioe) {
		        	  logError(ioe);
		          }
   	      return ContentGroupUtils.getPage(returnList, pStartIndex, pCount);
	  }

    public int countItems(ListDefinition pListDefinition,
	             BrowseContext pContext) throws BrowseException {
	    	
    	  int maxItems = super.countItems(pListDefinition, pContext);

	      // Asks for the whole filtered list. With 10 items upstream and 6 kept, getPage(list, 0,
	      // 10) ends at 0 + min(10, 6) = 6, so all 6 come back.
	      List<RepositoryItem> originalList = this.retrieveItems(pListDefinition, pContext, 0, maxItems);

	      return originalList.size();
	 
    }

    
	}
