package atg.remote.promotion.template.validators;

import atg.core.i18n.LocaleTools;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * Verifies value is valid format and greater than zero to allow for greater limit options like "per order" and "per profile" to succeed, where the limit number is disabled
 */
public class LimitValidator
        extends BaseValidator {
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/LimitValidator.java#4 $$Change: 1179550 $";

    protected static String ERROR_MESSAGE_KEY = "invalidNumberError";
    /**
     * The leading space is needed because this text is appended to the rejected input: "abc"
     * becomes "abc is not a valid number."
     */
    protected static String DEFAULT_ERROR_MESSAGE = " is not a valid number.";

    /**
     * Validates the element when its blur event gets triggered
     * 
     * @param pElementID
     *            - ATG PRO id of the element
     * @param pErrorMap
     *            - this map contains a list of current validation errors for the elements. It is a Map with a key of the element id and a value that is a String array
     *            containing the error messages. If PRO finds any key/value pairs from this map on the UI then it renders the error messages in the UI.
     * @param pElementType
     *            -- the type of the element
     * @param pRawValue
     *            -- the number in the TextField
     * @param pElementStateList
     *            -- the list of ElementState objects that contains the info from the rest of the fields on the page
     * @param pItemPropertyInfo
     *            -- the staticSubtypeProperty string specifying the dropdown item object and property for a particular dropdown field on the page (that contains the TextField
     *            specified by pElementID)
     */
    @Override
    public Boolean validate(String pElementID, Map pErrorMap, String pElementType, Object pRawValue, ArrayList<ElementState> pElementStateList, Object pItemPropertyInfo)
            throws TemplateException {
        // The value checked is always this raw value. The matching element state only shows that
        // the element exists and whether it is enabled.
        String tempString = (String) pRawValue;
        boolean elementFoundAndValidated = false;
        // ATG PRO IDs can be nested so make
        // sure that we end up getting an elementState with the correct id.
        if (pElementStateList != null && pElementStateList.size() > 0) {
            for (int i = 0; i < pElementStateList.size(); i++) {
                ElementState tempElementState = (ElementState) pElementStateList.get(i);
                if (pElementID.equals(tempElementState.getElementID())) {
                    // if this element is disabled there is nothing to check
                    Boolean enabled = tempElementState.getEnabled();
                    // A null enabled flag counts as enabled. Only the first state with this id
                    // decides, because of the break.
                    if (enabled != null && enabled.booleanValue() == false) {
                        return true;
                    } else {
                        break;
                    }
                }
            }
        }
        // ATG PRO IDs can be nested so make
        // sure that we end up getting an elementState with the correct id.
        if (pElementStateList != null && pElementStateList.size() > 0) {
            for (int i = 0; i < pElementStateList.size(); i++) {
                ElementState tempElementState = (ElementState) pElementStateList.get(i);
                if (pElementID.equals(tempElementState.getElementID())) {
                    // Every state with this id repeats the check on the same raw value.
                    elementFoundAndValidated = true;

                    // See if we get an exception; if so, this isn't a valid value
                    try {

                        // the value must be > 0.0
                        if (Double.parseDouble(translateElementValue(tempString)) <= 0.0) {
                            // Zero and negative values fail with the same message as unparseable
                            // ones, e.g. "0 is not a valid number."
                            String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {tempString});
                            if (errorString.equals(ERROR_MESSAGE_KEY))
                                errorString = tempString + DEFAULT_ERROR_MESSAGE;

                            updateErrorMap(pErrorMap, pElementID, errorString);

                            return false;
                        }
                    } catch (NumberFormatException nfe) {
                        // A blank value ends up here, since translateElementValue turns it into ""
                        // and parseDouble rejects that.
                        String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {tempString});
                        if (errorString.equals(ERROR_MESSAGE_KEY))
                            errorString = tempString + DEFAULT_ERROR_MESSAGE;

                        updateErrorMap(pErrorMap, pElementID, errorString);

                        return false;
                    }
                }
            }
        }
        // if you haven't found any elements then there is a problem
        if (elementFoundAndValidated == false) {
            // Reached when the list is null or empty, or holds no state with this id. The error is
            // both logged and thrown.
            logError(MessageFormat.format(this.getStringResource("elementIDNotFound"), new Object[] {pElementID}));
            throw new TemplateException(MessageFormat.format(this.getStringResource("elementIDNotFound"), new Object[] {pElementID}));
        }

        // if we get here, then the element validated correctly
        return true;
    }

    /**
     * translate localized element value into parsable double value
     * 
     * @return translated string
     */

    public String translateElementValue(Object rawValue)
            throws TemplateException {
        // Blank or whitespace-only input returns "", which Double.parseDouble in the caller
        // rejects.
        if (rawValue == null || rawValue == "")
            // nothing to translate
            return "";

        String s = rawValue.toString();
        if (s.trim().length() == 0)
            return "";

        return LocaleTools.getInstance().parseLocalizedString(s);
    }
}
