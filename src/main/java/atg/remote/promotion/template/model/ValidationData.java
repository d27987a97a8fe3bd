/*
 * Holds validation settings for one value: a list of values, a required flag, a data type name and
 * numeric minimum and maximum bounds. Fields start as null list, FALSE, null type and NaN bounds,
 * and toString prints every field.
 */
package atg.remote.promotion.template.model;

import java.util.List;

public class ValidationData {
	/** CLASS_VERSION */
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/ValidationData.java#3 $$Change: 1174377 $";

	//---------------------------------------
	// Property: Values
	//---------------------------------------
	private List<String> mValues = null;

	/**
	 * Null unless setValues was called, so callers must check before iterating.
	 */
	public List<String> getValues() { return mValues; }
	public void setValues(List<String> pValues) { mValues = pValues; }


	//---------------------------------------
	// Property: Required
	//---------------------------------------
	private Boolean mRequired = Boolean.FALSE;

	/**
	 * Starts as Boolean.FALSE, but the setter accepts null, so unboxing the result can throw
	 * NullPointerException.
	 */
	public Boolean getRequired() { return mRequired; }
	public void setRequired(Boolean pRequired) { mRequired = pRequired; }


	//---------------------------------------
	// Property: DataType
	//---------------------------------------
	private String mDataType = null;

	public String getDataType() { return mDataType; }
	public void setDataType(String pDataType) { mDataType = pDataType; }


	//---------------------------------------
	// Property: MinNumberValue
	//---------------------------------------
	private Double mMinNumberValue = Double.NaN;

	/**
	 * NaN marks an unset bound; test with isNaN, since NaN fails every < or > comparison.
	 */
	public Double getMinNumberValue() { return mMinNumberValue; }
	public void setMinNumberValue(Double pMinNumberValue) { mMinNumberValue = pMinNumberValue; }


	//---------------------------------------
	// Property: MaxNumberValue
	//---------------------------------------
	private Double mMaxNumberValue = Double.NaN;

	public Double getMaxNumberValue() { return mMaxNumberValue; }
	public void setMaxNumberValue(Double pMaxNumberValue) { mMaxNumberValue = pMaxNumberValue; }



	@Override
	public String toString() {
	    final String TAB = "    ";

	    String retValue = "";

	    // Includes Object's toString, the class name plus identity hash, so instances with equal
	    // fields still print differently.
	    retValue = "ValidationData ( "
	        + super.toString()  + TAB
	        + "mValues = " + this.mValues + TAB
	        + "mRequired = " + this.mRequired + TAB
	        + "mDataType = " + this.mDataType + TAB
	        + "mMinNumberValue = " + this.mMinNumberValue + TAB
	        + "mMaxNumberValue = " + this.mMaxNumberValue + TAB
	        + " )";

	    return retValue;
	}
}
