package atg.remote.promotion.template.model;

/**
 * Object that represents the state of a resource bundle contained in a list of
 * template resource bundle conditions or template description resource bundles.
 * It contains name/value pairs.
 * 
 */
public class ResourceBundleState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/ResourceBundleState.java#3 $$Change: 1174377 $";
	private String mBundleName;
	/**
	 * Content and errors are typed as Object, so any marshallable value is accepted without a type
	 * check.
	 */
	private Object mContent;
	/**
	 * The locale is a plain string. It is neither parsed into a Locale nor validated, and it is
	 * null until set.
	 */
	private String mLocale;
	private Object mErrors;

	/**
	 * @param pBundleName
	 *            the name of the resource bundle to set
	 */
	public void setBundleName(String pBundleName) {
		this.mBundleName = pBundleName;
	}

	/**
	 * @return the name of the resource bundle
	 */
	public String getBundleName() {
		return mBundleName;
	}

	/**
	 * @param pContent
	 *            the content of the resource bundle that can be marshalled
	 */
	public void setContent(Object pContent) {
		this.mContent = pContent;
	}

	/**
	 * @return the content of the resource bundle that can be marshalled
	 */
	public Object getContent() {
		return mContent;
	}

	/**
	 * @param pLocale
	 *            the locale to set
	 */
	public void setLocale(String pLocale) {
		this.mLocale = pLocale;
	}

	/**
	 * @return the locale
	 */
	public String getLocale() {
		return mLocale;
	}

	/**
	 * @return the error data that can be marshalled
	 */
	public Object getErrors() {
		return mErrors;
	}

	/**
	 * @param pErrors
	 *            the errors to set can be any marshallable data object
	 */
	public void setErrors(Object pErrors) {
		this.mErrors = pErrors;
	}

}
