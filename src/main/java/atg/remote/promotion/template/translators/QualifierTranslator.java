package atg.remote.promotion.template.translators;

import atg.commerce.pricing.PricingModelProperties;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.remote.promotion.expreditor.PromotionExpressionService;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderException;
import atg.ui.expreditor.dom.DOMUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to translate element values from the template to the
 * expression-editor. It is also used to translate final values from the
 * expression editor back into the template, so that the template can set the
 * template values and then invoke the post template services.
 * 
 * This translator implements the MultiElementTranslator interface, so that
 * it can translate the qualifier into 2 output elements.
 * 
 * <p>
 * The translateInputValues method gets the qualifier element from the
 * expression service, translates it into a PMDL string, and puts it into
 * the output value map.
 * <p>
 * reverseTranslateOutputValues is used to translate a PMDL string set in the
 * template back into the expression service's qualifier.
 */

public class QualifierTranslator extends 
GenericService implements 
MultiElementTranslator {

    public static String 
    CLASS_VERSION = 
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/QualifierTranslator.java#4 $$Change: 1179550 $";

    
    /**
     * Constant for ErrorMap key
     * to display the PMDL as text
     */
    public static final 
    String RAW_PMDL_FORM = 
    "show_rawPmdl_form";
    
    /**
     * Constant for ErrorMap key
     * to display the error message
     */
    public static final 
    String GENERAL_ERROR = 
    "general_error";
    
    /**
     * Name of the qualifier element in the qualifier document
     */
    public static final 
    String QUALIFIER = 
    "qualifier";
    
    /**
     * Constant used to debug the message    
     */
    public static final 
    String QUALIFIER_TRANS_PMDL = 
    "Qualifier Translator PMDL: ";
    
    /**
     * Constant for resource bundle name. 
     */
    public static final 
    String MY_RESOURCE_NAME = 
            "atg.remote.promotion.template.Resources";

    /**
     * Constant for gift with purchase.
     */
    public static final 
    String GWP = 
        "gwp";
    
    /*
     * The input name for the calculator type value.
     * Default value is "calculatorType".
     */
    protected 
    String 
    mCalculatorTypeInputName = 
        "calculatorType";

    /**
     * Get the name of the input element providing a calculator
     * type choice.
     * @return The name of the element.
     */
    public 
    String 
    getCalculatorTypeInputName () 
    {
      return 
        mCalculatorTypeInputName;
    }
    /**
     * Set the name of the input element providing a calculator
     * type choice.
     * @param pCalculatorTypeInputName The name of the pCalculatorType element.
     */
    public 
    void 
    setCalculatorTypeInputName 
        (String pCalculatorTypeInputName) 
  {
      mCalculatorTypeInputName = 
        pCalculatorTypeInputName;
  }
    /**
     * Property denoting what the qualifier will be named within the template.
     */
    protected 
    String 
    mQualifierOutputName = 
        "qualifier";
    /**
     * Property denoting what the qualifier will be named within the template
     * when end qualifier element is present
     */
    protected 
    String 
    mEndQualifierOutputName = 
        "endQualifier";

    /**
     * Get the name of the qualifier within the template
     * @return  the name of the qualifier within the template 
     */
    public 
    String 
    getQualifierOutputName () 
    {
        return 
            mQualifierOutputName;
    }

    /**
     * Set the name of the qualifier within the template.  Default is "qualifier".
     * @param pQualifierOutputName  the qualifier output name within the template
     */
    public 
    void 
    setQualifierOutputName 
        (String pQualifierOutputName) 
    {
        mQualifierOutputName = 
            pQualifierOutputName;
    }

    /**
     * Get the end qualifier elements name within the template
     * @return  the name of the end qualifier element within the template 
     */
    public 
    String 
    getEndQualifierOutputName () 
    {
        return 
            mEndQualifierOutputName;
    }

    /**
     * Set the end qualifier elements name within the template. Default is "endQualifier".
     * @param pEndQualifierOutputName  the end qualifier element name within the template
     */
    public 
    void 
    setEndQualifierOutputName 
        (String pEndQualifierOutputName) 
    {
      mEndQualifierOutputName = 
        pEndQualifierOutputName;
    }
    
    /**
     * Name of the evaluateTargetItemsFirst input element. reverseTranslateOutputValues also uses
     * it as the key for reading that value from the template state.
     */
    protected 
    String 
    mEvaluateTargetItemsFirst =  
      "evaluateTargetItemsFirst";
    
  
    /**
     * Provides the qualifier document read by translateInputValues and receives the PMDL passed in
     * by reverseTranslateOutputValues.
     */
    protected 
    PromotionExpressionService
    mPromotionExpressionService;
 
    /*
     * Pricing Model Properties
     */    
    protected 
    PricingModelProperties
    mPricingModelProperties;

    

    /**
     * Get the name of the evaluateTargetItemsFirst input.
     * @return Name of the input
     */
    public 
    String 
    getEvaluateTargetItemsFirst () 
    {
        return 
            mEvaluateTargetItemsFirst;
    }
 
    /**
     * Set the property denoting what to call the evaluateTargetItemsFirst input.  Default is 
     * "evaluateTargetItemsFirst".
     * @param pEvaluateTargetItemsFirst Name of the input
     */
    public 
    void 
    setEvaluateTargetItemsFirst
        (String pEvaluateTargetItemsFirst) 
    {
        mEvaluateTargetItemsFirst = 
            pEvaluateTargetItemsFirst;
    }

    /**
     * Get the promotionExpressionService for this translator
     * @return PromotionExpressionService
     */
    public 
    PromotionExpressionService 
    getPromotionExpressionService () 
    {
        return 
            mPromotionExpressionService;
    }
 
    /**
     * Set the promotionExpressionService for this translator
     * @param expressionService the expressionService used to load qualifiers
     */
    public 
    void 
    setPromotionExpressionService
        (PromotionExpressionService expressionService) 
    {
        mPromotionExpressionService = 
            expressionService;
    }
    
    
   
    /**
     * Get the pricingModelProperties for this translator
     * @return PricingModelProperties
     */
    public 
    PricingModelProperties 
    getPricingModelProperties () 
    {
        return 
            mPricingModelProperties;
    }
 
    /**
     * Set the pricingModelProperties for this translator
     * @param pricingModelProperties the pricingModelProperties 
     */
    public 
    void 
    setPricingModelProperties
        (PricingModelProperties pricingModelProperties) 
    {
        mPricingModelProperties = 
            pricingModelProperties;
    }
    
  
    /** 
     * Represents the promotion Bundle Name property, which is only used if 
     * this service is responsible for loading the resources..
     */
    protected 
    String 
    mResourceBundleName = 
        null;

    /** 
     * Get the resource bundle name.
     * @return the currently used resource bundle name.
     */
    public 
    String 
    getResourceBundleName () 
    {
        return 
            mResourceBundleName;
    }
    
    /** 
     * Set the resource bundle name.
     * @param pResourceBundleName the resource bundle name.
     */
    public 
    void 
    setResourceBundleName
        (String pResourceBundleName) 
    {
        mResourceBundleName = 
            pResourceBundleName;
    }

    /** 
     * Represents the promotion Bundle property, and is set by this service if 
     * its ResourceBundleName property is set.
     */
    protected 
    ResourceBundle 
    mResourceBundle = 
        null;

    /** 
     * Get the locale-specific UI properties bundle.
     * @return the resource bundle
     */
    public 
    ResourceBundle 
    getResourceBundle () 
    {
        // The bundle is looked up again on every call with the current user's locale, so messages
        // follow the user of the request rather than the one at startup. When no bundle name is
        // set, the field is returned as it stands.
        String bundlename = 
                getResourceBundleName();
        
        if (bundlename != null) {
            return
                (ResourceBundle)
                LayeredResourceBundle.getBundle
                    (bundlename, ServletUtil.getUserLocale());
        }        
        
        return 
            mResourceBundle;
    }

    
    /**
     * Do things requiring startup, loading the resource bundle if its name is set.
     * @exception ServiceException if the service could not be started.
     */
    public
    void doStartService() throws ServiceException 
    {
      super.doStartService();
   
      String bundleName = 
                getResourceBundleName();
            
      if (bundleName != null) 
      {
        // Loads the bundle at startup so the field already holds a value; getResourceBundle
        // looks it up again on each call for as long as a bundle name is set.
        mResourceBundle =
                  (ResourceBundle)
                    LayeredResourceBundle.getBundle
                      (bundleName, ServletUtil.getUserLocale());
      }
    }
    /**
     * 
     * This method is called to translate the qualifier of the expression
     * service into PMDL output values for the template.
     *
     * @param inputNameElementsStateMap Map where the key is the name of the element and the
     * value is the element state.
     * @param outputNameValueMap The map to put the output values into.
     * @param templateState The template state containing all possible values.
     * @param attributes The attributes specified on the translator element in
     * the templates XML file.
     * 
     * @return Returns a map of error messages if there are any.
     * @throws TemplateException if the output map is null or the translation fails.
     */
    public
    Map<String,List<Object>> translateInputValues(Map<String, ElementState> inputNameElementsStateMap,
        Map<String, String> outputNameValueMap,
        Object templateState,
        Map<String, String> attributes) throws TemplateException {

        
        if (isLoggingDebug()) {
            logDebug("translateInputValues()");
        }
        
        // no output name provided
        if (outputNameValueMap == null) {
            // A null output map is treated as a caller error: it is logged and thrown, not
            // reported through the returned error map.
            if (isLoggingError()) {
                logError(getResourceBundle().getString
                ("template.error.nullOutputMap"));
            }                        

            throw new 
            TemplateException(getResourceBundle().getString
            ("template.error.propertiesErrorLogNoParam"));
        }
        try{
              
          // The qualifier comes from the expression service's current document, not from the input
          // element states.
          Document qualiferDOM =
              getPromotionExpressionService().getQualiferDocument();
           
          // The qualifier is the child element named "qualifier" under the document root; its
          // whole subtree becomes one PMDL string.
          Element qualifier =
            DOMUtils.getChildElement (qualiferDOM.getDocumentElement(), 
                                      QUALIFIER);
          String qualifierPmdl =
            getPromotionExpressionService().getDescriptionBuilderService().
                convertElementToString(qualifier);

          //if the calculatorType selected is gift with purchase
          //and the qualifier is empty, report a general error.
          Map<String,List<Object>> errorMap = null;

          // The gift-with-purchase check runs only when the calculator type input is present.
          // Without that input, no error is raised whatever the qualifier holds.
          ElementState calculatorTypeElementState = inputNameElementsStateMap.get(getCalculatorTypeInputName());
          if (null != calculatorTypeElementState)                                                                                         
          {                                                                                                                               
              String calculatorType = (String) calculatorTypeElementState.getValue();
              // A qualifier with no child nodes has no condition chosen. The error is recorded,
              // but the outputs below are still written, so the template gets the PMDL and the
              // error together. The key "general_error" equals GENERAL_ERROR.
              if(null == qualifier.getFirstChild() && GWP.equals(calculatorType))
              {
                  String errorMessage =  
                      (getResourceBundle().getString
                      ("template.error.giftWithPurchaseAlwaysError"));

                  errorMap = new HashMap<String,List<Object>>
                   ();
                  List<Object> errors = new ArrayList<Object>();
                  errors.add(errorMessage);
                  errorMap.put("general_error",errors);
                 
              }
          }                                                  
                                                                                                                                        
          if(isLoggingDebug())
                logDebug(QUALIFIER_TRANS_PMDL + qualifierPmdl);
         
          // If end qualifier Input element is present
          if (outputNameValueMap.containsKey (getEndQualifierOutputName ()))
          {
              // Split qualifier PMDL with endQualifier element
              String[] qualifierValues = 
                PromotionTemplateTools.splitOutEndTag (qualifierPmdl);
              
              // Set the Qualifier PMDL to output parameterMap 
              outputNameValueMap.put (getQualifierOutputName (), qualifierValues[0]);

              // Set the QualifierEnd PMDL to output parameterMap
              outputNameValueMap.put (getEndQualifierOutputName (), qualifierValues[1]);

          } // End of if block
          else
          {
              // The whole PMDL goes to the qualifier output only when the output map has no end
              // qualifier key. When that key is present, splitOutEndTag's index 0 goes to the
              // qualifier output and index 1 to the end qualifier output.
              // reverseTranslateOutputValues joins the two again by concatenation.
              outputNameValueMap.put (getQualifierOutputName (), qualifierPmdl);
          }
          
          // With no errors this returns null rather than an empty map; both translate methods use
          // null to mean "no errors".
          if(null == errorMap)
          {
              return null;
          }

          return errorMap;      
        }catch (Exception e){
            // A failure to build the description is returned under GENERAL_ERROR instead of
            // thrown. The exception message fills argument {0} of the propertiesError text, so the
            // template can show it.
            if(e instanceof DescriptionBuilderException)  {
                String errorMessage = 
                    (MessageFormat.format
                            (getResourceBundle().getString
                            ("template.error.propertiesError"),
                            e.getMessage()));
                
                Map<String, List<Object>> errorMap = 
                    new HashMap<String, List<Object>> ();

                List<Object> errors = 
                    new ArrayList<Object> ();
                errors.add (errorMessage);
                errorMap.put (GENERAL_ERROR, errors);

                return errorMap;
            }
            else{
                // Any other failure is logged and wrapped in a TemplateException, which ends the
                // translation.
                if (isLoggingError()) {
                logError(getResourceBundle().getString("template.error.conditionError"), e);
                }
                throw new TemplateException (getResourceBundle ().getString("template.error.propertiesError"), e);
            }
        }
    }
    

    /**
     * This is called from the templates when there is a 
     * template message to update a value already existing.
     * If no qualifier PMDL is found in the output values, then
     * the PMDL is taken from the pmdlRule item property.
     *    
     * @param inputNameElementsStateMap  The map of element names to their
     *                                   elements states.
     * @param outputNameValueMap The values to translate to new values.
     * @param templateState The map of promotion property values.
     * @param attributes The attributes specified on the translator element in
     * the templates XML file.
     * @return The map of errors or null.
     *
     * @exception TemplateException if there was a problem
     *  generating the values.
     */
    public
    Map<String,List<Object>> reverseTranslateOutputValues
        (Map<String, ElementState> inputNameElementsStateMap, 
        Map<String, String> outputNameValueMap, 
        Object templateState,
        Map<String, String> attributes)
        throws TemplateException {
        if(isLoggingDebug()) {
            logDebug("reverseTranslateOutputValues()");
        }
        // This map is only kept if the service call below throws; otherwise it is replaced by the
        // service's result.
        Map<String,List<Object>> errorMap = 
                new HashMap<String,List<Object>> (1);
        
        /*
         *A pmdl can exist in either the output of a template or 
         * a map of property values that the template has to reset. 
         * So if there isnt a value in the output map, we assume the 
         * original template property values themselves as a 
         * fall back option,  
         */ 
        String pmdl = null;
        // An empty output map is handled like a null one and falls through to the template state.
        if (outputNameValueMap != null && outputNameValueMap.size 
                () >= 1) {
            pmdl = (String)outputNameValueMap.get(getQualifierOutputName
            ());
        }
        
        // The end qualifier is appended only when a qualifier value exists. This undoes the split
        // made in translateInputValues; an end qualifier on its own is ignored.
        if (pmdl != null) {                         
            String endQualifierPMDL = outputNameValueMap.get
            (getEndQualifierOutputName());
            
            if (endQualifierPMDL != null) {                
                pmdl += endQualifierPMDL;
            }
        }
        
        if (pmdl == null) {
            // templateState must be a Map of promotion property values; its stored "pmdlRule" is
            // the fallback PMDL.
            Map promoPropertiesMap = 
                    (Map)templateState;
            
            pmdl =
                    (String)promoPropertiesMap.get("pmdlRule");            
        }
        
        // With no PMDL from either source, nothing is set and no errors are reported. The
        // evaluateTargetItemsFirst element is left unchanged as well.
        if(pmdl == null){
            return null;
        }
               
        if(isLoggingDebug()) {
            logDebug("pmdl:" + pmdl);   
        }
        
       ElementState evaluateTargetItemsFirstElementState =                                                                                       
                (ElementState) inputNameElementsStateMap.get                                                                                     
                                (getEvaluateTargetItemsFirst ());                                                                              
        // The element's value is read from the template state entry keyed by the same input name,
        // not from the output map.
        if(null != evaluateTargetItemsFirstElementState) {

                String evaluateFirst = null;
                // The value is set even if the property is null.
           
                    Map promoPropertiesMap =
                        (Map) templateState;
                    evaluateFirst =
                        (String) promoPropertiesMap.get(getEvaluateTargetItemsFirst());
            
              evaluateTargetItemsFirstElementState.setValue(evaluateFirst);
        }
        
        try {
            // If this call throws, the assignment never happens. errorMap is then still the empty
            // map created above, and the catch fills it.
            errorMap = 
                getPromotionExpressionService().setPricingModelQualifierText
                (pmdl);
            
            } catch (Exception e){
                if(isLoggingError()) {
                    logError(e);
                }
                List<Object> errorlist = new ArrayList<Object>();
                // The unparsed PMDL itself is the RAW_PMDL_FORM payload, so the template can offer
                // it for editing as text. A nonfatal error is added alongside it, and the method
                // returns normally instead of throwing.
                errorlist.add(pmdl);
                //Since we could not parse the pmdl, we request
                //that the PMDL be displayed as raw text.
                errorMap.put(RAW_PMDL_FORM,errorlist);
                List<Object> translatorErrorList = new ArrayList<Object>();
                translatorErrorList.add(TranslatorUtils.getResourceErrorMessage
                                        ("nonfatal_translator_error"));
                errorMap.put("nonfatal_translator_error",translatorErrorList);
            }
            // An empty result is returned as null, following the same convention as
            // translateInputValues.
            return errorMap.isEmpty() ? null :errorMap;
    }
}
