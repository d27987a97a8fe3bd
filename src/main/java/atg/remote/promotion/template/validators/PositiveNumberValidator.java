package atg.remote.promotion.template.validators;

import atg.core.util.NumberUtils;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Accepts only values in floating-point format that are greater than zero. An element whose state
 * is disabled is skipped, and an element ID missing from the state list raises a
 * TemplateException.
 */
public class PositiveNumberValidator extends BaseValidator {
    //-----------------------------------
	/** Class version */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/PositiveNumberValidator.java#4 $$Change: 1179550 $";
	
	//-----------------------------------
    /**
     * Error message key string
     */
    protected static String ERROR_MESSAGE_KEY = "invalidNumberError";
    
    /**
     * Default error message to append to the value
     */
    protected static String DEFAULT_ERROR_MESSAGE = " is not a valid number.";
    
    //-------------------------------------------------------------------------
    // Methods
    
    //---------------------------------
    // Public Methods

	
	
	/**
	 * Validates the number provided to this method based on the rules in this implementation. 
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
		// pRawValue must be a String or null; any other type throws ClassCastException before any
		// check runs.
		String tempString = (String) pRawValue;
		boolean elementFoundAndValidated = false;
		
		// if elementID exists, get its enable value
		// if exists and is not null and is false --> return true
		// if is null or true --> continue with validation
		if ((pElementStateList != null)&&(pElementStateList.size() > 0)){
			ElementState tempElementState = null;
			// This first pass only decides whether to skip. The first entry with a matching ID
			// decides: enabled null or true goes on to validation, false accepts the value
			// unchecked.
			for (int i=0; i<pElementStateList.size(); i++) {
				tempElementState = pElementStateList.get(i);
				if (pElementID.equals(tempElementState.getElementID())){
					Boolean enabled = tempElementState.getEnabled();
					// The null test must come first, because comparing a null Boolean with true
					// unboxes it and throws NullPointerException.
					if ((enabled == null)||(enabled==true)){
						// continue validation
						break;
					}
					else{
						// no validation requested
						return true;
					}
				}
			}
		}

		// Enabled is not read again here. There is no break, so every entry with this ID re-checks
		// the same string.
		if ((pElementStateList != null)&&(pElementStateList.size() > 0)){
			for (int i=0; i<pElementStateList.size(); i++) {
				
				ElementState tempElementState = pElementStateList.get(i);
				
				if (pElementID.equals(tempElementState.getElementID())){
					elementFoundAndValidated = true;
					
					// The format check runs before parsing, so a malformed value gets the
					// invalid-number message rather than an exception.
					boolean matches = NumberUtils.isValidFloatingPointFormat(tempString);
					if (!matches) {
	                    String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {tempString});
	                    // If the lookup hands back the key itself, the fixed English suffix is
	                    // used instead, e.g. "abc is not a valid number."
	                    if(errorString.equals(ERROR_MESSAGE_KEY)) {
	                        errorString = tempString + DEFAULT_ERROR_MESSAGE;
	                    }
	                    updateErrorMap(pErrorMap, pElementID, errorString);
	                    
	                    return false;
	                }
					
					try {
						Number number = NumberUtils.parseValue(tempString, Double.class);
						number = NumberUtils.parseValue(tempString, Double.class);
						Double doubleValue = number.doubleValue();
						// Zero and negatives fail: 0, -0.0 and -3 are rejected, while 0.5 passes.
						if (doubleValue <= 0.0){
	                        String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {tempString});
	                        if(errorString.equals(ERROR_MESSAGE_KEY)) {
	                            errorString = tempString + DEFAULT_ERROR_MESSAGE;
	                        }
	                        updateErrorMap(pErrorMap, pElementID, errorString);
	                        
	                        return false;
						}
					} catch (Exception e) {
                        // Any parse failure is reported as the same invalid-number error instead
                        // of being thrown.
                        String errorString = getStringResource(ERROR_MESSAGE_KEY, new Object[] {tempString});
                        if(errorString.equals(ERROR_MESSAGE_KEY)) {
                            errorString = tempString + DEFAULT_ERROR_MESSAGE;
                        }
                        updateErrorMap(pErrorMap, pElementID, errorString);
                        
                        return false;
					}
					
					// otherwise valid...so continue to next element in the list to see if it exists
				}
			}
		}
		
		// An unknown ID is logged and thrown rather than put in the error map.
		if (!elementFoundAndValidated){
			// throw an exception here because an ElementID was passed in that is not
			// in the list of elements that this template manages.
			logError(MessageFormat.format(getStringResource("elementIDNotFound"), pElementID));
			throw new TemplateException(MessageFormat.format(getStringResource("elementIDNotFound"), pElementID));
		}	
		return true;
	}
	
}
