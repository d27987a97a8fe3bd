package atg.remote.promotion.template.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This class serves as the response for any request that needs to be marshalled
 * back to the client properly in order for the content or elements in a UI
 * property to be updated.
 * 
 * <p>
 * This should always be returned to the client for initially rendering a grid
 * or if any kind of update is made to the underlying data model for the grid.
 */
@SuppressWarnings({ "rawtypes" })
public class DataGridState extends ContentState {
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/DataGridState.java#3 $$Change: 1174377 $";

	/** This property is an ArrayList of DataGridColumnState models that will
	 * describe the columns of this grid.
	 */
	@SuppressWarnings("unchecked")
	private List<DataGridColumnState> mColumnModels = new ArrayList<DataGridColumnState>();

	/**
	 * @return the columnModels
	 */
	@SuppressWarnings("unchecked")
	public List<DataGridColumnState> getColumnModels() {
		return mColumnModels;
	}

	/**
	 * @param columnModels
	 *            the columnModels to set
	 */
	@SuppressWarnings("unchecked")
	public void setColumnModels(List<DataGridColumnState> columnModels) {
		// The list is stored and returned by reference, so changes made by the caller alter this
		// grid's columns. Passing null makes toString throw a NullPointerException.
		this.mColumnModels = columnModels;
	}

	/**
	 * Returns a string describing the contents of this class
	 * 
	 */
	@Override
	public String toString() {

		final String TAB = "    ";
		final String COMMA = ",";
		String retValue = "";
		StringBuffer sb = new StringBuffer("mColumnModels = [");
		for (DataGridColumnState colModel : this.mColumnModels) {
			// Every column is followed by a comma, including the last, so two columns print as
			// [a,b,]. A null entry throws a NullPointerException here.
			sb.append(colModel.toString()).append(COMMA);
		}

		sb.append("]");
		retValue = "DataGridState ( " + super.toString() + TAB + sb.toString()
				+ TAB + " )";

		return retValue;
	}

}
