package atg.remote.promotion.template.validators;

import atg.core.i18n.LocaleTools;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Validates that a string representation of a locale-specific numeric value in ATG Pro
 * is a valid number. This class also has support
 * for a range check (upper and lower bounds).
 */
public class LocaleNumberValidator
        extends BaseValidator {
    // --------------------------------------------------
    /**
     * class version string
     */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/LocaleNumberValidator.java#3 $$Change: 1174377 $";

    protected static String ERROR_MESSAGE_KEY = "invalidNumberError";
    protected static String DEFAULT_ERROR_MESSAGE = " is not a valid number.";

    // -----------------------------------------------------------------------------

    /**
     * property: mLowerBound<br> This is the value of the lower bound
     */
    protected Double mLowerBound = null;

    /**
     * Returns the value of the lower bound
     * 
     * @beaninfo description: This is the value of the lower bound
     */

    public Double getLowerBound() {
        return mLowerBound;
    }

    /**
     * Sets the value of the lower bound and does no validation
     * 
     * @param pLowerBound
     *            - the value of the lower bound
     */

    public void setLowerBound(Double pLowerBound) {
        // Null means no lower limit. A lower bound above the upper bound leaves no value that can
        // pass.
        mLowerBound = pLowerBound;
    }

    // /////////////////////////////////////////////////////////

    /**
     * property: mUpperBound<br> This is the value of the upper bound
     */
    protected Double mUpperBound = null;

    /**
     * Returns the value of the upper bound
     * 
     * @beaninfo description: This is the value of the upper bound
     */

    public Double getUpperBound() {
        return mUpperBound;
    }

    /**
     * Sets the value of the upper bound and does no validation
     * 
     * @param pUpperBound
     *            - the value of the upper bound
     */

    public void setUpperBound(Double pUpperBound) {
        // Null means no upper limit. With both bounds null, any parseable number passes.
        mUpperBound = pUpperBound;
    }

    // /////////////////////////////////////////////////////////
    /**
     * property: mIncludeBoundInRange<br> This boolean value indicates whether the value of lower or upper bound is included in the valid range. For example let's say lower
     * bound is 10 and upper bound is 20 then value 10 is included in the valid range if this value is set to true, otherwise its not included in the valid range.
     */
    protected Boolean mIncludeBoundInRange = false;

    /**
     * Returns the IncludeBoundInRange setting
     * 
     * @beaninfo description: This boolean value indicates whether the value of lower or upper bound is included in the valid range. For example let's say lower bound is 10 and
     *           upper bound is 20 then value 10 is included in the valid range if this value is set to true, otherwise its not included in the valid range.
     */
    public Boolean isIncludeBoundInRange() {
        // This is unboxed in the range checks. It must not be null once a bound is set, or the
        // check throws NullPointerException.
        return mIncludeBoundInRange;
    }

    /**
     * set the IncludeBoundInRange setting (boolean)
     * 
     * @param pIncludeBoundInRange
     *            - the boolean value
     * 
     */
    public void setIncludeBoundInRange(Boolean pIncludeBoundInRange) {
        mIncludeBoundInRange = pIncludeBoundInRange;
    }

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
                        LocaleTools localeTools = LocaleTools.getInstance();
                        // The raw value goes to parseLocalizedString with no blank check first.
                        // Whatever comes back must be readable by Double.parseDouble, or the catch
                        // below reports it.
                        Double parsedValue = Double.parseDouble(localeTools.parseLocalizedString(tempString));

                        // Example with bounds 10 and 20: with includeBoundInRange false, 10 and 20
                        // fail and 10.5 passes; with it true, 10 and 20 pass and 20.1 fails.
                        if (getLowerBound() != null && getUpperBound() != null) {
                            // do both
                            if (isIncludeBoundInRange() ? (parsedValue.doubleValue() < getLowerBound().doubleValue() || parsedValue.doubleValue() > getUpperBound().doubleValue())
                                    : (parsedValue.doubleValue() <= getLowerBound().doubleValue() || parsedValue.doubleValue() >= getUpperBound().doubleValue())) {
                                // Out-of-range values get the same "is not a valid number" message
                                // as unparseable ones.
                                String errorString = createErrorString(tempString);
                                updateErrorMap(pErrorMap, pElementID, errorString);

                                return false;
                            }

                        } else if (getLowerBound() == null && getUpperBound() != null) {
                            // do upper only
                            if (isIncludeBoundInRange() ? parsedValue.doubleValue() > getUpperBound().doubleValue() : parsedValue.doubleValue() >= getUpperBound().doubleValue()) {
                                String errorString = createErrorString(tempString);
                                updateErrorMap(pErrorMap, pElementID, errorString);

                                return false;
                            }
                        } else if (getLowerBound() != null && getUpperBound() == null) {
                            // do lower only
                            if (isIncludeBoundInRange() ? parsedValue.doubleValue() < getLowerBound().doubleValue() : parsedValue.doubleValue() <= getLowerBound().doubleValue()) {
                                String errorString = createErrorString(tempString);
                                updateErrorMap(pErrorMap, pElementID, errorString);

                                return false;
                            }
                        }

                    } catch (NumberFormatException nfe) {
                        String errorString = createErrorString(tempString);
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
     * When no resource exists for the key, this falls back to the input followed by the default
     * text, e.g. "abc is not a valid number."
     */
    private String createErrorString(String pString) {
        String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {pString});
        // A result equal to the key is taken to mean the lookup found no resource.
        if (errorString.equals(ERROR_MESSAGE_KEY)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(pString);
            buffer.append(DEFAULT_ERROR_MESSAGE);
            return buffer.toString();
        }
        return errorString;
    }

}
