package atg.remote.promotion.template.translators;

import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.util.List;
import java.util.Map;

/**
 * This translator class is for use with Double or float values that need to be
 * locale converted.
 *
 */
public class FormattedDoubleTranslator extends BaseTranslator implements
		ElementTranslator {
	/** Class version string. */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/FormattedDoubleTranslator.java#4 $$Change: 1179550 $";

	/**
	 * Convert a value, presumably from an item property, into ElementState
	 * values.
	 * 
	 * <p>
	 * Alternatively, an item-translator could be used for translating between
	 * item property values and arbitrary ElementState values.
	 * 
	 * @param pDirectiveName
	 *            The name of the directive to set the value of
	 * @param pDirectiveValue
	 *            The value of the property to set to the target element state
	 *            if applicable.
	 * @param pElementStates
	 *            A list of ElementState objects for the page.
	 * @param pItemPropertyInfo
	 *            RepositoryItemDescriptor or List of RepositoryPropertyDecriptor
	 *            for items of the appropriate item-descriptor.
	 * @param pErrorMap
	 *            A map to contain any error messages by ElementState ID.
	 * @return The display value to set to the directive element for the current
	 *         page.
	 */
	@Override
	public Object reverseTranslatePlaceholderValue(String pDirectiveName,
			String pDirectiveValue, List<ElementState> pElementStates,
			Object pItemPropertyInfo, Map<String, List<Object>> pErrorMap)
			throws TemplateException {

		// convert back to a locale based value using java internationalization
		// for display purposes. Technically we should never get null or empty
		// at this point however so this conditional is just a safety.
		if (pDirectiveValue != null && !pDirectiveValue.isEmpty()) {
			// The stored locale-independent value is converted for display using the configured
			// default pattern and flag.
			pDirectiveValue = localizeStringNumber(pDirectiveValue);
		}

		return pDirectiveValue;
	}

	/**
	 * Reverse-translate the ElementState's value into an item property value.
	 * 
	 * @param pDirectiveName
	 *            The name to be associated with the output of the translation.
	 * @param pDirectiveValue
	 *            The raw value to be translated.
	 * @param pDirectiveType
	 *            The directive type (usually "string"?)
	 * @param pElementStates
	 *            The ElementStates to be translated. This will contain both the
	 *            directive element state as well as any element states
	 *            specified in placeholders of the ElementFactory.
	 * @param pItemPropertyInfo
	 *            RepositoryItemDescriptor or List of RepositoryPropertyDecriptor
	 *            for items of the appropriate item-descriptor.
	 * @param pErrorMap
	 *            A map to contain any error messages by ElementState ID.
	 * @return The value of this property to set in the item property. This is
	 *         the first value as returned by the entry in the list stored in
	 *         the item-translation map, mapped to this entry by the value of
	 *         the associated target attribute when this was included in
	 *         pElementStateMap.
	 */
	@Override
	public String translateElementValue(String pDirectiveName,
			Object pDirectiveValue, String pDirectiveType,
			List<ElementState> pElementStates, Object pItemPropertyInfo,
			Map<String, List<Object>> pErrorMap) throws TemplateException {
		// custom parse should translate to locale independent value
		if (pDirectiveValue != null && !"".equals(pDirectiveValue)) {

			// The value must be a String, or the cast throws ClassCastException. Spaces are
			// removed and the text is parsed with the user's locale symbols. For example,
			// "1.234,5" under German symbols gives 1234.5 and stores "1234.5", while "12" parses
			// to a Long and stores "12", not "12.0".
			Number number = parseNumber((String) pDirectiveValue);

			if (number != null) {
				return number.toString();
			} else {
				// Text without a leading number yields "", the same result as empty input.
				return "";
			}
		}

		// Null or empty input always stores "".
		return "";
	}
}
