package atg.remote.promotion.template.model;

/**
 * This class is the primary model that describes the column definition for a
 * CatalogItem DataGrid or any other form of DataGrid that needs to be rendered
 * on the client. It is used in tandem with the DataGridState model and the
 * ValidationData model to return Datagridmetadata to the client.
 */

public class DataGridColumnState {
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/DataGridColumnState.java#3 $$Change: 1174377 $";

	/** This property is the field that will be rendered.
	 */
	private String mColumnName;

	/** This property is the title of the column that will be displayed to the end user.
	 */
	private String mColumnHeading;

	/** This property is a reference to the ValidationData model.
	 */
	private ValidationData mValidationData;

	/**
	 * @return the Name of the properties of the object that is in a given row
	 */
	public String getColumnName() {
		return mColumnName;
	}

	/**
	 * @param pColumnName
	 *            the Name of this field in a given row to set
	 */
	public void setColumnName(String pColumnName) {
		this.mColumnName = pColumnName;
	}

	/**
	 * @return the Name of the property to be used as the header in the grid
	 */
	public String getColumnHeading() {
		return mColumnHeading;
	}

	/**
	 * @param pColumnHeading
	 *            the Name of the property to set
	 */
	public void setColumnHeading(String pColumnHeading) {
		this.mColumnHeading = pColumnHeading;
	}

	/**
	 * @return the validationData
	 */
	public ValidationData getValidationData() {
		return mValidationData;
	}

	/**
	 * @param pValidationData
	 *            the validationData to set
	 */
	public void setValidationData(ValidationData pValidationData) {
		this.mValidationData = pValidationData;
	}

	/**
	 * Returns a string describing the contents of this class
	 * 
	 */
	@Override
	public String toString() {

		final String TAB = "    ";

		String retValue = "";

		// super.toString() adds the class name and identity hash, so two columns with equal fields
		// still print differently. The label mDataFieldName prints the column name, and unset
		// fields print as null.
		retValue = "DataGridColumnState ( " + super.toString() + TAB
				+ "mDataFieldName = " + this.mColumnName + TAB
				+ "mColumnHeading = " + this.mColumnHeading + TAB
				+ "mValidationData = " + this.mValidationData + TAB + " )";

		return retValue;
	}

}
