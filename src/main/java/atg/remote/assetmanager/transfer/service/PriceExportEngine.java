package atg.remote.assetmanager.transfer.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.pricing.priceLists.PriceListException;
import atg.commerce.pricing.priceLists.PriceListManager;
import atg.core.util.StringUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.transfer.model.PriceExportSelectedInfo;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.transfer.FileRow;
import atg.web.util.AssetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This export engine performs the export operation specific for pricing information, for both
 * product and sku assets.
 * 
 * <ul>
 * <li> The export has the granularity of a price list.  One separate export operation per price list.
 * <li> The selected products or skus are resolved to their price items within the chosen price list, and
 * those price items are exported.  An asset without price items is passed on as is.
 * <li> Each price item row begins with its repository id.  Price items whose pricing scheme is not a plain
 * list price are marked with an "ignore" id and a "COMPLEX" list price.
 * </ul>
 *
 */
public class PriceExportEngine extends ExportEngine {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/service/PriceExportEngine.java#4 $$Change: 1179550 $";

	/**
	 * Written into the ID column of rows for products or skus that have no price item in the
	 * chosen list. The import checks this value.
	 */
	public static String INHERIT_IDENTIFIER = new String("IGNORE");
	/**
	 * Replaces the list price value on rows whose pricing scheme is not the plain list price.
	 */
	public static final String COMPLEX_IDENTIFIER = "COMPLEX";
	/**
	 * Attribute on the product or sku id property descriptor of the price item type. Its value has
	 * the form "repository:itemDescriptor".
	 */
	public static final String ATTR_UI_STRING_ID_TYPE = "uiStringIdType";
	
	private PriceListManager mPriceListManager;
	/**
	 * Stored per export by generateExport and read back by populateInheritPriceRow while the rows
	 * are built.
	 */
	private String mPriceListId;
	private String mProductType;
	private String mSkuType;
	private String mPriceItemType;
	
	
	//--------------------------------------------
	//Property Accessors
	//--------------------------------------------
	
	/**
	 * Set the price list manager.
	 * @param pPriceListManager
	 */
	public void setPriceListManager(PriceListManager pPriceListManager) {
		this.mPriceListManager = pPriceListManager;
	}
	
	/**
	 * Return the price list manager.
	 * @return
	 */
	public PriceListManager getPriceListManager() {
		return this.mPriceListManager;
	}
	
	/**
	 * Set the price list id.
	 * @param pPriceListId
	 */
	public void setPriceListId(String pPriceListId) {
		this.mPriceListId = pPriceListId;
	}
	
	/**
	 * Return the price list id.
	 * @return
	 */
	public String getPriceListId() {
		return this.mPriceListId;
	}
	
	/**
	 * Set the type of the product which this engine is related to.
	 * @param pProductType
	 */
	public void setProductType(String pProductType) {
		this.mProductType = pProductType;
	}
	
	/**
	 * Return the type of product that this engine is relevant to.  Used to check whether
	 * selected URIs for export are products.
	 * @return
	 */
	public String getProductType() {
		return this.mProductType;
	}

	/**
	 * Set the type of sku which this engine is related to. 
	 * @param pSkuType
	 */
	public void setSkuType(String pSkuType) {
		this.mSkuType = pSkuType;
	}
	
	/**
	 * Return the type of sku which this engine is related to.  Used to check whether
	 * selected URIs for export are skus.
	 * @return
	 */
	public String getSkuType() {
		return this.mSkuType;
	}

	/**
	 * Set the price item type property.  Used for the final stage export since it requires
	 * different output results.
	 * @param pPriceItemType
	 */
	public void setPriceItemType(String pPriceItemType) {
		this.mPriceItemType = pPriceItemType;
	}
	
	/**
	 * Return the price item type.
	 * @return
	 */
	public String getPriceItemType() {
		return this.mPriceItemType;
	}
	
