package atg.remote.assetmanager.browse.service;

import java.util.List;

/**
 * Interface for retrievers which filter their results by content group type names.
 */
public interface ContentGroupFilterRetriever
{

   public static String CLASS_VERSION =
	  "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/browse/service/ContentGroupFilterRetriever.java#3 $$Change: 1174377 $";
 	
   /**
    * The retrievers in this package pass this list to ContentGroupUtils, where null turns
    * filtering off.
    */
   public void setFilterTypeNames(List<String> pFilterTypeNames);
   
   //get the list of content group type names to filter for 
   public List<String> getFilterTypeNames();
 
}
