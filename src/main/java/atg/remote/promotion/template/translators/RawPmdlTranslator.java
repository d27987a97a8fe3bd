package atg.remote.promotion.template.translators;

import atg.nucleus.GenericService;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.util.List;
import java.util.Map;

/**
 * This class does not translate anything into the template.
 * instead it translates the PMDL out from the promoPropertiesMap.
 */

public class RawPmdlTranslator extends GenericService implements 
ElementTranslator {

    public static String CLASS_VERSION = 
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/RawPmdlTranslator.java#3 $$Change: 1174377 $";

    
    /**
     * The input value never gets converted to the output value;
     * this method always returns null.
     *    
     * @param elementName The name of the element to parse.
     * @param rawValue The value to differentiate.
     * @param elementType The type of element we are parsing.
     * @param elementStateList State of all the elements in the template.
     * @param itemProperties Map used to describe item.
     * @param errorMap The map to hold all the potential error messages.
     * @return always null.
     */
    public 
    String translateElementValue(String elementName,
                                               Object rawValue,
                                               String elementType,
                                               List<ElementState> elementStateList,
                                               Object itemProperties,
                                               Map<String, List<Object>> errorMap)
        throws TemplateException {

      // Nothing is translated into the template. Every argument is ignored, errorMap is left
      // untouched, and the result is always null, so this translator never supplies an output
      // value.
      if(isLoggingDebug()) {
        logDebug("translateElementValue()");
      }
      
      return null;
    }

  /**
   * This is called from the templates when there is a 
   * template message to update a value already existing
   * here we take the value from promoPropertiesMap as the pmdlRule
   * instead of translating from placeholderValue.
   *    
   * @param elementName The name of the element with which the placeholder is displayed.
   * @param originalTemplatePropertyValue The existing value of the element.
   * @param elementStateList The list of all the elements in the template.
   * @param itemProperties The map of promotion property values holding the pmdlRule.
   * @param errorMap The map of error messages to be populated in case of inaccurate values provisioned.
   * @return the pmdlRule property value.
   *
   * @exception TemplateException if there was a problem
   *  generating the values.
   */
  public
  Object reverseTranslatePlaceholderValue(String elementName,
                                          String originalTemplatePropertyValue,
                                                List<ElementState> elementStateList,
                                                Object itemProperties,
                                                Map<String, List<Object>> errorMap)
        throws TemplateException {
    // The placeholder value is ignored. The result comes from the "pmdlRule" entry of
    // itemProperties, which must be a Map. A missing entry yields null, and errorMap is never
    // written.
    if(isLoggingDebug()) {
        logDebug("reverseTranslatePlaceholderValue()");
    }

    Map promoPropertiesMap =
        (Map) itemProperties;

    String pmdlRule =
        (String) promoPropertiesMap.get("pmdlRule");

// The rule is returned exactly as stored, without parsing, so a rule that cannot be parsed still
// passes through unchanged.
return pmdlRule;    
}                                                            
    
                                                 
}
