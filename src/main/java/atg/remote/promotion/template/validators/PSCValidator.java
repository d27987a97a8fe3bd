package atg.remote.promotion.template.validators;

import atg.remote.promotion.expreditor.psc.PSCExpressionTranslator;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the backing validator for the includesProductSetCriteria or excludesProductSetCriteria elements on the easy self-service promotions page. It just makes sure the
 * product set criteria has been defined.
 * 
 * @version $Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/PSCValidator.java#3 $
 * 
 *          $Change: 1174377 $
 */
public class PSCValidator
        extends BaseValidator {
    // --------------------------------------------------
    /**
     * class version string
     */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/PSCValidator.java#3 $$Change: 1174377 $";

    // -----------------------------------------------------------------------------
    /**
     * property: ContextIdsMapId This is the map key used to save the list of expression context ids (result of the query) in the OpendElementState data for PSCA elements.
     **/
    protected String mContextIdsMapId = "contextIds";

    public String getContextIdsMapId() {
        return mContextIdsMapId;
    }

    public void setContextIdsMapId(String pContextIdsMapId) {
        mContextIdsMapId = pContextIdsMapId;
    }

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
        Map<String, Object> pscInfoMap = null;
        List<String> contextIds = null;

        // Get the product set criterias from the element state list.
        // ATG PRO IDs can be nested so make
        // sure that we end up getting elementStates with the correct id.
        if (pElementType.equals("includesProductSetCriteria") || pElementType.equals("excludesProductSetCriteria")) {
            // A state of either type qualifies, whichever of the two names pElementType holds. The
            // first includes or excludes state that has a context id list decides the result.
            for (ElementState elementState : pElementStateList) {
                if (elementState.getElementType().equals("includesProductSetCriteria") || elementState.getElementType().equals("excludesProductSetCriteria")) {
                    ElementState pscElementState = elementState;
                    if (pscElementState != null) {
                        // The value is expected to be a map holding the context id list under
                        // contextIdsMapId. A state whose map is null or has no list is passed
                        // over, and the search goes on.
                        pscInfoMap = (Map<String, Object>) pscElementState.getValue();
                    }
                    if (pscInfoMap != null) {

                        contextIds = (List<String>) (pscInfoMap.get(getContextIdsMapId()));
                        Map<String, String> repositoryMap = new HashMap<String, String>();
                        Expression currentExpression = null;

                        if (contextIds != null) {
                            for (String contextId : contextIds) {
                                try {
                                    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();

                                    // A translator path that resolves to null skips this context
                                    // id, which leaves it counted as valid.
                                    if (request.resolveName(getPSCExpressionTranslatorPath()) == null)
                                        continue;

                                    PSCExpressionTranslator pscExpressionTranslator = (PSCExpressionTranslator) (request.resolveName(getPSCExpressionTranslatorPath()));
                                    // get the rootExpression and check whether the first dropdown, called 'psc-property', has a selection
                                    currentExpression = pscExpressionTranslator.getExpressionModelProvider().getModel(contextId).getRootExpression();

                                    ChoiceExpression expression = (ChoiceExpression) currentExpression.getElement("psc-property");
                                    int choiceIndex = expression.getChoiceIndex();
                                    // Index 0 in the psc-property dropdown means no selection. The
                                    // method fails on the first such context id.
                                    if (choiceIndex == 0) {
                                        // nothing has been selected.
                                        updateErrorMap(pErrorMap, pElementID, getStringResource(NO_ASSETS_SELECTED, new Object[0]));
                                        return false;
                                    }

                                } catch (Exception e) {
                                    // Any exception during the lookup, such as a failed cast or a
                                    // missing element, is logged. The context id is then skipped,
                                    // so it does not fail validation.
                                    if (isLoggingError()) {
                                        logError(e);
                                    }
                                }

                            }
                            // Reached once every context id of this state has passed or been
                            // skipped. An empty list also passes.
                            return true;
                        }

                    } // (if (pscInfoMap != null ...
                }
            }
        }
        // Also returned for other element types and when no state carries a context id list.
        return true;
    }

}
