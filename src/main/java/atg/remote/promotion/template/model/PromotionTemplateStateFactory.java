package atg.remote.promotion.template.model;

import atg.commerce.pricing.PricingModelProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static factory for creating objects that represent data that will be marshaled
 * back and forth from the client and server.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PromotionTemplateStateFactory {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/PromotionTemplateStateFactory.java#3 $$Change: 1174377 $";
	/**
	 * Creates a TemplateListState object that represents a TemplateListState to
	 * be marshaled back to the client.
	 * 
	 * @param pTemplateListPropertyMap
	 *            Map that contains the template list.
	 * @param pResourceBundleStateList
	 *            List of ResourceBundleState objects.
	 */
	public static TemplateListState createTemplateListState(
			Map<String, Map> pTemplateListPropertyMap,
			List<ResourceBundleState> pResourceBundleStateList) {
		TemplateListState templateListState = new TemplateListState();
		templateListState.setTemplateListInfo(pTemplateListPropertyMap);
		// A List that is not an ArrayList, such as one from Arrays.asList, fails this cast with a
		// ClassCastException. A null list passes and is stored as null.
		ArrayList resourceBundleStateList = (ArrayList) pResourceBundleStateList;
		templateListState.setTemplateResourceList(resourceBundleStateList);
		return templateListState;
	}

	/**
	 * Creates a TemplateState object that represents a promotion template to be
	 * marshaled back to the client.
	 * 
	 * @param pUIDescription
	 *            XML the describes the promotion template in detail.
	 */
	public static TemplateState createTemplateState(String pUIDescription) {
		TemplateState templateState = new TemplateState();
		templateState.setTemplateUIDescription(pUIDescription);
		return templateState;
	}

	/**
	 * Creates a PropertyState object that represents the promotion properties
	 * and state of the promotion template. This object is marshaled back to the
	 * client.
	 * 
	 * @param pPromotionProperties
	 *            A Map that describes the type and that has the properties of
	 *            the promotion.
	 * @param pTemplateID
	 *            The identifier that is used to represent the promotion
	 *            template.
	 * @param pTranslatedPlaceholderValues
	 *            The state of the promotion template that is represented in a
	 *            map of placeholder name/value pairs that was created by
	 *            translating the state of the client's template's elements.
	 * @param pPricingModelProperties
	 *            InfoStore that is used to find the names of the promotion
	 *            properties.
	 */
	public static PropertyState createPropertiesState(
			Map pPromotionProperties, String pTemplateID,
			Map pTranslatedPlaceholderValues,
			PricingModelProperties pPricingModelProperties) {
		PropertyState propertiesState = new PropertyState();
		// The caller's map is changed in place. A null map or null pricing properties throws a
		// NullPointerException.
		pPromotionProperties.put(pPricingModelProperties.getTemplate(),
				pTemplateID);

		if (null != pTranslatedPlaceholderValues) {
			// clean up null or empty placeholder data
			List<String> removePlaceholders = null;
			String key;
			String placeholderValue;
			// Keys are collected first and removed after the loop, because removing through the
			// map during keySet iteration throws ConcurrentModificationException.
			Iterator placeholders = pTranslatedPlaceholderValues.keySet()
					.iterator();
			if (null != placeholders) {
				while (placeholders.hasNext()) {
					key = (String) placeholders.next();
					// Each value is cast to String, so a non-String placeholder value throws a
					// ClassCastException.
					placeholderValue = (String) pTranslatedPlaceholderValues
							.get(key);
					// Null, empty and whitespace-only values are dropped. For example, a value of
					// "  " is removed while " x " is kept as is.
					if (placeholderValue == null
							|| placeholderValue.trim().equals("")) {
						if (null == removePlaceholders) {
							removePlaceholders = new ArrayList<String>();
						}
						removePlaceholders.add(key);
					}
				}
			}
			if (null != removePlaceholders) {
				for (String placeholderToRemove : removePlaceholders) {
					pTranslatedPlaceholderValues.remove(placeholderToRemove);
				}
			}
		}

		// The same pruned map is stored, or null if none was given, so the caller's map and the
		// promotion properties share one instance.
		pPromotionProperties.put(pPricingModelProperties.getTemplateValues(),
				pTranslatedPlaceholderValues);

		// Store the PMDL version of the embedded promotion rule
		pPromotionProperties.put(Constants.PMDL_VERSION_PROPERTY_NAME,
				Constants.PMDL_VERSION_NUMBER);

		// Before being stored, the version constant is autoboxed to an Integer under the
		// pmdlVersion key, replacing any earlier value.
		propertiesState.setProperties(pPromotionProperties);
		return propertiesState;
	}
}
