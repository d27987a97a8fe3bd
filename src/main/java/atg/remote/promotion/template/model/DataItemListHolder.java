package atg.remote.promotion.template.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A holder of DataItem objects in a list. Associates a list of DataItem objects
 * with a row number.
 * 
 * It used to package request and response information during event callbacks.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataItemListHolder {
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/DataItemListHolder.java#3 $$Change: 1174377 $";

	private int mRowNumber;
	private List<DataItem> mDataList;

	/**
	 * @return the rowNumber
	 */
	public int getRowNumber() {
		return mRowNumber;
	}

	/**
	 * @param pRowNumber
	 *            the rowNumber to set
	 */
	public void setRowNumber(int pRowNumber) {
		// The row number defaults to 0 until set.
		this.mRowNumber = pRowNumber;
	}

	/**
	 * @return the dataList
	 */
	public List<DataItem> getDataList() {
		return mDataList;
	}

	/**
	 * @param pDataList
	 *            the dataList to set
	 */
	public void setDataList(List<DataItem> pDataList) {
		this.mDataList = pDataList;
	}

	/**
	 * @param pDataItem
	 *            - the data item to add to the current list
	 */
	public void addDataItemToList(DataItem pDataItem) {
		// The list is created on first add, so getDataList returns null until an item is added or
		// a list is set.
		if (mDataList == null) {
			mDataList = new ArrayList<DataItem>();
		}

		// Nulls and duplicates are accepted as is. A list passed to setDataList is appended to
		// directly, so the caller sees the addition.
		mDataList.add(pDataItem);
	}

	/**
	 * Returns a string describing the contents of this class
	 * 
	 */
	@Override
	public String toString() {

		final String TAB = "    ";

		String retValue = "";

		retValue = "DataItemListHolder ( " + super.toString() + TAB
				+ "mRowNumber = " + this.mRowNumber + TAB + "mDataList = "
				+ this.mDataList + TAB + " )";

		return retValue;
	}
}