	/**
	 * <p>
	 * Invoked after the Export Selected button is pressed on the UI.  Takes a list of product or sku URIs
	 * and exports the price items belonging to them.
	 * </p>
	 * <p>
	 * Steps performed here:
	 * <ul>
	 * <li>Steps 1 through 3 retrieve the price list id and selected properties picked.
	 * <li>The asset URIs are resolved to repository items, and their price items in the chosen price list are collected.
	 * <li>The export context is initialized with the price item type and the selected properties.
	 * <li>Finally, invoke the base root method on the price item URIs.
	 * </ul>
	 * 
	 * @see atg.remote.assetmanager.transfer.service.ExportEngine#generateExport(java.lang.String, java.util.List, java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean generateExport(String pAssetType, List<String> pAssetURIs, Object pSelectedInfo,
																									String pExportFileFormat, String pMessageSubtopic)
			throws ExportException {

		// Both stay null unless the selected info is a PriceExportSelectedInfo.
		String pricelistId = null;
		List<String> propertyNames = null;
		
		
		
		// Step 1.  Grab the select information.  
		if (pSelectedInfo instanceof PriceExportSelectedInfo) {
			// Step 2. Grab the price list id.
			pricelistId = ((PriceExportSelectedInfo) pSelectedInfo).getPriceListId();
			// Stored before any rows are built, because populateInheritPriceRow reads it through
			// getPriceListId.
			setPriceListId(pricelistId);
			
			// Step 3. Grab the properties.  Also must remove resident entry for item id.
			propertyNames = ((PriceExportSelectedInfo) pSelectedInfo).getProperties();
			// The ID column is filled by the row builders under the fixed key "ID", not from this
			// list. remove deletes only the first "ID" and changes the caller's list.
			propertyNames.remove("ID");
		}
		
		// Determine whether the selected assets are products or skus.
		boolean isProduct = false;
		boolean isSku = false;
		try {
			// Both are checked against the incoming asset type. If both are true, the product
			// branch below wins.
			isProduct = ServiceUtils.isChildType(pAssetType, getProductType());
			isSku = ServiceUtils.isChildType(pAssetType, getSkuType());
		} catch (RepositoryException re) {
			throw new ExportException(re);
		}
					
		//Only retrieving the price item(s) to ultimately pass off to the export call below. The price items are
		//looked up from the price list and the product or sku from the incoming selection.
		List<String> priceItemURIs = new ArrayList<String>();
		for (int i=0; i< pAssetURIs.size(); i++) {
			try {
				String uri = pAssetURIs.get(i);
				RepositoryItem item = AssetUtil.getRepositoryItem(uri);
				String itemId = item.getRepositoryId();
				RepositoryItem priceList = null;
				
				try {
					priceList = getPriceListManager().getPriceList(pricelistId);
				} catch (PriceListException pe) {
					throw new ExportException(pe);
				}
				
				Collection<RepositoryItem> priceItems = null;				
				// If the type is neither product nor sku, priceItems stays null and the asset's
				// own URI is passed through.
				if (isProduct)
					priceItems = getPriceListManager().getProductPrices(priceList, itemId);
					
				else if (isSku)
					priceItems = getPriceListManager().getSkuPrices(priceList, null, itemId);
						
				//If no price items are found for this particular asset, place the asset in the list regardless,
				//using its current URI.
				
				if (priceItems != null) {
					// Each price item adds its own URI, so one asset can yield several rows. An
					// empty, non-null collection adds nothing for that asset.
					for (RepositoryItem priceItem : priceItems) {
						String priceURI = null;
						String priceItemURI = AssetUtils.createAssetURI(priceItem);
						priceItemURIs.add(priceItemURI);
					}
				}
				else {	
					// A product or sku URI placed here is recognized again in createFileRows and
					// written as an inherit row.
					priceItemURIs.add(uri);
				}
			} catch (AssetResolverException ex) {
				throw new ExportException(ex);
			} catch (PriceListException pe) {
				throw new ExportException(pe);
			}
		}

		// Initialize the context using the price item type rather than the incoming asset type.
		try {
			// The context uses the price item type even though the list may also hold product or
			// sku URIs.
			initializeContext(getPriceItemType(), propertyNames, false,pExportFileFormat);
		} catch (TransferContextInitializationException ex) {
			throw new ExportException(ex);
		}
			
		// Call the base export        
		return generateExportPropertyExport(getPriceItemType(),priceItemURIs,propertyNames,pExportFileFormat, pMessageSubtopic);
	}
	
	/**
	 * Products and skus (assets without price items in the price list) get a single row marked with
	 * the inherit identifier; all other items use the base row creation.
	 * 
	 * @param pItem
	 * @param pAssetType
	 * @param pPropertyNames
	 * @param pUseVerticalFormat
	 * @return
	 * @throws ExportException
	 * @throws PropertyDatatypeResolverException 
	 * 
	 * @see atg.remote.assetmanager.transfer.service.ExportEngine#createFileRows(atg.repository.RepositoryItem, java.lang.String, java.util.List, boolean)
	 */
	@Override
	protected FileRow[] createFileRows(RepositoryItem pItem, String pAssetType, List<String> pPropertyNames, boolean pUseVerticalFormat) 
					throws PropertyDatatypeResolverException,ExportException{

		try {			
			RepositoryItemDescriptor itemDesc = pItem.getItemDescriptor();
			// Builds "repositoryName:itemDescriptorName", the same form as the asset type passed
			// to isChildType in generateExport.
			String type = pItem.getRepository().getRepositoryName() + ":" + itemDesc.getItemDescriptorName();
			boolean isProduct = ServiceUtils.isChildType(type, getProductType());
			boolean isSku = ServiceUtils.isChildType(type, getSkuType());

			// Products and skus always get one inherit row, whatever pUseVerticalFormat says.
			// Price items use the base row layout.
			if (isProduct || isSku) {
				FileRow row = new FileRow();
				row.setRowValues(populateInheritPriceRow(pItem, isProduct, isSku, pPropertyNames));
				FileRow[] rowArray = {row};
				return rowArray;
			}
			else {
				return super.createFileRows(pItem, pAssetType, pPropertyNames, pUseVerticalFormat);
			}
		}
		catch (RepositoryException ex) {
			throw new ExportException(ex);		
		}
	}

	
	/**
	 * Builds the row for a product or sku that has no price item in the price list.
	 * <ul>
	 * <li> The id column is set to the inherit identifier.
	 * <li> The product or sku id, the price list id and product/sku sub-properties are filled in; other
	 * property columns are left out.
	 * </ul>
	 */
	protected Map<String,String> populateInheritPriceRow(RepositoryItem pItem, boolean pIsProduct,boolean pIsSku,List<String> pPropertyNames)
		throws ExportException {

		Map<String,String> rows = new HashMap<String,String>();
		
		// Step 1.  Set up the id column. Subsequently, checked during import
		rows.put("ID",INHERIT_IDENTIFIER);
		
		// Step 2. Set up value column for every subsequent property.
		for(String propertyName : pPropertyNames) {
			// The id column matching the item's kind gets the item's own repository id.
			if (pIsProduct && propertyName.equals(getPriceListManager().getProductIdPropertyName())) {
				rows.put(propertyName, pItem.getRepositoryId());
			}
			else if (pIsSku && propertyName.equals(getPriceListManager().getSkuIdPropertyName())) {
				rows.put(propertyName, pItem.getRepositoryId());
			}
			else if (propertyName.equals(getPriceListManager().getPriceListPropertyName())) {
				// The price list column gets the id stored by generateExport, not a value read
				// from the item.
				rows.put(propertyName,getPriceListId());
			}
			//Special handling for sub-properties of the product or sku id property, such as
			//"productId.displayName".  The leading property name is looked up on the price item descriptor,
			//and its "uiStringIdType" attribute gives a repository name and an item descriptor name.
			//Using these, resolve the repository item, then use the second property mentioned
			//in the property name above and retrieve its specific value.
			//If the attribute does not name a repository and item descriptor, the column is left out.
			
			else if ((pIsProduct && propertyName.startsWith(getPriceListManager().getProductIdPropertyName())) ||
					        (pIsSku && propertyName.startsWith(getPriceListManager().getSkuIdPropertyName()))) {
				try {
					// A dotted name such as "productId.displayName" splits into the id property
					// "productId" and the sub-property "displayName".
					String[] subPropertyString = StringUtils.splitStringAtString(propertyName, ".");
					String prodSkuPropName = subPropertyString[0];
					
					//Retrieve the property descriptor.  From this, retrieve the appropriate attribute
					//using the const ATTR_UI_STRING_ID_TYPE.
					RepositoryItemDescriptor priceItemDesc = getPriceListManager().getPriceListRepository().getItemDescriptor(getPriceListManager().getPriceItemType());
					DynamicPropertyDescriptor propDesc = priceItemDesc.getPropertyDescriptor(prodSkuPropName);
					String idType = (String)propDesc.getValue(ATTR_UI_STRING_ID_TYPE);
					
					// Split on ":"  the first entry is used to obtain the repository, the second is the item descriptor name.
					int index = -1;
					// If the attribute is missing or has no ":", index stays -1 and the column is
					// left out of the row.
					if (idType != null)
						index = idType.indexOf(":");				
					
					if (index != -1) {
						// The split is at the first colon. For example, "A:b" gives repository "A"
						// and item descriptor "b".
						String repositoryPath =  idType.substring(0,index);
						Repository rep = ServiceUtils.getRepositoryFromNameOrPath(repositoryPath);
						String itemDescName = idType.substring(index + 1);
						// Looks up the item that has the same repository id as the product or sku
						// being exported.
						RepositoryItem item = rep.getItem(pItem.getRepositoryId(),itemDescName);
						if (item != null) {
							Object propValue = item.getPropertyValue(subPropertyString[1]);
							// The sub-property must hold a String or null; any other type fails
							// the cast with ClassCastException.
							rows.put(propertyName,(String)propValue);
						}
					}
				}
				catch (RepositoryException re) {
					throw new ExportException(re);
				}
			}			
		}
		
		return rows;
	}
	
