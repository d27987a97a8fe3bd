package atg.remote.assetmanager.transfer.model;

import java.util.List;

/**
 * State of the price "Export" tab.  Captures the information the UI needs to lay out
 * the tab: a list of all properties for export processing, as well as a list of
 * price lists.
 *
 */
public class PriceExportTabState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/model/PriceExportTabState.java#3 $$Change: 1174377 $";

	/**
	 * Raw list, so the element type is not fixed here. It holds the price lists offered in the
	 * tab's drop-down.
	 */
	private List mPriceLists;
	/**
	 * Every property the tab offers for selection before the export is run.
	 */
	private List<AssetExportProperty> mProperties;

	//------------------------
	// Setters and Getters
	//------------------------
	
	public List getPriceLists() {
		return mPriceLists;
	}

	public void setPriceLists(List pPriceLists) {
		this.mPriceLists = pPriceLists;
	}
	
	public List<AssetExportProperty> getProperties() {
		return mProperties;
	}
	
	public void setProperties(List<AssetExportProperty> pProperties) {
		this.mProperties = pProperties;
	}	
}
