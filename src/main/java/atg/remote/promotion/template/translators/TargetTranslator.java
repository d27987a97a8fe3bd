package atg.remote.promotion.template.translators;

import atg.commerce.pricing.PricingModelProperties;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;
import atg.remote.promotion.expreditor.PromotionExpressionService;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderException;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.web.expreditor.SubExpressionModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * This class implements the MultiElementTranslator interface and
 * is responsible for translating the target property.
 * <P>
 */
public class TargetTranslator
  extends GenericService
  implements MultiElementTranslator
{

	public static String CLASS_VERSION =
	      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/TargetTranslator.java#4 $$Change: 1179550 $";
	  
  public final static String RAW_PMDL_FORM = "show_rawPmdl_form";
	public final static String SORT_ORDER_LOWEST = "lowest";
  public final static String SORT_ORDER_HIGHEST = "highest";
  public final static String SORT_ORDER_ASCENDING = "ascending";
  public final static String SORT_ORDER_DESCENDING = "descending";
  public final static String GROUP = "group";
  public final static String DEFAULT = "default";
  public final static String GENERAL_ERROR = "general_error";

  public final static String MY_RESOURCE_NAME = "atg.remote.promotion.template.Resources";

  // the htm input name of the sortOrder component
  protected String mSortOrderInputName = "sortOrder";
  /**
   * <code>getSortOrderInputName</code> returns String
   * @return    String
   */
  public String getSortOrderInputName() {
    return mSortOrderInputName;
  }

  /**
   * <code>setSortOrderInputName</code> sets String to property
   * @param pSortOrderInputName A String
   */
  public void setSortOrderInputName(String pSortOrderInputName) {
    mSortOrderInputName = pSortOrderInputName;
  }
  
  // the htm input name of the calculatorType component
  protected String mCalculatorTypeInputName = "calculatorType";
  /**
   * <code>getCalculatorTypeInputName</code> returns String
   * @return    String
   */
  public String getCalculatorTypeInputName() {
    return mCalculatorTypeInputName;
  }

  /**
   * <code>setCalculatorTypeInputName</code> sets String to property
   * @param pCalculatorTypeInputName A String
   */
  public void setCalculatorTypeInputName(String pCalculatorTypeInputName) {
    mCalculatorTypeInputName = pCalculatorTypeInputName;
  }
  
  /**
   * The output name for the target PMDL string.
   */
  protected String mTargetOutputName = "target";
  /**
   * <code>getTargetOutputName</code> returns String
   * @return    String
   */
  public String getTargetOutputName() {
    return mTargetOutputName;
  }
  
  /**
   * <code>setTargetOutputName</code> sets String to property
   * @param pTargetOutputName A String
   */
  public void setTargetOutputName(String pTargetOutputName) {
    mTargetOutputName = pTargetOutputName;
  }
  
  /**
   * The output name for the end of the PMDL string.
   */
  protected String mEndTargetOutputName = "endTarget";
  /**
   * <code>getEndTargetOutputName</code> returns String
   * @return    String
   */
  public String getEndTargetOutputName() {
    return mEndTargetOutputName;
  }
  
  /**
   * <code>setEndTargetOutputName</code> sets String to property
   * @param pEndTargetOutputName A String
   */
  public void setEndTargetOutputName(String pEndTargetOutputName) {
    mEndTargetOutputName = pEndTargetOutputName;
  }
    
  /**
   * The expression service whose getTargetDocument() logic is wrapped by the 
   * translator.
   */
  protected PromotionExpressionService mPromotionExpressionService;
  /**
   * <code>getPromotionExpressionService</code> returns PromotionExpressionService
   * @return    PromotionExpressionService
   */
  public PromotionExpressionService getPromotionExpressionService() {
    return mPromotionExpressionService;
  }

  /**
   * <code>setPromotionExpressionService</code> sets PromotionExpressionService to property
   * @param promotionExpressionService A PromotionExpressionService
   */
  public void setPromotionExpressionService(PromotionExpressionService promotionExpressionService) {
    mPromotionExpressionService = promotionExpressionService;
  }

  /**
   * The pricing model properties.
   */
  protected PricingModelProperties mPricingModelProperties;
  /**
   * <code>getPricingModelProperties</code> returns PricingModelProperties
   * @return    PricingModelProperties
   */
  public PricingModelProperties getPricingModelProperties() {
    return mPricingModelProperties;
  }
  /**
   * <code>setPricingModelProperties</code> sets PricingModelProperties to property
   * @param pPricingModelProperties A PricingModelProperties
   */
  public void setPricingModelProperties(PricingModelProperties pPricingModelProperties) {
    mPricingModelProperties = pPricingModelProperties;
  }
  
  /**
   * The name of the asset table input.
   */
  protected String mAssetTableInputName = "assetTableData";
  /**
   * <code>getAssetTableInputName</code> returns String
   * @return    String
   */
  public String getAssetTableInputName() {
    return mAssetTableInputName;
  }
  
  /**
   * <code>setAssetTableInputName</code> sets String to property
   * @param pAssetTableInputName A String
   */
  public void setAssetTableInputName(String pAssetTableInputName) {
    mAssetTableInputName = pAssetTableInputName;
  }
  
  /**
   * The AssetTableTranslator for translating the new asset table 
   * component data to PMDL.
   */
  protected AssetTableTranslator mAssetTableTranslator;
  /**
   * <code>getAssetTableTranslator</code> returns AssetTableTranslator
   * @return    AssetTableTranslator
   */
  public AssetTableTranslator getAssetTableTranslator() {
    return mAssetTableTranslator;
  }
  
  /**
   * <code>setAssetTableTranslator</code> sets AssetTableTranslator to property
   * @param pAssetTableTranslator A AssetTableTranslator
   */
  public void setAssetTableTranslator(AssetTableTranslator pAssetTableTranslator) {
    mAssetTableTranslator = pAssetTableTranslator;
  }
    
  /**
   * The name of the resource bundle from which error 
   * messages strings are taken.
   */
  protected String mResourceBundleName = null;
  /**
   * <code>getResourceBundleName</code> returns String
   * @return    String
   */
  public String getResourceBundleName() {
  	return mResourceBundleName;
  }
  /**
   * <code>setResourceBundleName</code> sets String to property
   * @param pResourceBundleName A String
   */
  public void setResourceBundleName(String pResourceBundleName) {
    mResourceBundleName = pResourceBundleName;
  }
  
  /**
   * Looked up only with the keys GROUP and DEFAULT, and each value is cast to SubExpressionModel.
   */
  ServiceMap mDiscountTypeExpressionModels = null;
    
  /**
   * <code>getDiscountTypeExpressionModels</code> returns ServiceMap
   * @return    ServiceMap
   */
  public ServiceMap getDiscountTypeExpressionModels() {
    return mDiscountTypeExpressionModels;
  }

  /**
   * <code>setDiscountTypeExpressionModels</code> sets ServiceMap to property
   * @param pDiscountTypeExpressionModels A ServiceMap
   */
  public void setDiscountTypeExpressionModels(ServiceMap pDiscountTypeExpressionModels) {
    mDiscountTypeExpressionModels = pDiscountTypeExpressionModels;
  }
  
  /**
   * The resource bundle created using mResourceBundleName.
   */
  protected ResourceBundle mResourceBundle = null;
  /**
   * This method returns mResourceBundle.  If mResourceBundleName is set,
   * the bundle is instead looked up using mResourceBundleName and the
   * user locale.
   *
   * @return The resource bundle.
   */
  public ResourceBundle getResourceBundle() {
    String resourceBundleName = getResourceBundleName();
    if (resourceBundleName != null) {
	// The bundle is reloaded on every call, so messages follow the locale of the current request
	// rather than the one seen at startup. If no name is set, the bundle already held is returned
	// unchanged.
	return LayeredResourceBundle.getBundle(resourceBundleName, 
          ServletUtil.getUserLocale());
    }
    return mResourceBundle;
  }

   /**
    * This method creates mResourceBundle using mResourceBundleName and
    * the user locale.
    *
    * @exception ServiceException if a service error occurs.
    */
  public void doStartService() throws ServiceException {
    super.doStartService();
    String resourceBundleName = getResourceBundleName();
    if (resourceBundleName != null) {
	mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName, 
          ServletUtil.getUserLocale());
    }
  }
  
  /**
   * This method is called by the ElementTranslatorManager to translate
   * the values from the UI input text fields to the template elements.
   * It builds the target PMDL from the sort order, the calculator type
   * (which selects the group or default expression model) and the asset
   * table data, and puts it under the mTargetOutputName key of the
   * pOutputNameValueMap. If the map contains the mEndTargetOutputName key,
   * the end tag is split off and put under that key.
   *
   * @param pInputNameElementStateMap 
   * a Map from input name strings to ElementState objects that wrap the 
   * template elements
   * @param pOutputNameValueMap a Map from  output name object string 
   * to the String value
   * @param pItemPropertyInfo not used by this translator
   * @param pAttributes a Map containing the translator attributes, used for
   * the sort order and calculator type if no input value is given
   * @return a Map of errors if the description builder fails, otherwise null.
   * @exception TemplateException if a map is null, no target element is built,
   * or another error occurs while translating the values.
   */
  public Map<String, List<Object>> translateInputValues(
      Map<String, ElementState> pInputNameElementStateMap,
      Map<String, String> pOutputNameValueMap,
      Object pItemPropertyInfo,
      Map<String, String> pAttributes) 
      throws TemplateException {
    // Check parameters
    if (isLoggingDebug()) {
      logDebug("translateInputValues()");
    }
    if (pInputNameElementStateMap == null) {
      if (isLoggingError()) {
	  logError(getResourceBundle().getString("template.error.nullInputMap"));
      }
      throw new TemplateException(getResourceBundle().
                             getString("template.error.propertiesErrorLogNoParam"));
    }
    if (pOutputNameValueMap == null) {
      if (isLoggingError()) {
        logError(getResourceBundle().getString("template.error.nullOutputMap"));
      }
      throw new TemplateException(getResourceBundle().
                             getString("template.error.propertiesErrorLogNoParam"));
    }

    // Get values from the template elements
    ElementState sortOrderElementState = 
      (ElementState)pInputNameElementStateMap.get(getSortOrderInputName());
    String sortOrder = null;
    if (sortOrderElementState != null) {
    	// The element value wins; the translator attribute is consulted only when the element is
    	// absent or its value is null.
    	sortOrder = (String)sortOrderElementState.getValue();
    }
    if (sortOrder == null && pAttributes != null) {
    	sortOrder = (String)pAttributes.get(getSortOrderInputName());
    }
    if (sortOrder != null) {
      // The form value is stored in PMDL in the other vocabulary, e.g. "lowest" becomes
      // "ascending" and "highest" becomes "descending". reverseTranslateOutputValues converts it
      // back.
      sortOrder = convertSortOrder(sortOrder);
    }
    
    ElementState calculatorTypeElementState = 
      (ElementState)pInputNameElementStateMap.get(getCalculatorTypeInputName());
    String calculatorType = null;
    if (calculatorTypeElementState != null) {
      calculatorType = (String)calculatorTypeElementState.getValue();
    }
    if (calculatorType == null && pAttributes != null) {
      // Same precedence as the sort order: element value first, then attribute. A null result
      // selects the default model below.
      calculatorType = (String)pAttributes.get(getCalculatorTypeInputName());
    }
    
    // Get the asset table data and build it into the target.
    ElementState assetTableElementState = 
    	(ElementState)pInputNameElementStateMap.get(getAssetTableInputName());
    
    // Starts as an empty string, not null, so the equals("") tests below work. It stays empty when
    // there is no asset table element or the asset table yields no PMDL.
    String iteratorPMDL = "";
    if (null != assetTableElementState)
    	iteratorPMDL += getAssetTableTranslator()
    		.buildIteratorPMDL(assetTableElementState);
    
    try {
      DescriptionBuilderService descriptionBuilderService = 
        getPromotionExpressionService().getDescriptionBuilderService();
      
      // Create the document to use
      Document doc = descriptionBuilderService.createDocument();
      
      // With asset table PMDL the target element is built empty, bypassing the expression models.
      // The iterator PMDL is spliced into its string form once the end tag is split off.
      if (!iteratorPMDL.equals("")) {
      	// Only create an empty target element; the iterator PMDL
      	// is added to its output afterwards
      	Element target = doc.createElement("target");
      	doc.appendChild(target);
      }
      else {
        // Use the PMDL service to build the PMDL.       
        SubExpressionModel model = null;
        // Only the exact value "group" picks the group model; every other value, including null,
        // picks the default one.
        if (GROUP.equals(calculatorType)) {
          model = (SubExpressionModel)getDiscountTypeExpressionModels().get(GROUP);
        }
        else {
          model = (SubExpressionModel)getDiscountTypeExpressionModels().get(DEFAULT);
        }
        // A missing map entry is not an error; the service then builds the target without a
        // sub-expression.
        if (model != null) {
          getPromotionExpressionService().getTargetDocument(doc, model.getSubExpression());
        } else {
          getPromotionExpressionService().getTargetDocument(doc);
        }
      }
    
      // The intermediate or final tree was built in the previous step.
      // Now extract the "target" node.
      Element targetElem = null;
      NodeList targetElems = doc.getElementsByTagName("target");
      // Only the first target element in document order is used.
      if (null != targetElems && targetElems.getLength() > 0) {
        targetElem = (Element)targetElems.item(0);
      }
      
      // This TemplateException is thrown inside the try block, so the catch below logs it and
      // rethrows it wrapped in a new TemplateException with the general properties message.
      if (targetElem == null) {
        if (isLoggingError()) {
          logError(getResourceBundle().getString(
              "template.error.noTargetExpression"));
        }
        throw new TemplateException(getResourceBundle().
            getString("template.error.propertiesErrorLogNoParam"));
      }
      
      // Modify the tree based on the template form inputs
      if (sortOrder != null) {
        // getElementsByTagName searches all descendants, but only the first up-to-and-including
        // element gets the sort order.
        NodeList upToElems = targetElem.getElementsByTagName("up-to-and-including");
        if (upToElems != null && upToElems.getLength() > 0) {
          Element upToAndIncludingElem = (Element)upToElems.item(0);
          upToAndIncludingElem.setAttribute("sort-order", sortOrder);
        }
        
        NodeList iteratorElems = targetElem.getElementsByTagName("iterator");
        // "next" elements are used only when no "iterator" exists. Every matching element gets the
        // sort order, not just the first.
        if (iteratorElems == null || iteratorElems.getLength() == 0) {
          iteratorElems = targetElem.getElementsByTagName("next");
        }
        if (iteratorElems != null) {
          for (int i = 0; i < iteratorElems.getLength(); i++) {
            Element iteratorElem = (Element)iteratorElems.item(i);
            iteratorElem.setAttribute("sort-order", sortOrder);
          }
        }
      }
      
	// Get the PMDL and do the output
	String pmdl = descriptionBuilderService.convertElementToString(targetElem);
if (isLoggingDebug()) {
  logDebug("pmdl:" + pmdl);
}
      // Index 0 holds the PMDL before the end tag and index 1 the end tag, so iterator PMDL can be
      // placed between them inside the target.
      String[] outputParts = PromotionTemplateTools.splitOutEndTag(pmdl);
      // containsKey, not a non-null value, decides the split. A caller that pre-seeds the
      // endTarget key gets the end tag in a separate entry and can append more PMDL before it;
      // reverseTranslateOutputValues joins the two again.
      if (pOutputNameValueMap.containsKey(getEndTargetOutputName()) ) { 
        if (null != iteratorPMDL && !"".equals(iteratorPMDL))
          pOutputNameValueMap.put(getTargetOutputName(), outputParts[0] + iteratorPMDL);
        else
          pOutputNameValueMap.put(getTargetOutputName(), outputParts[0]);
        pOutputNameValueMap.put(getEndTargetOutputName(), outputParts[1]);
      }
      else if (null != iteratorPMDL && !"".equals(iteratorPMDL)) {
          // Without a split, the iterator PMDL is inserted before the end tag in the single target
          // string.
          pOutputNameValueMap.put(getTargetOutputName(), 
        		  outputParts[0] + iteratorPMDL + outputParts[1]);
      }
      else {
          pOutputNameValueMap.put(getTargetOutputName(), pmdl);
      }
    } catch (Exception e) {
      // A description builder failure is returned, not thrown, as a form error under GENERAL_ERROR
      // with the exception message as argument {0}. Any other exception is logged and rethrown.
      if (e instanceof DescriptionBuilderException) {
        String errorMessage = MessageFormat.format(getResourceBundle().
		getString("template.error.propertiesError"), e.getMessage());
        Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>();
        List<Object> errors = new ArrayList<Object>();
        errors.add(errorMessage);
        errorMap.put(GENERAL_ERROR, errors);
        return errorMap;
      }
      
      if (isLoggingError()) {
        logError(getResourceBundle().getString("template.error.offerError"), e);
      }
      throw new TemplateException(getResourceBundle().
				  getString("template.error.propertiesError"), e);
    }
    // null signals success to the caller.
    return null;
  }
  
  /**
   * Reads the target PMDL from the output values (or the pmdlRule
   * property), sets the sort order element from it and passes the
   * PMDL to the expression service.
   *
   * @return a Map of errors, or null if there are none.
   */
  public Map<String, List<Object>> reverseTranslateOutputValues(
      Map<String, ElementState> pInputNameElementStateMap, 
      Map<String, String> pOutputNameValueMap,
      Object pItemPropertyInfo,
      Map<String, String> pAttributes) 
      throws TemplateException {
    if (isLoggingDebug()) {
      logDebug("reverseTranslateOutputValues()");
    }

    String pmdl = null;
    // Kept non-null so the catch block below can add entries; on success it is replaced by the
    // expression service's result.
    Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>(1);
    
    // check parameters
    if (pInputNameElementStateMap == null) {
      if (isLoggingError()) {
        logError(getResourceBundle().getString(
          "template.error.nullInputNameElementStateMap"));
      }
      // A null input map is logged and reported as no errors.
      return null;
    }
    
    if (pOutputNameValueMap != null && pOutputNameValueMap.size() >= 1) {
	// A null or empty output map leaves pmdl null, so the pmdlRule lookup below is used.
	pmdl = (String)pOutputNameValueMap.get(getTargetOutputName());
    }

    if (pmdl != null) {
      String endQualifierPMDL = (String)pOutputNameValueMap.get(getEndTargetOutputName());
      if (endQualifierPMDL != null) {
        // Rejoins the end tag that translateInputValues stored separately, giving one complete
        // PMDL string.
        pmdl += endQualifierPMDL;
      }
    }
  
    if (pmdl == null) {
      // Precondition: when no target PMDL is in the output map, pItemPropertyInfo must be a Map,
      // and the PMDL comes from its pmdlRule entry.
      Map promoPropertiesMap = (Map) pItemPropertyInfo;
      pmdl = (String) promoPropertiesMap.get("pmdlRule");
    }
    if (pmdl == null) {
      return null;
    }
    
if (isLoggingDebug()) {
	logDebug("pmdl:" + pmdl);
}
    
    boolean isGiftWithPurchase = false;
    SubExpressionModel model = null;
    try {
      ElementState sortOrderElementState = 
        (ElementState)pInputNameElementStateMap.get(getSortOrderInputName());
      // The PMDL is parsed only when a sort order element exists. Without it the model stays null
      // and gift-with-purchase is never detected, so the plain setPricingModelTargetText(pmdl)
      // call is made.
      if (sortOrderElementState != null) {
        Document doc = getPromotionExpressionService().getDescriptionParserService().convertStringToDOM(pmdl);
        NodeList targets = doc.getElementsByTagName("target");
        if (targets.getLength() > 0) {
          Element targetElem = (Element)targets.item(0);
          NodeList iterators = targetElem.getElementsByTagName("up-to-and-including");
          // A union element under target marks a gift-with-purchase offer,
          // whose target text is not passed to the expression service.
          NodeList unionElems = targetElem.getElementsByTagName("union");
          if (unionElems.getLength() > 0) {
            isGiftWithPurchase = true;
          }
          NodeList groupIterator = targetElem.getElementsByTagName("group-iterator");

          // A group-iterator anywhere under the target selects the group model, matching the
          // calculator type choice on the forward path.
          if (groupIterator.getLength() > 0) {
            model = (SubExpressionModel)getDiscountTypeExpressionModels().get(GROUP);
          }
          else {
            model = (SubExpressionModel)getDiscountTypeExpressionModels().get(DEFAULT);
          }
          // up-to-and-including takes precedence over iterator, and only the first match is read.
          // "next" is not consulted here, unlike the forward path.
          if (iterators.getLength() == 0) {
            iterators = targetElem.getElementsByTagName("iterator");
          }
          if (iterators.getLength() > 0) {
            Element iterator = (Element)iterators.item(0);
            // DOM getAttribute returns "" for a missing attribute, so a target without sort-order
            // leaves the element value untouched.
            if (! iterator.getAttribute("sort-order").equals("")) {
              // e.g. "ascending" becomes "lowest" and "descending" becomes "highest" for the form.
              String sortOrder = convertSortOrder(iterator.getAttribute("sort-order"));
              sortOrderElementState.setValue(sortOrder);
            }
          }
        }
      }
      // Gift-with-purchase targets are never passed to the expression service, so no service
      // errors are reported for them.
      if (! isGiftWithPurchase) {
       if (model != null) {
          errorMap = getPromotionExpressionService().setPricingModelTargetText(pmdl, model.getSubExpression());
         } else {
	  errorMap = getPromotionExpressionService().setPricingModelTargetText(pmdl);
         }
      }
    } catch (Exception e) {
      if (isLoggingError()) {
        logError(e);
      }

      // Any failure, including PMDL that cannot be parsed, returns the raw PMDL under
      // RAW_PMDL_FORM plus a nonfatal translator message instead of throwing.
      List<Object> errorlist = new ArrayList<Object>();
      errorlist.add(pmdl);
      errorMap.put(RAW_PMDL_FORM, errorlist);
      List<Object> translatorErrorList = new ArrayList<Object>();
      translatorErrorList.add(TranslatorUtils.getResourceErrorMessage(TranslatorUtils.NONFATAL_TRANSLATOR_ERROR));           
      errorMap.put(TranslatorUtils.NONFATAL_TRANSLATOR_ERROR, translatorErrorList);
    }
    // An empty error map is reported as null, meaning no errors.
    return (errorMap.isEmpty() ? null : errorMap);
  }
  
  /**
   * <code>convertSortOrder</code> converts the old sort order value
   * to the new value (eg, LOWEST to ASCENDING) or
   * converts a new sort order value to the old value (eg,
   * ASCENDING to LOWEST). Any other value converts to HIGHEST.
   *
   * @param pValue a String containing the old or new sort order value
   * @return a String containing the converted value
   */
  protected String convertSortOrder(String pValue) {
    if (pValue == null) {
      return null;
    }
    if (pValue.equals(SORT_ORDER_LOWEST)) {
      return SORT_ORDER_ASCENDING;
    }
    if (pValue.equals(SORT_ORDER_ASCENDING)) {
      return SORT_ORDER_LOWEST;
    }
    if (pValue.equals(SORT_ORDER_HIGHEST)) {
      return SORT_ORDER_DESCENDING;
    }
    // Any other value, including "descending" and "", becomes "highest". Only null yields null.
    return SORT_ORDER_HIGHEST;
  }
}
