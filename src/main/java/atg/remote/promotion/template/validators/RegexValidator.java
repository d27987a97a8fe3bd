package atg.remote.promotion.template.validators;

import atg.core.util.StringUtils;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts a non-empty String only if the whole string matches the configured pattern. Null, empty
 * and disabled values are accepted.
 */
public class RegexValidator extends BaseValidator {
    //-----------------------------------
    /** Class version */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/RegexValidator.java#3 $$Change: 1174377 $";
    
    //-----------------------------------
    /**
     * Error message key, representing presence of error in case of Regex Validation,
     * to append to the value
     */
    protected static String REG_EX_VALIDATOR_GENERAL_ERROR = "regexValidatorGeneralError";
    
    /**
     * Stores the regular expression that will be used to validate an input value
     */
    protected String mRegexPattern = "";
    
    /**
     * Returns the regular expression that will be used to validate an input value
     */
    public String getRegexPattern() {
        return mRegexPattern;
    }
    
    /**
     * Sets the regular expression that will be used to validate an input value
     */
    public void setRegexPattern(String pRegexPattern) {
        // The cached compiled pattern is reset so the new pattern is compiled on next use.
        mRegexPattern = pRegexPattern;
        mCompiledPattern = null;
    }
    
    /**
     * Stores a compiled pattern that can be used for matching. It is compiled
     * on first use.
     */
    protected Pattern mCompiledPattern = null;    

    /**
     * Compile the pattern (regex) that will be used to match the value in validate method call     
     */
    protected void compilePattern()  {
        String pattern = getRegexPattern();
        
        // A null or empty pattern leaves the cache null, so each call tries again and the caller
        // gets null.
        if(!StringUtils.isEmpty(pattern))  {
            // An invalid regex throws here. The catch in validate turns that into a failed match,
            // so every non-empty value fails.
            mCompiledPattern = Pattern.compile(pattern);  
        } 
    }
    
    /**
     * Returns the pattern (regex) that will be used to match the value in validate method call - causes it to be compiled 
     * if necessary
     */
    protected Pattern getCompiledPattern() {
        if(mCompiledPattern == null)  {
            compilePattern();
        }
          
        return mCompiledPattern;
    } 
      
    /**
     * Error message key string specified in bundle
     */
    protected String mErrorMessageKey = REG_EX_VALIDATOR_GENERAL_ERROR;
        
    /**
     * Returns the Error message key string specified in bundle
     */
    public String getErrorMessageKey() {
        return mErrorMessageKey;
    }

    /**
     * Sets the Error message key string specified in bundle
     */
    public void setErrorMessageKey(String pErrorMessageKey) {
        this.mErrorMessageKey = pErrorMessageKey;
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

        // A null value returns true before the ID lookup, so no exception is thrown for an unknown
        // ID.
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
					// The disabled state is checked before the type, so a disabled element accepts
					// a value of any type.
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

				        updateErrorMap(pErrorMap, pElementID, getStringResource(REG_EX_VALIDATOR_GENERAL_ERROR));

				        return false;
				    }

				    String tempString = (String) pRawValue;

				    // if blank, do not assess further
				    if (tempString.isEmpty()) {
				        // An empty string passes even when the pattern would require characters.
				        return true;
				    }

			        boolean matches = true;
				    try {
				        Pattern pattern = getCompiledPattern();
				        // if the pattern was not provided then treat as if anything goes
				        if (pattern != null) {
                            Matcher matcher = pattern.matcher(tempString);
                            // matches() must cover the whole string: with the pattern \d+, "12"
                            // passes and "12a" fails.
                            matches = matcher.matches();
				        }
                    } catch (Exception e) {
                        if (isLoggingDebug()) {
                            logDebug("Failed matching pattern", e);
                        }

                        matches = false;
                    }

                    if(!matches) {
                        String errorString = getStringResource(getErrorMessageKey());

                        updateErrorMap(pErrorMap, pElementID, errorString);

                        if(isLoggingDebug()) {
                            logDebug("Validation failed for "
                                    + "elementID:" + pElementID
                                    + " on value:" + tempString + " "
                                    + errorString);
                        }

                        return false;
                    }

				}

				// Only the first entry with this ID is checked; later duplicates are ignored.
				if (elementFoundAndValidated){
					// only the first matching element is validated
					break;
				}
			}
		}

		// The flag stays false when the list is null, empty or lacks the ID, and that case throws.
		if (!elementFoundAndValidated){
			// throw an exception here because an ElementID was passed in that is not
			// in the list of elements that this template manages.
		    logError(MessageFormat.format(getStringResource("elementIDNotFound"), pElementID));
			throw new TemplateException(MessageFormat.format(getStringResource("elementIDNotFound"), pElementID));
		}
		return true;
	} 

}
