package atg.remote.promotion.template.validators;

import atg.core.i18n.LocaleTools;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the value as a localized number, then matches the pattern against that Number's toString
 * text, not the typed text. The pattern must accept that form; if the parsed value is a Double,
 * 1.5 prints as "1.5" and 10000000 as "1.0E7".
 */
public class RegexLocaleValidator extends RegexValidator {
    //-----------------------------------
    /** Class version */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/RegexLocaleValidator.java#4 $$Change: 1179550 $";

    //-----------------------------------
    /**
     * Error message key, representing presence of error in case of Regex Validation,
     * to append to the value
     */
    protected static String REG_EX_VALIDATOR_GENERAL_ERROR = "regexLocaleValidatorGeneralError";

    /**
     * With the default false, a zero value fails even when the pattern matches it.
     */
    private boolean mAllowZero = false;



    /**
     * @return allow zero value.
     */
    public boolean getAllowZero() {
        return mAllowZero;
    }

    /**
     * @param pAllowZero - if set, zero value will be regarded as valid number.
     */
    public void setAllowZero(boolean pAllowZero) {
        this.mAllowZero = pAllowZero;
    }

    //-------------------------------------------------------------------------
    // Methods

    //---------------------------------
    // Public Methods

    /**
     * This method takes the raw value and validates it against the regular expression pattern
     *
     * @param pElementID ID of the element that corresponds to a data element that needs to be validated
     * @param pErrorMap Errors that occur during validation should be added to this map as <elementID, ErrorMessage> pairs
     * @param pElementType Type of the element
     * @param pRawValue Data that needs validation
     * @param pElementStateList A list that contains element state information for elements managed by the template
     * @param pItemPropertyInfo Information about the property mapped to the element
     * @return TRUE if validation succeeded; FALSE otherwise
     * @throws TemplatException Exception thrown if any processing errors occur
     */
    @Override
    public Boolean validate(String pElementID,
                            Map pErrorMap,
                            String pElementType,
                            Object pRawValue,
                            ArrayList<ElementState> pElementStateList,
                            Object pItemPropertyInfo) throws TemplateException {
        if (isLoggingDebug()) {
            logDebug("RegexValidator.validate called.");
        }

        // A null value is accepted before the list is searched, so an unknown ID with a null value
        // returns true and never throws.
        if (pRawValue == null) {
            return true;
        }

        boolean elementFoundAndValidated = false;


        if ((pElementStateList != null)&&(pElementStateList.size() > 0)){
            for (int i=0; i<pElementStateList.size(); i++) {

                ElementState tempElementState = pElementStateList.get(i);

                if (pElementID.equals(tempElementState.getElementID())){
                    elementFoundAndValidated = true;
                    // check it's enable value
                    // if it is not null and is false, then do not perform Regex Validation and
                    // return true
                    Boolean enabled = tempElementState.getEnabled();
                    // The disabled check comes before the type check, so a non-String value for a
                    // disabled element is accepted.
                    if ((enabled != null)&&(enabled==false)){
                        return true;
                    }

                    // if value inputted is not a String, report an error
                    if (!(pRawValue instanceof String)) {
                        if (isLoggingError()) {
                            logError("Regex Validation failed for elementID:" + pElementID
                                    + " because it can only be carried out on "
                                    + "input values that are of type String.");
                        }

                        // The unqualified constant resolves to this class's key, not the key
                        // hidden in RegexValidator.
                        updateErrorMap(pErrorMap, pElementID, getStringResource(REG_EX_VALIDATOR_GENERAL_ERROR));

                        return false;
                    }

                    String tempString = (String) pRawValue;

                    // if blank, do not assess further
                    if (tempString.isEmpty()) {
                        // An empty string is accepted and also skips the zero check. A blank
                        // string such as " " is not empty and goes on to parsing.
                        return true;
                    }

                    /**
                     * translate number (prevent localization confusion)
                     */
                    Number translatedNumber = translateElementValue(tempString);
                    if (translatedNumber == null) {
                        // An unparseable value always gets the general key here, never the
                        // configurable error key.
                        updateErrorMap(pErrorMap, pElementID, getStringResource(REG_EX_VALIDATOR_GENERAL_ERROR));
                        return false;
                    }
                    // From here on, matching and the debug log use the translated text.
                    tempString = translatedNumber.toString();

                    boolean matches = true;
                    try {
                        Pattern pattern = getCompiledPattern();
                        // if the pattern was not provided then treat as if anything goes
                        if (pattern != null) {
                            Matcher matcher = pattern.matcher(tempString);
                            matches = matcher.matches();
                        }
                    } catch (Exception e) {
                        if (isLoggingDebug()) {
                            logDebug("Failed matching pattern", e);
                        }

                        matches = false;
                    }

                    // This applies after the pattern, whatever the pattern says. -0.0 equals 0 and
                    // is also rejected.
                    if ((!mAllowZero)&&(translatedNumber.doubleValue() == 0)) {
                        matches = false;
                    }
                    if (!matches) {
                        // The error key defaults to RegexValidator's own general-error key.
                        // Pattern and zero failures therefore report a different key than type and
                        // parse failures unless it is configured.
                        String errorString = getStringResource(getErrorMessageKey());

                        updateErrorMap(pErrorMap, pElementID, errorString);

                        if (isLoggingDebug()) {
                            logDebug("Validation failed for " + "elementID:" + pElementID + " on value:" + tempString + " " + errorString);
                        }

                        return false;
                    }

                }

                // Only the first entry with this ID is used; later duplicates are ignored.
                if (elementFoundAndValidated){
                    // only the first matching element is validated
                    break;
                }
            }
        }

        if (!elementFoundAndValidated){
            // throw an exception here because an ElementID was passed in that is not
            // in the list of elements that this template manages.
            logError(MessageFormat.format(getStringResource("elementIDNotFound"), pElementID));
            throw new TemplateException(MessageFormat.format(getStringResource("elementIDNotFound"), pElementID));
        }

        return true;
    }


    /**
     * Parses a localized number string; returns null if empty or not parseable.
     */
    public Number translateElementValue(String rawValue) {

        // Returns null for null or empty input; callers treat null as a failed parse.
        if ( rawValue == null || Objects.equals(rawValue, "")) {
            return null;
        }

        String s = LocaleTools.getInstance().parseLocalizedString(rawValue);
        Number number = null;

        try {
            number = LocaleTools.getInstance().getUserLocaleHelper().parseNumber(s);

        } catch (ParseException pe) {}

        return number;
    }

}
