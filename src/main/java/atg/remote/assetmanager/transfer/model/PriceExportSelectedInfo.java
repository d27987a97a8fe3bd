package atg.remote.assetmanager.transfer.model;

import java.util.List;

/**
 * Specific to the more complex tri-level export procedure for Price Exports.  Captures the
 * chosen pricelist from a plain drop-down and all selected properties for export.
 *
 */
public class PriceExportSelectedInfo {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/model/PriceExportSelectedInfo.java#3 $$Change: 1174377 $";

	/**
	 * Price list chosen in the drop-down. PriceExportEngine looks it up with the price list
	 * manager and also writes it into the price list column of rows for products or skus that have
	 * no price item.
	 */
	private String mPriceListId;
	/**
	 * Property names the user selected for export. PriceExportEngine removes "ID" from this list
	 * in place, so the list must be modifiable.
	 */
	private List<String> mProperties;

	//------------------------
	// Setters and Getters
	//------------------------
	
	public String getPriceListId() {
		return mPriceListId;
	}
	
	public void setPriceListId(String pPriceListId) {
		this.mPriceListId = pPriceListId;
	}
	
	public List<String> getProperties() {
		return mProperties;
	}
	
	public void setProperties(List<String> pProperties) {
		this.mProperties = pProperties;
	}
}
