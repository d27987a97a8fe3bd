package atg.remote.promotion.template.translators;

import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.util.List;
import java.util.Map;

/**
 * The translators perform bi-directional translations between RQL values and
 * form input values, and back. When a source form is submitted, the target and
 * other elements named in the directives are converted first and then sent to
 * the data layer. When a page is rendered, the directives are converted back
 * into a form that is appropriate for the HTML template.
 * <p>
 * A single translator may perform reverse translation for multiple elements. On
 * the page these elements should render the property values to be displayed,
 * and on submit, they should validate and write their values back to the
 * directive elements. These directive elements in turn are translated to item
 * property values.
 * 
 */
public interface ElementTranslator {
	/** Class version string. */
	String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/ElementTranslator.java#3 $$Change: 1174377 $";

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
	String translateElementValue(String pDirectiveName, Object pDirectiveValue,
			String pDirectiveType, List<ElementState> pElementStates,
			Object pItemPropertyInfo, Map<String, List<Object>> pErrorMap)
			throws TemplateException;

	/**
	 * Convert a value, presumably from an item property, into ElementState
	 * values.
	 * 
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
	Object reverseTranslatePlaceholderValue(String pDirectiveName,
			String pDirectiveValue, List<ElementState> pElementStates,
			Object pItemPropertyInfo, Map<String, List<Object>> pErrorMap)
			throws TemplateException;

}
