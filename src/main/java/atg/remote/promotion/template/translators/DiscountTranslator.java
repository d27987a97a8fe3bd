package atg.remote.promotion.template.translators;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Maps the discount type dropdown and the adjuster text input to the discount-type and adjuster
 * output values and back. The 'free' type is stored as fixedPrice with amount "0".
 */
public class DiscountTranslator extends GenericService implements
		MultiElementTranslator {
	/** Class version string. */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/DiscountTranslator.java#4 $$Change: 1179550 $";

	/** ID attribute for the element that represents discount type. */
	protected String mDiscountTypeInputName = "discountType";

	/** ID attribute for the element that represents discount type. */
	public String getDiscountTypeInputName() {
		return mDiscountTypeInputName;
	}

	/** ID attribute for the element that represents discount type. */
	public void setDiscountTypeInputName(String pDiscountTypeInputName) {
		mDiscountTypeInputName = pDiscountTypeInputName;
	}

	/** ID attribute for the element that represents discount amount. */
	protected String mAdjusterInputName = "adjuster";

	/** ID attribute for the element that represents discount amount. */
	public String getAdjusterInputName() {
		return mAdjusterInputName;
	}

	/** ID attribute for the element that represents discount amount. */
	public void setAdjusterInputName(String pAdjusterInputName) {
		mAdjusterInputName = pAdjusterInputName;
	}

	/** Output name for value to contain discount type. */
	protected String mDiscountTypeOutputName = "discount-type";

	/** Output name for value to contain discount type. */
	public String getDiscountTypeOutputName() {
		return mDiscountTypeOutputName;
	}

	/** Output name for value to contain discount type. */
	public void setDiscountTypeOutputName(String pDiscountTypeOutputName) {
		mDiscountTypeOutputName = pDiscountTypeOutputName;
	}

	/** Output name for value to contain discount amount. */
	protected String mAdjusterOutputName = "adjuster";

	/** Output name for value to contain discount amount. */
	public String getAdjusterOutputName() {
		return mAdjusterOutputName;
	}

	/** Output name for value to contain discount amount. */
	public void setAdjusterOutputName(String pAdjusterOutputName) {
		mAdjusterOutputName = pAdjusterOutputName;
	}

	/**
	 * Name of the resource bundle to load this class' error messages from.
	 */
	protected String mResourceBundleName = null;

	/**
	 * Name of the resource bundle to load this class' error messages from
	 */
	public String getResourceBundleName() {
		return mResourceBundleName;
	}

	/**
	 * Name of the resource bundle to load this class' error messages from
	 */
	public void setResourceBundleName(String pResourceBundleName) {
		mResourceBundleName = pResourceBundleName;
	}

	/**
	 * Flag to control use of 'free' discount type.
	 * 
	 * If this flag is true, a 'fixedPrice' discount with an amount of "0" is
	 * shown as the 'free' discount type. Default value: true
	 */
	protected boolean mUseFreeDiscountType = true;

	/**
	 * Flag to control use of 'free' discount type.
	 * 
	 * If this flag is true, a 'fixedPrice' discount with an amount of "0" is
	 * shown as the 'free' discount type. Default value: true
	 */
	public boolean getUseFreeDiscountType() {
		return mUseFreeDiscountType;
	}

	/**
	 * Flag to control use of 'free' discount type.
	 * 
	 * If this flag is true, a 'fixedPrice' discount with an amount of "0" is
	 * shown as the 'free' discount type. Default value: true
	 */
	public void setUseFreeDiscountType(boolean pUseFreeDiscountType) {
		mUseFreeDiscountType = pUseFreeDiscountType;
	}

	/**
	 * Resource bundle for this service.
	 */
	protected ResourceBundle mResourceBundle = null;

	/**
	 * Get the resources for this service.
	 * 
	 * @return Returns the resource bundle.
	 * @beaninfo description: Get the resources for this service
	 */
	public ResourceBundle getResourceBundle() {
		String resourceBundleName = getResourceBundleName();

		if (resourceBundleName != null) {
			// The bundle is reloaded on every call so messages follow the current request's
			// locale. If no name is configured, whatever was stored before is returned, which is
			// null if a name was never set.
			return LayeredResourceBundle.getBundle(
					resourceBundleName, ServletUtil.getUserLocale());
		}

		return mResourceBundle;
	}

	@Override
	public void doStartService() throws ServiceException {
		super.doStartService();

		String resourceBundleName = getResourceBundleName();

		if (resourceBundleName != null) {
			// Loaded once at start, using whatever user locale applies at that moment.
			mResourceBundle = LayeredResourceBundle.getBundle(
					resourceBundleName, ServletUtil.getUserLocale());
		}
	}

	/**
	 * Reverse-translate the ElementState values into an item property value.
	 * Basically we put text edit value into 'adjuster' and dropdown value into
	 * 'discountType'. Note if you have 'free' discount type then we set the
	 * discountType to 'fixedPrice' and the discount amount to "0".
	 * 
	 * @param pInputNameElementStateMap
	 *            List of ElementStates which have changed. This map is used as
	 *            a place to get ElementState instances, typically for
	 *            elements that are referenced in the template processing
	 *            instructions.
	 * @param pOutputNameValueMap
	 *            Name-value pairs of updates to apply to ElementStates for the
	 *            next page. A name-value pair from a TemplateProcessing
	 *            element is not placed into mInputNameElementStateMap until
	 *            translation is complete and by looking up this map we can
	 *            obtain values from other TemplateProcessing elements that have
	 *            not yet been translated.
	 * @param pItemPropertyInfo
	 *            Information about the item property we are translating for.
	 */
	@Override
	public Map<String, List<Object>> translateInputValues(
			Map<String, ElementState> pInputNameElementStateMap,
			Map<String, String> pOutputNameValueMap, Object pItemPropertyInfo,
			Map<String, String> pAttributes) throws TemplateException {
		if (isLoggingDebug())
			logDebug("translateInputValues()");

		if (pInputNameElementStateMap == null) {
			throw new TemplateException("Null input name element state map.");
		}

		if (pOutputNameValueMap == null) {
			throw new TemplateException("Null output name value map.");
		}

		// set default values for these - if these are all 'N/A' comboBox
		// single select options then we won't have either the drop down menu
		// or the text edit which contains the discount amount.
		String discountType = null;
		String discountAmount = null;

		ElementState discountTypeElementState = pInputNameElementStateMap
				.get(getDiscountTypeInputName());
		ElementState adjusterElementState = pInputNameElementStateMap
				.get(getAdjusterInputName());

		// Either element alone is enough. Only the absence of both is an error.
		if (discountTypeElementState == null && adjusterElementState == null) {
			throw new TemplateException(
					"No discount text input or discount comboBox elements states found.");
		}

		/*
		 * discountType and discountAmount can be null but this will not
		 * necessarily indicate an error. An error occurs if both drop down and
		 * text edit components are not rendered.
		 */

		// try to get discount type first
		if (discountTypeElementState != null) {
			// The element value must be a String, or the cast throws ClassCastException.
			discountType = (String) discountTypeElementState.getValue();
		}

		// An element value takes precedence over the attribute map. The attribute map is looked up
		// by the input name, not the output name.
		if (discountType == null && pAttributes != null) {
			// If value is still not found search in the attributes map
			discountType = pAttributes.get(getDiscountTypeInputName());
		}

		// try to get discount amount
		if (adjusterElementState != null) {
			discountAmount = (String) adjusterElementState.getValue();
		}

		if (discountAmount == null && pAttributes != null) {
			// If value is still not found search in the attributes map
			discountAmount = pAttributes.get(getAdjusterInputName());
		}

		// check for null, then check for cases where a non-number is entered
		// null String check has to be added for numbers that may come from
		// AttributeList eval
		if (discountAmount != null && !discountAmount.equals("")) {
			try {
				Double.parseDouble(discountAmount);
			} catch (NumberFormatException nfe) {
				// The entered text fills {0} of the "invalidNumberError" message.
				String msg = MessageFormat.format(getResourceBundle().getString(
						"invalidNumberError"), discountAmount);

				throw new TemplateException(msg);
			}
		}

		// This runs after validation, so an unparsable amount fails even when 'free' is chosen.
		// Otherwise 'free' replaces any entered amount with "0".
		if (discountType != null && discountType.equals("free")) {
			discountType = "fixedPrice";
			discountAmount = "0";
		}

		// Null values are put as well, so an absent type or amount becomes a null entry under its
		// output name.
		pOutputNameValueMap.put(getAdjusterOutputName(), discountAmount);
		pOutputNameValueMap.put(getDiscountTypeOutputName(), discountType);

		// Results are delivered only through pOutputNameValueMap.
		return null;
	}

	/**
	 * Convert an item property value to ElementState values. We basically put
	 * 'adjuster' into text edit and 'discountType' into dropdown. If you have
	 * 'fixedPrice' discount type and if getUseFreeDiscountType is true then we
	 * set the discountType to 'free' if we also have discount amount of 'zero'.
	 * 
	 * @param pInputNameElementStateMap
	 *            Map that maps values from ids of input tags within a page to
	 *            ElementState objects. Note that elements are not necessarily
	 *            names in templates as TemplateProcessing elements are not
	 *            mapped to ElementState instances until completion of
	 *            translation for the overall page.
	 * @param pOutputNameValueMap
	 *            Map of name-value pairs supplied by TemplateProcessing nodes.
	 * @param pItemPropertyInfo
	 *            Information about the item property to translate for.
	 * @param pAttributes
	 *            Map of ElementState attribute names to values for all the
	 *            ElementState instances in pInputNameElementStateMap.
	 */
	@Override
	public Map<String, List<Object>> reverseTranslateOutputValues(
			Map<String, ElementState> pInputNameElementStateMap,
			Map<String, String> pOutputNameValueMap, Object pItemPropertyInfo,
			Map<String, String> pAttributes) throws TemplateException {
		if (isLoggingDebug())
			logDebug("reverseTranslateOutputValues()");

		// There is nothing stored to show yet.
		if (pOutputNameValueMap == null || pOutputNameValueMap.size() < 1) {
			return null;
		}

		if (pInputNameElementStateMap == null) {
			if (isLoggingError())
				logError(getResourceBundle().getString(
						"template.error.nullInputMap"));

			return null;
		}

		String discountType = null;
		String discountAmount = null;

		ElementState discountTypeElementState = pInputNameElementStateMap
				.get(getDiscountTypeInputName());
		ElementState adjusterElementState = pInputNameElementStateMap
				.get(getAdjusterInputName());

		discountType = pOutputNameValueMap.get(getDiscountTypeOutputName());
		discountAmount = pOutputNameValueMap.get(getAdjusterOutputName());

		if (getUseFreeDiscountType() && null != discountType) {
			// Only the exact text "0" maps back to 'free', so "0.0" or "0.00" stays fixedPrice.
			// This makes free -> fixedPrice/"0" -> free round-trip.
			if (discountType.equals("fixedPrice") && "0".equals(discountAmount)) {
				discountType = "free";

				if (isLoggingDebug())
					logDebug("discount amount of '0' so setting discount type to"
							+ "free");
			}
		}

		// now set up the discount type and discount amount elements;
		// either element may be absent from the page
		if (discountTypeElementState != null) {
			// The value may be null when the output map has no entry for it. Each element is set
			// only if it exists on the page.
			discountTypeElementState.setValue(discountType);
		}
		if (adjusterElementState != null) {
			adjusterElementState.setValue(discountAmount);
		}

		return null;
	}
}