	/**
	 * Based on the overall import structure, this method needs to provide indication of whether or not price item
	 * is to be new or not.  The indication must be provided only when item is deemed complex by the system.
	 * 
	 * @see atg.remote.assetmanager.transfer.service.ExportEngine#populateHorizontalRows(atg.repository.RepositoryItem, java.util.List)
	 */
	protected Map<String,String> populateHorizontalRows(RepositoryItem pItem,List<String> pPropertyNames) {
		Map<String,String> rows = new HashMap<String,String>();
		
		boolean isComplexPrice = false;
		try {
			// Any pricing scheme other than LIST_PRICE_STRING counts as complex. Its ID column
			// gets ValidationEngine.IGNORE, which is a different constant from INHERIT_IDENTIFIER.
			if (!((ServiceUtils.getPropertyValue(pItem,getPriceListManager().getPricingSchemePropertyName())).equals(PriceListManager.LIST_PRICE_STRING))) {
				rows.put("ID",ValidationEngine.IGNORE);
				isComplexPrice = true;
			}
			else
				rows.put("ID",pItem.getRepositoryId());
		
			//The list price property.  For a complex price, its column is marked as complex.
			String listPricePropertyName = getPriceListManager().getListPricePropertyName();

			//Step 2. Set up value column for every subsequent property.
			for(String propertyName : pPropertyNames) {
				// For a complex price only the list price column is replaced; every other column
				// is exported normally.
				if (isComplexPrice && propertyName.equals(listPricePropertyName)) {
					rows.put(propertyName,COMPLEX_IDENTIFIER);
					continue;
				}
	
				Object propertyValue = ServiceUtils.getPropertyValue(pItem, propertyName);
				rows.put(propertyName, propertyAsString(propertyValue,propertyName,-1));
			}
		}
		catch (RepositoryException re) {
			// The exception is rethrown unchecked so that an incomplete row is not exported.
			throw new RuntimeException(re);
		}
		return rows;		
	}
}
