package atg.remote.promotion.template.model;

/**
 * Object that represents promotion properties to be marshaled back and forth
 * from the client and server.
 * 
 */
public class PropertyState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/PropertyState.java#3 $$Change: 1174377 $";
	/**
	 * The properties are typed as Object. The factory stores the caller's Map here by reference.
	 */
	private Object mProperties;
	private Object mErrors;
	/**
	 * Errors and warnings are null until set. The factory never sets them, so readers must allow
	 * null.
	 */
	private Object mWarnings;

	/**
	 * 
	 * @param pProperties
	 *            the properties of the promotion to set
	 */
	public void setProperties(Object pProperties) {
		this.mProperties = pProperties;
	}

	/**
	 * 
	 * @return the properties of the promotion
	 */
	public Object getProperties() {
		return mProperties;
	}

	/**
	 * 
	 * @return the errors of the promotion
	 */
	public Object getErrors() {
		return mErrors;
	}

	/**
	 * 
	 * @param pErrors
	 *            the errors of the promotion to set
	 */
	public void setErrors(Object pErrors) {
		this.mErrors = pErrors;
	}

	/**
	 * 
	 * @return the warnings of the promotion
	 */
	public Object getWarnings() {
		return this.mWarnings;
	}

	/**
	 * 
	 * @param pWarnings
	 *            the warnings of the promotion to set
	 */
	public void setWarnings(Object pWarnings) {
		this.mWarnings = pWarnings;
	}
}
