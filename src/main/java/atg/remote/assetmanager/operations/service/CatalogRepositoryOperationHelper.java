/*
 * Builds the extra warning text shown before catalog assets are deleted. For each item type name
 * in the map, it resolves that type's descriptor. It then tests the type against the base product,
 * SKU, category and catalog types read from the CustomCatalogTools set through setCatalogTools,
 * adding one localized warning for each base type it matches. Warnings go into a set so identical
 * text appears once, and are then joined into a single newline-terminated string.
 */
package atg.remote.assetmanager.operations.service;

import atg.commerce.catalog.custom.CustomCatalogTools;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.servlet.ServletUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class CatalogRepositoryOperationHelper extends BaseRepositoryOperationServiceHelper {
	
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/operations/service/CatalogRepositoryOperationHelper.java#3 $$Change: 1174377 $";
	
	/**
	 * Must be set before getSpecialDeleteConfirmationMessage runs, which dereferences it with no
	 * null check.
	 */
	CustomCatalogTools mCatalogTools;

	public CustomCatalogTools getCatalogTools() {
		return mCatalogTools;
	}

	public void setCatalogTools(CustomCatalogTools pCatalogTools) {
		mCatalogTools = pCatalogTools;
	}
	
	@Override
  public String getSpecialDeleteConfirmationMessage(Map<String, String> pTypeNameMap) {
    StringBuffer buf = new StringBuffer();
    HashSet<String> msgs = null;
    String msg;
    
    try {
    	// The four base type names are read once, before the loop, and reused for every type in
    	// the map.
    	String prodTypeName = getCatalogTools().getBaseProductItemType();
    	String skuTypeName = getCatalogTools().getBaseSKUItemType();
    	String categoryTypeName = getCatalogTools().getBaseCategoryItemType();
    	String catalogTypeName = getCatalogTools().getBaseCatalogItemType();
    	
      // Keys are item type names and values are the display names placed into each warning. An
      // empty map leaves msgs null, so the method returns "".
      for (String type : pTypeNameMap.keySet()) {
      	if (msgs == null)
      		msgs = new HashSet<String>();
      	
        RepositoryItemDescriptor deleteDesc = ServiceUtils.getItemDescriptor(type, true);
        
        // The base descriptor is looked up in the same repository as the type being deleted; a
        // null result skips this test rather than failing.
        RepositoryItemDescriptor prodDesc = deleteDesc.getRepository().getItemDescriptor(prodTypeName);
        
        if (prodDesc != null && RepositoryUtils.isTypeOfItemDesc(deleteDesc, prodDesc)) {
      		msg = AssetManagerResources.format("product.delete.warning", pTypeNameMap.get(type), ServletUtil.getCurrentRequest()); 
      		msgs.add(msg);
        }

        RepositoryItemDescriptor skuDesc = deleteDesc.getRepository().getItemDescriptor(skuTypeName);
        
        // The four tests are independent, so a type that counts as a type of more than one base
        // descriptor adds more than one warning.
        if (skuDesc != null && RepositoryUtils.isTypeOfItemDesc(deleteDesc, skuDesc)) {
        	msg = AssetManagerResources.format("sku.delete.warning", pTypeNameMap.get(type), ServletUtil.getCurrentRequest());
      		msgs.add(msg);
        }
        
        
        RepositoryItemDescriptor categoryDesc = deleteDesc.getRepository().getItemDescriptor(categoryTypeName);

        if (categoryDesc != null && RepositoryUtils.isTypeOfItemDesc(deleteDesc, categoryDesc)) {
        	msg = AssetManagerResources.format("category.delete.warning", pTypeNameMap.get(type), ServletUtil.getCurrentRequest());
      		msgs.add(msg);
        }
        
        
        RepositoryItemDescriptor catalogDesc = deleteDesc.getRepository().getItemDescriptor(catalogTypeName);

        if (catalogDesc != null && RepositoryUtils.isTypeOfItemDesc(deleteDesc, catalogDesc)) {
        	msg = AssetManagerResources.format("catalog.delete.warning", pTypeNameMap.get(type), ServletUtil.getCurrentRequest());
      		msgs.add(msg);
        }
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }

    if (msgs != null) {
    	// Iteration order of the HashSet is unspecified, so the order of the warnings can vary
    	// between calls.
    	Iterator itr = msgs.iterator();
    	while(itr.hasNext())
    		buf.append(itr.next()).append("\n");
    }
    // Every warning is followed by "\n"; for example, two warnings A and B give "A\nB\n".
    return buf.toString();
  }

}
