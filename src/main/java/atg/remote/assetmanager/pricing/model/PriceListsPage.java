package atg.remote.assetmanager.pricing.model;

import java.util.List;

/**
 * A page of price lists
 */
public class PriceListsPage {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/PriceListsPage.java#3 $$Change: 1174377 $";

	/** The total count of price lists in the set. */
	private Integer mTotalCount;

	/** The start index of the page. */
	private Integer mStartIndex;

	/** The price lists of the page. */
	private List<PriceListState> mItems;

	/**
	 * Sets the total count of price lists in the set.
	 * 
	 * @param pTotalCount
	 *            the total price list count
	 */
	public void setTotalCount(Integer pTotalCount) {
		// An Integer, so it is null until set. Nothing here checks it against the start index or
		// the page size.
		mTotalCount = pTotalCount;
	}

	/**
	 * Gets the total count of price lists in the set.
	 * 
	 * @return the total count
	 */
	public Integer getTotalCount() {
		return mTotalCount;
	}

	/**
	 * Sets the start index of the page.
	 * 
	 * @param pStartIndex
	 *            the start index
	 */
	public void setStartIndex(Integer pStartIndex) {
		// Not validated; it may be null or lie beyond the total count.
		mStartIndex = pStartIndex;
	}

	/**
	 * Gets the start index of the page.
	 * 
	 * @return the start index
	 */
	public Integer getStartIndex() {
		return mStartIndex;
	}

	/**
	 * Sets the items in the page.
	 * 
	 * @param pItems
	 *            the items to set
	 */
	public void setItems(List<PriceListState> pItems) {
		mItems = pItems;
	}

	/**
	 * Gets the items in the page.
	 * 
	 * @return mItems the items
	 */
	public List<PriceListState> getItems() {
		return mItems;
	}

}
