package atg.remote.promotion.template.model;

/**
 * A data-object used to package information for transfer between the client and
 * the server.
 * 
 * It used to package request and response information during event callbacks.
 * 
 */
public class DataItem {
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/DataItem.java#3 $$Change: 1174377 $";

	private String mName;
	/**
	 * The value may be any object. SwitchableDiscountViewInfo only accepts a non-null String here
	 * and skips anything else.
	 */
	private Object mValue;

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param pName
	 *            the name to set
	 */
	public void setName(String pName) {
		this.mName = pName;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return mValue;
	}

	/**
	 * @param pValue
	 *            the value to set
	 */
	public void setValue(Object pValue) {
		this.mValue = pValue;
	}

	/**
	 * Returns a string describing the contents of this class
	 * 
	 */
	@Override
	public String toString() {

		final String TAB = "    ";

		String retValue = "";

		// Null name or value prints as "null".
		retValue = "DataItem ( " + super.toString() + TAB + "mName = "
				+ this.mName + TAB + "mValue = " + this.mValue + TAB + " )";

		return retValue;
	}
}
