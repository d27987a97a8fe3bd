package atg.remote.promotion.template.contentSource;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.remote.promotion.template.model.Constants;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.model.DataItem;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Content source that returns, per offer type, the view IDs passed in as
 * additional parameters.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SwitchableDiscountViewInfo extends GenericService implements
		ContentSource, Constants {

	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/SwitchableDiscountViewInfo.java#3 $$Change: 1174377 $";

	/** Resource key for a missing promotion type. */
	public static final String NO_PROMOTION_TYPE = "template.error.noPromoType";

	/** Resource key for null additional parameters. */
	public static final String NULL_ADDITIONAL_PARAMS = "template.error.nullAdditionalParams";

	/** Resource key for a null calculator type. */
	public static final String NULL_CALCULATOR_TYPE = "template.error.nullCalculatorType";

	/** Resource key for additional parameters that are not a list. */
	public static final String INVALID_ADDITIONAL_PARAMS_LIST = "template.error.invalidAdditionalParamsList";

	/** Resource key for a discount types error. */
	public static final String DISCOUNT_TYPES_ERROR = "template.error.discountTypes";

	/** Resource key for a calculator that could not be found. */
	public static final String NO_CALCULATOR_FOUND = "template.error.noCalculatorFound";

	/** Resource key for missing calculator information. */
	public static final String NO_CALCULATOR_INFO = "template.error.noCalculatorInfo";

	// Properties
	/**
	 * Property to hold the name of the resource bundle the field array is in
	 */
	protected String mResourceBundleName = "atg.remote.promotion.template.Resources";

	/**
	 * @return the resourceBundleName
	 */
	public String getResourceBundleName() {
		return mResourceBundleName;
	}

	/**
	 * @param pResourceBundleName
	 *            the resourceBundleName to set
	 */
	public void setResourceBundleName(String pResourceBundleName) {
		mResourceBundleName = pResourceBundleName;
	}

	/**
	 * Property to hold the resource bundle the field array is in.
	 */
	protected ResourceBundle mResourceBundle = null;

	/**
	 * @return the resourceBundle
	 */
	public ResourceBundle getResourceBundle() {
		return mResourceBundle;
	}

	/**
	 * @param pResourceBundle
	 *            the resourceBundle to set
	 */
	public void setResourceBundle(ResourceBundle pResourceBundle) {
		mResourceBundle = pResourceBundle;
	}

	/**
	 * Class constructor.
	 */
	public SwitchableDiscountViewInfo() {
		// load the resource bundle
		String bundleName = getResourceBundleName();
		if (bundleName != null) {
			// Field initializers run before this body, so the default bundle name is already set
			// here. The bundle is loaded once, with the locale current at construction, so a later
			// setResourceBundleName does not reload it.
			mResourceBundle = LayeredResourceBundle.getBundle(bundleName,
					ServletUtil.getUserLocale());
		}
	}

	/**
	 * No calculator type is resolved here, so this method always throws a
	 * TemplateException.
	 * 
	 * @param pElementID
	 *            The ID of the PlaceholderField this content is going to
	 *            populate (Not used).
	 * @param pElementType
	 *            The type of UI element this content going to populate ei.
	 *            multiselect, radio button, datagrid (Not used, Datagrid).
	 * @param pPromoType
	 *            The Promotion Type this content choices are going to appear in
	 *            ei. OrderDiscount, OrderCart, ItemDiscount etc (Not used).
	 * @return A ContentState object which has only the the setData method. The
	 *         getData method hold the content choices for the UI element
	 * 
	 * @throws TemplateException
	 */
	@Override
	public ContentState getContent(String pElementID, String pElementType,
			String pPromoType) throws TemplateException {
		// Log input parameters
		if (isLoggingDebug()) {
			StringBuilder sb = new StringBuilder(
					"Entered getContent(): ");

			sb.append("[pElementID=").append(pElementID).append("]");
			sb.append("[pElementType=").append(pElementType).append("]");
			sb.append("[pPromoType=").append(pPromoType).append("]");
			logDebug(sb.toString());
		}
		
		String calculatorType = null;
		if (calculatorType == null) {
			if (isLoggingError()) {
				logError(mResourceBundle.getString(NULL_CALCULATOR_TYPE));
			}
			throw new TemplateException(mResourceBundle.getString(NULL_CALCULATOR_TYPE));
		}
		
		// Initiate a content object to contain the result set
		ContentState contentState = new ContentState();
		List contentStateData = null;
		contentState.setData(contentStateData);

		if (isLoggingDebug()) {
			StringBuilder sb = new StringBuilder(
					"Leaving getContent(): ");
			sb.append(" contentState == ").append(contentState);
			logDebug(sb.toString());
		}

		// return the content state
		return contentState;

	}

	/**
	 * This method returns a map of offer type to the view IDs given as the
	 * comma separated value of each DataItem in the additional parameters.
	 * 
	 * @param pElementID
	 *            The ID of the PlaceholderField this content is going to
	 *            populate (Not used).
	 * @param pElementType
	 *            The type of UI element this content going to populate ei.
	 *            multiselect, radio button, datagrid (Not used, Datagrid).
	 * @param pPromoType
	 *            The Promotion Type this content choices are going to appear in
	 *            ei. OrderDiscount, OrderCart, ItemDiscount etc (Not used).
	 * @param pAdditionalParams
	 *            A list of DataItem objects.
	 * @return A ContentState object whose data is the map of offer type to
	 *         view IDs
	 * 
	 * @throws TemplateException
	 *             if pAdditionalParams is null or not a list
	 */
	@Override
	public ContentState getContentWithObjectParam(String pElementID,
			String pElementType, String pPromoType, Object pAdditionalParams)
			throws TemplateException {

		// Log input parameters
		if (isLoggingDebug()) {
			StringBuilder sb = new StringBuilder(
					"Entered getContentWithObjectParam(): ");

			sb.append("[pElementID=").append(pElementID).append("]");
			sb.append("[pElementType=").append(pElementType).append("]");
			sb.append("[pPromoType=").append(pPromoType).append("]");
			sb.append("[pAdditionalParams=").append(pAdditionalParams)
					.append("]");
			logDebug(sb.toString());
		}

		// Initiate a content object to contain the result set
		ContentState contentState = new ContentState();

		// Ensure that each parameter is proper
		if (pAdditionalParams == null) {
			if (isLoggingError()) {
				// ResourceBundle.getString throws MissingResourceException for an absent key, so
				// an error message key missing from the bundle replaces the TemplateException with
				// that exception.
				logError(mResourceBundle.getString(NULL_ADDITIONAL_PARAMS));
			}
			throw new TemplateException(
					mResourceBundle.getString(NULL_ADDITIONAL_PARAMS));
		}

		// Ensure that the object passed in is a list
		if (!(pAdditionalParams instanceof List)) {
			// exception condition
			StringBuilder sb = new StringBuilder(
					mResourceBundle.getString(INVALID_ADDITIONAL_PARAMS_LIST));
			sb.append(pAdditionalParams);

			if (isLoggingError()) {
				logError(sb.toString());
			}

			throw new TemplateException(sb.toString());
		}

		// The map starts empty, so a list with no usable DataItems still yields an empty map
		// rather than null. A later item with the same name replaces the earlier entry, and an
		// item with a null name is stored under a null key.
		Map<String, String[]> cloneViewInfo = new HashMap<String, String[]>();

		String[] viewIdTokens;
		DataItem param;
		StringBuffer sb;
		String viewIds;
		String offerType;

		// Work through the additionalParams objects and collect the view IDs
		for (int i = 0; i < ((List) pAdditionalParams).size(); i++) {

			// The list is read by index and never modified here, so size() stays fixed during the
			// loop.
			Object nextParam = ((List) pAdditionalParams).get(i);

			// Confirm that item is a DataItem object
			if (nextParam == null || !(nextParam instanceof DataItem)) {
				StringBuilder typeError = new StringBuilder(
						mResourceBundle
								.getString("contentSource.error.parameterTypeError"));
				typeError.append(nextParam);

				if (isLoggingWarning()) {
					// Skipped entries are only reported when warning logging is on; otherwise they
					// are dropped without a trace.
					logWarning(typeError.toString());
				}

				continue;
			}

			// Convert the additionalParam to a DataItem
			param = (DataItem) nextParam;
			// Ensure that the obj is not null
			if (param == null) {
				continue;
			}
			// The name is read before the value is checked, but it is only used once the value
			// passes.
			offerType = param.getName();

			// Ensure that the value is a string
			if (param.getValue() == null || !(param.getValue() instanceof String)) {
				// Any non-String value, such as a list of IDs, is skipped rather than converted.
				sb = new StringBuffer(
						mResourceBundle
								.getString("contentSource.error.unexpectedValue"));
				sb.append("");

				if (isLoggingWarning()) {
					logWarning(sb.toString());
				}

				continue;
			}

			// Cast the value to a String to get the view IDs
			viewIds = (String) param.getValue();

			// Split up the view IDs
			viewIdTokens = viewIds.split(",");

			// Make sure that each token is stripped of its leading and trailing
			// white spaces
			for (int j = 0; j < viewIdTokens.length; j++) {
				// Empty tokens are kept, except trailing ones, which String.split drops. For
				// example, " a, b ,c" gives [a, b, c], "a,,b" gives [a, "", b], "a,b," gives [a,
				// b], and "" gives one empty token.
				viewIdTokens[j] = viewIdTokens[j].trim();
			}

			// Add the new array under the offer type to the master hash
			cloneViewInfo.put(offerType, viewIdTokens);
		}

		// set the map as the content data and return the result
		contentState.setData(cloneViewInfo);
		if (isLoggingDebug()) {
			StringBuilder sb2 = new StringBuilder(
					"Leaving getContentWithObjectParam(): ");
			sb2.append(" contentState == ").append(contentState);
			logDebug(sb2.toString());
		}

		// return the content state
		return contentState;
	}
}
