package atg.remote.assetmanager.pricing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Denotes the price value for a single price setting and a single price list.
 */

public class PriceCellState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/PriceCellState.java#4 $$Change: 1179550 $";

	// price list state for this price cell
	private PriceListState	mPriceList;
	// whether a regular price is present
	private Boolean	mRegularPricePresent = Boolean.FALSE;
	/**
	 * Null until set; the list is stored and returned as given, not copied.
	 */
	private List<PriceItemState>	mPriceItemStates;
	/**
	 * Set independently of mInheritingCells; nothing in this class keeps the two links consistent.
	 */
	private PriceCellState mInheritedPriceCellState;
	/**
	 * These flags start as FALSE, but their setters accept null, so unboxing them needs a null
	 * check.
	 */
	private Boolean	mTimeBased = Boolean.FALSE;
	private Boolean	mVolumePrice = Boolean.FALSE;
	/**
	 * A Double, so an unset price stays null rather than 0.
	 */
	private Double	mListPrice;
	private String	mProductId;
	private String	mSkuId;
	private String	mId;
	private String	mScheme;
	private String	mLocalizedScheme;
	/**
	 * Unlike the other flags, this has no default and stays null until it is set.
	 */
	private Boolean	mInherit;
	private List<VolumePriceState>	mVolumePricesList;
	private List<PriceCellState>	mInheritingCells;
	private String	mParentName;
	/**
	 * Null when no deletions were given.
	 */
	private String[] mDeletePriceItems;			

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this cell.
	 */
	public String[] getDeletePriceItems() {
		return mDeletePriceItems;
	}


	public void setDeletePriceItems(String[] pDeletePriceItems) {
		mDeletePriceItems = pDeletePriceItems;
	}


	public Boolean getRegularPricePresent() {
		return mRegularPricePresent;
	}


	public void setRegularPricePresent(Boolean pRegularPricePresent) {
		mRegularPricePresent = pRegularPricePresent;
	}

	public List<PriceItemState> getPriceItemStates() {
		return mPriceItemStates;
	}

	public void setPriceItemStates(List<PriceItemState> pPriceItemStates) {
		mPriceItemStates = pPriceItemStates;
	}

	public PriceCellState getInheritedPriceCellState() {
		return mInheritedPriceCellState;
	}


	public void setInheritedPriceCellState(PriceCellState pInheritedPriceCellState) {
		mInheritedPriceCellState = pInheritedPriceCellState;
	}


	/**
	 * @param pTimeBased the mTimeBased to set
	 */
	public void setTimeBased(Boolean pTimeBased) {
		mTimeBased = pTimeBased;
	}


	/**
	 * @return the mTimeBased
	 */
	public Boolean getTimeBased() {
		return mTimeBased;
	}


	/**
	 * @param pVolumePrice the mVolumePrice to set
	 */
	public void setVolumePrice(Boolean pVolumePrice) {
		mVolumePrice = pVolumePrice;
	}


	/**
	 * @return the mVolumePrice
	 */
	public Boolean getVolumePrice() {
		return mVolumePrice;
	}


	/**
	 * @param pListPrice the mListPrice to set
	 */
	public void setListPrice(Double pListPrice) {
		mListPrice = pListPrice;
	}

	/**
	 * @return the mListPrice
	 */
	public Double getListPrice() {
		return mListPrice;
	}


	/**
	 * @param pProductId the mProductId to set
	 */
	public void setProductId(String pProductId) {
		mProductId = pProductId;
	}


	/**
	 * @return the mProductId
	 */
	public String getProductId() {
		return mProductId;
	}


	/**
	 * @param pSkuId the mSkuId to set
	 */
	public void setSkuId(String pSkuId) {
		mSkuId = pSkuId;
	}


	/**
	 * @return the mSkuId
	 */
	public String getSkuId() {
		return mSkuId;
	}


	/**
	 * @param pScheme the mScheme to set
	 */
	public void setScheme(String pScheme) {
		mScheme = pScheme;
	}


	/**
	 * @return the mScheme
	 */
	public String getScheme() {
		return mScheme;
	}


	/**
	 * @param pLocalizedScheme the mLocalizedScheme to set
	 */
	public void setLocalizedScheme(String pLocalizedScheme) {
		mLocalizedScheme = pLocalizedScheme;
	}


	/**
	 * @return the mLocalizedScheme
	 */
	public String getLocalizedScheme() {
		return mLocalizedScheme;
	}


	/**
	 * @param pPriceList the mPriceList to set
	 */
	public void setPriceList(PriceListState pPriceList) {
		mPriceList = pPriceList;
	}


	/**
	 * @return the mPriceList
	 */
	public PriceListState getPriceList() {
		return mPriceList;
	}


	/**
	 * @param pId the mId to set
	 */
	public void setId(String pId) {
		mId = pId;
	}


	/**
	 * @return the mId
	 */
	public String getId() {
		return mId;
	}


	/**
	 * @param pInherit the mInherit to set
	 */
	public void setInherit(Boolean pInherit) {
		mInherit = pInherit;
	}


	/**
	 * @return the mInherit
	 */
	public Boolean getInherit() {
		return mInherit;
	}


	/**
	 * @param pVolumePricesList the mVolumePricesList to set
	 */
	public void setVolumePricesList(List<VolumePriceState> pVolumePricesList) {
		mVolumePricesList = pVolumePricesList;
	}


	/**
	 * @return the mVolumePricesList
	 */
	public List<VolumePriceState> getVolumePricesList() {
		return mVolumePricesList;
	}


	/**
	 * @param pInheritingCells the mInheritingCells to set
	 */
	public void setInheritingCells(List<PriceCellState> pInheritingCells) {
		mInheritingCells = pInheritingCells;
	}


	/**
	 * @return the mInheritingCells
	 */
	public List<PriceCellState> getInheritingCells() {
		return mInheritingCells;
	}

	/**
	 * @param pParentName the mParentName to set
	 */
	public void setParentName(String pParentName) {
		mParentName = pParentName;
	}


	/**
	 * @return the mParentName
	 */
	public String getParentName() {
		return mParentName;
	}

	/**
	 * The read only flag
	 */
	private boolean	mReadOnly	= false;

	/**
	 * Gets the read only flag
	 */
	public boolean isReadOnly() {
		return mReadOnly;
	}

	/**
	 * Sets the read only flag
	 */
	public void setReadOnly(boolean pReadOnly) {
		this.mReadOnly = pReadOnly;
	}

	/**
	 * Add an inheriting cell to the mInheritingCells list
	 */

	public void addInheritingCell(PriceCellState pPriceCellState) {
		// Null is ignored, so this method never adds a null entry; duplicates are not checked.
		if (null == pPriceCellState)
			return;

		// Create the cells list if missing.
		if (null == mInheritingCells) {
			// Created lazily, so a cell with no inheriting cells returns null from
			// getInheritingCells. A list passed to setInheritingCells must support add.
			mInheritingCells = new ArrayList<PriceCellState>();
		}
		mInheritingCells.add(pPriceCellState);
	} // end of addInheritingCell
}
