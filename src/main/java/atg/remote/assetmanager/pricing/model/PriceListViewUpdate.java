package atg.remote.assetmanager.pricing.model;

import atg.remote.assetmanager.editor.model.AssetViewUpdate;

import java.util.List;

/**
 * An update request for a price list view, carrying the price cells to update.
 */
public class PriceListViewUpdate extends AssetViewUpdate {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/PriceListViewUpdate.java#3 $$Change: 1174377 $";

	/**
	 * The price cells that should be updated
	 */
	private List<PriceCellState> mCellsToUpdate;

	/**
	 * Gets the price cells to update
	 */
	public List<PriceCellState> getCellsToUpdate() {
		// Null until set. The list is returned as stored, so edits by the caller change this
		// update.
		return mCellsToUpdate;
	}

	/**
	 * Sets the price cells to update
	 */
	public void setCellsToUpdate(List<PriceCellState> pCellsToUpdate) {
		this.mCellsToUpdate = pCellsToUpdate;
	}
}
