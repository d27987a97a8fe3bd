package atg.remote.promotion.template.validators;

import atg.core.i18n.LocaleTools;
import atg.remote.promotion.expreditor.psc.PSCExpressionTranslator;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the backing validator for the groupProductSetCriteria element on the easy self-service promotions page. It first makes sure the quantity is a valid number,
 * and then makes sure the product set criteria has been defined.
 * 
 * 
 */
public class GroupPSCValidator
        extends BaseValidator {
    // --------------------------------------------------
    /**
     * class version string
     */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/GroupPSCValidator.java#4 $$Change: 1179550 $";

    protected static String ERROR_MESSAGE_KEY = "invalidNumberError";
    /**
     * The leading space is needed because this text is appended to the rejected input: "abc"
     * becomes "abc is not a valid number."
     */
    protected static String DEFAULT_ERROR_MESSAGE = " is not a valid number.";

    // -----------------------------------------------------------------------------
    /**
     * property: ContextIdsMapId This is the map key used to save the list of expression context ids (result of the query) in the OpendElementState data for PSC elements.
     **/
    protected String mContextIdsMapId = "contextIds";

    public String getContextIdsMapId() {
        return mContextIdsMapId;
    }

    public void setContextIdsMapId(String pContextIdsMapId) {
        mContextIdsMapId = pContextIdsMapId;
    }

    /**
     * QuantityKey is the key in the value map where the product set criteria quantity is stored.
     */
    protected String mQuantityKey = "quantity";

    public String getQuantityKey() {
        return mQuantityKey;
    }

    public void setQuantityKey(String pQuantityKey) {
        mQuantityKey = pQuantityKey;
    }

    /**
     * Resolved through the current request for each context id. If it resolves to null, that
     * context id is skipped and never counts as an error.
     */
    protected String mPSCExpressionTranslatorPath;

    public String getPSCExpressionTranslatorPath() {
        return mPSCExpressionTranslatorPath;
    }

    public void setPSCExpressionTranslatorPath(String pPSCExpressionTranslatorPath) {
        mPSCExpressionTranslatorPath = pPSCExpressionTranslatorPath;
    }

    protected Map<String, String> mPropertyPrefixRepositoryPathMap;

    public Map<String, String> getPropertyPrefixRepositoryPathMap() {
        return mPropertyPrefixRepositoryPathMap;
    }

    public void setPropertyPrefixRepositoryPathMap(Map<String, String> pPropertyPrefixRepositoryPathMap) {
        mPropertyPrefixRepositoryPathMap = pPropertyPrefixRepositoryPathMap;
    }

    protected static String NO_ASSETS_SELECTED = "templateModel.requiredProperty";

    // ----------------------------------------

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
     *            -- the raw value of the element
     * @param pElementStateList
     *            -- the list of ElementState objects that contains the info from the rest of the fields on the page
     * @param pItemPropertyInfo
     *            -- the staticSubtypeProperty string specifying the dropdown item object and property for a particular dropdown field on the page (that contains the TextField
     *            specified by pElementID)
     */
    @Override
    public Boolean validate(String pElementID, Map pErrorMap, String pElementType, Object pRawValue, ArrayList<ElementState> pElementStateList, Object pItemPropertyInfo)
            throws TemplateException {
        //
        // Make sure the product set criteria was defined
        List pscElements = null;
        // contextIds and quantity live outside the row loop. quantity is reset for each row, so a
        // row without a quantity entry is checked against 0.0,
        // which counts as an error.
        List<String> contextIds = null;
        String quantityString = "";
        Double quantity = 0.0;

        // Get the product set criterias from the element state list.
        // ATG PRO IDs can be nested so make
        // sure that we end up getting elementStates with the correct id.
        if (pElementType.equals("groupProductSetCriteria")) {
            // Only the first groupProductSetCriteria state with a non-null value is examined,
            // because the method returns from inside that branch.
            for (ElementState elementState : pElementStateList) {
                if (elementState.getElementType().equals("groupProductSetCriteria")) {
                    ElementState groupPSCElementState = elementState;
                    if (groupPSCElementState != null) {
                        // The value is expected to be a list of maps, one per row of inputs, each
                        // holding a quantity and a context id list.
                        pscElements = (List) groupPSCElementState.getValue();
                    }
                    if (pscElements != null) {
                        // there can be multiple product set criteria, one for each line of
                        // text inputs
                        int errorCount = 0;
                        Iterator<HashMap> it = pscElements.iterator();
                        while (it.hasNext()) {
                            HashMap elementStateValue = it.next();
                            quantity = 0.0;
                            contextIds = (List<String>) (elementStateValue.get(getContextIdsMapId()));
                            // check the quantity, generate an error if it is null or not a number, or is <= 0.

                            if (elementStateValue.get(getQuantityKey()) != null) {
                                quantityString = (String) elementStateValue.get(getQuantityKey());
                                try {
                                    // A blank quantity is translated to "", which
                                    // Double.parseDouble rejects, so it is reported here rather
                                    // than treated as zero.
                                    quantity = Double.parseDouble(translateElementValue(quantityString));
                                } catch (NumberFormatException nfe) {
                                    // we already know the quantityString isn't null, so just generate the appropriate error string and return false
                                    String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {quantityString});
                                    if (errorString.equals(ERROR_MESSAGE_KEY)) {
                                        errorString = quantityString + DEFAULT_ERROR_MESSAGE;
                                    }
                                    updateErrorMap(pErrorMap, pElementID, errorString);

                                    // An unparseable quantity writes this message into
                                    // pErrorMap. The failures counted below return false with a
                                    // required-property message.
                                    return false;
                                }

                            }

                            // see if the psc-property has been selected
                            Expression currentExpression = null;

                            if (contextIds != null) {
                                for (String contextId : contextIds) {
                                    try {
                                        DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();

                                        // A missing translator skips this context id without
                                        // counting an error.
                                        if (request.resolveName(getPSCExpressionTranslatorPath()) == null)
                                            continue;

                                        PSCExpressionTranslator pscExpressionTranslator = (PSCExpressionTranslator) (request.resolveName(getPSCExpressionTranslatorPath()));
                                        // get the rootExpression and check that the psc-property has been selected
                                        currentExpression = pscExpressionTranslator.getExpressionModelProvider().getModel(contextId).getRootExpression();

                                        ChoiceExpression expression = (ChoiceExpression) currentExpression.getElement("psc-property");
                                        int choiceIndex = expression.getChoiceIndex();
                                        // Choice index 0 means nothing was chosen in the
                                        // psc-property dropdown.
                                        if (choiceIndex == 0) {
                                            errorCount++;
                                        }

                                    } catch (Exception e) {
                                        // Any exception while looking up the expression, such as a
                                        // failed cast or a missing element, is logged. The context
                                        // id is then skipped and adds no error.
                                        if (isLoggingError()) {
                                            logError(e);
                                        }
                                    }

                                }
                            }
                            // if we get here and quantity is not positive, we have an error
                            if (quantity <= 0.0) {
                                // Zero and negative quantities both count, once per row.
                                errorCount++;
                            }
                        }

                        // quantity or select assets values missing
                        if (errorCount > 0) {
                            // The count covers every row, so one bad row fails the whole element.
                            updateErrorMap(pErrorMap, pElementID, getStringResource(NO_ASSETS_SELECTED, new Object[0]));
                            return false;
                        }
                        return true;

                    } // (if (pscElements != null ...
                }
            }
        }
        return true;
    }

    /**
     * translate localized element value into parsable double value
     * 
     * @return translated string
     */

    public String translateElementValue(Object rawValue)
            throws TemplateException {
        // Whitespace-only input is also caught by the trim check below, so both paths return "".
        if (rawValue == null || rawValue == "")
            // nothing to translate
            return "";

        String s = rawValue.toString();
        if (s.trim().length() == 0)
            return "";

        // Converts a locale-formatted number into a form Double.parseDouble can read.
        return LocaleTools.getInstance().parseLocalizedString(s);
    }

}
