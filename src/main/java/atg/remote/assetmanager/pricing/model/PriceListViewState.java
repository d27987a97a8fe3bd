package atg.remote.assetmanager.pricing.model;

import atg.remote.assetmanager.editor.model.AssetViewState;

/**
 * Represents a view of an asset.
 */
public class PriceListViewState extends AssetViewState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/PriceListViewState.java#3 $$Change: 1174377 $";

	/** The item id. */
	private String itemId;

	/** The item type. */
	private String itemType;

	/** The item's asset URI. */
	private String mAssetURI;

	/** The item parents. */
	private String[] itemParents;

	/** The price count. */
	private int mPriceCount;

	/** The price lists for this view. */
	private PriceListState[] mPriceLists;

	/**
	 * Gets the item id.
	 * 
	 * @return the item id.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Sets the item id.
	 * 
	 * @param pItemId
	 *            the item id
	 */
	public void setItemId(String pItemId) {
		itemId = pItemId;
	}

	/**
	 * Gets the item type.
	 * 
	 * @return the item type
	 */
	public String getItemType() {
		return itemType;
	}

	/**
	 * Sets the item type.
	 * 
	 * @param pItemType
	 *            the item type
	 */
	public void setItemType(String pItemType) {
		itemType = pItemType;
	}

	/**
	 * Gets the item asset URI.
	 * 
	 * @return the asset URI.
	 */
	public String getAssetURI() {
		return mAssetURI;
	}

	/**
	 * Sets the item asset URI.
	 * 
	 * @param pAssetURI
	 *            the asset URI.
	 */
	public void setAssetURI(String pAssetURI) {
		mAssetURI = pAssetURI;
	}

	/**
	 * Gets the item parents.
	 * 
	 * @return the item parents
	 */
	public String[] getItemParents() {
		// The array is returned as stored, not copied.
		return itemParents;
	}

	/**
	 * Sets the item parents.
	 * 
	 * @param pItemParents
	 *            the item parents
	 */
	public void setItemParents(String[] pItemParents) {
		itemParents = pItemParents;
	}

	/**
	 * Gets the price count.
	 * 
	 * @return the price count
	 */
	public int getPriceCount() {
		// Kept separately from mPriceLists; setting one does not update the other, so the two can
		// disagree.
		return mPriceCount;
	}

	/**
	 * Sets the price count.
	 * 
	 * @param pPriceCount
	 *            the price count
	 */
	public void setPriceCount(int pPriceCount) {
		this.mPriceCount = pPriceCount;
	}

	/**
	 * Gets the price lists.
	 * 
	 * @return the price lists
	 */
	public PriceListState[] getPriceLists() {
		// Null until set, and returned as stored.
		return mPriceLists;
	}

	/**
	 * Sets the price lists
	 * 
	 * @param pPriceLists
	 *            the price lists
	 */
	public void setPriceLists(PriceListState[] pPriceLists) {
		this.mPriceLists = pPriceLists;
	}

	/**
	 * The read only flag
	 */
	private boolean mReadOnly = false;

	/**
	 * Returns true if the entire view is read only.
	 */
	public boolean isReadOnly() {
		// Defaults to false. Setting it does not change the flags on the contained price lists or
		// cells.
		return mReadOnly;
	}

	/**
	 * Sets the read only flag for the entire view
	 */
	public void setReadOnly(boolean pReadOnly) {
		this.mReadOnly = pReadOnly;
	}

	/**
	 * The inaccessible flag. If this is set then the user cannot access the
	 * object visually or otherwise at all.
	 */
	private boolean mInaccessible = false;

	/**
	 * Returns true if the entire view is hidden.
	 */
	public boolean isInaccessible() {
		// Independent of mReadOnly; both default to false, and nothing here prevents both from
		// being set at once.
		return mInaccessible;
	}

	/**
	 * Sets the inaccessible flag
	 */
	public void setInaccessible(boolean pInaccessible) {
		this.mInaccessible = pInaccessible;
	}
}
