package atg.remote.assetmanager.browse.service;

import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.remote.assetmanager.browse.service.vfs.VirtualFileRetriever;
import atg.vfs.VirtualFile;

import java.io.IOException;
import java.util.List;

/**
 * VirtualFileRetriever that filters the retrieved files by content group type names.
 */
public class ContentGroupFilterVirtualFileRetriever extends VirtualFileRetriever implements ContentGroupFilterRetriever    
{
	
	
	  public static String CLASS_VERSION =
			  "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/browse/service/ContentGroupFilterVirtualFileRetriever.java#3 $$Change: 1174377 $";
		 	
	
	protected List<String> mFilterTypeNames;
    
	public void setFilterTypeNames(List<String> pFilterTypeNames) {
		mFilterTypeNames = pFilterTypeNames;
	}
	
	public List<String> getFilterTypeNames() {
		return mFilterTypeNames;
	}
	
 /**
  * Directories are always kept. Files are kept only when their view name matches, with no sub-type
  * check. Filtering runs on the whole list before paging, so indexes refer to the filtered list.
  * On an I/O error, the error is logged and the unfiltered list is paged instead.
  */
 public List<VirtualFile> retrieveItems(ListDefinition listDefinition, BrowseContext context, 
             int startIndex, int count)
      throws BrowseException {
      List<VirtualFile> originalList = super.retrieveItems(listDefinition, context, 0, super.countItems(listDefinition, context));
      List<VirtualFile> returnList = originalList;
	try {
    		returnList = ContentGroupUtils.filterContentGroupVirtualFileList(originalList, getFilterTypeNames());
      } catch (IOException ioe) {
    	  logError(ioe);
      }

      return ContentGroupUtils.getPage(returnList, startIndex, count);

  }
 
    /**
     * Returns the filtered size by retrieving the whole list from index 0 up to the unfiltered
     * count.
     */
    public int countItems(ListDefinition pListDefinition,
             BrowseContext pContext) throws BrowseException {
    	
  	  int maxItems = super.countItems(pListDefinition, pContext);

      List<VirtualFile> originalList = this.retrieveItems(pListDefinition, pContext, 0, maxItems);

      return originalList.size();
 
}

}
