package atg.remote.promotion.template.service;

import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.pricing.PricingModelProperties;
import atg.commerce.promotion.template.PromotionTemplateManager;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.RefreshUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.remote.assetmanager.operations.model.RepositoryOperationResultState;
import atg.remote.promotion.expreditor.PromotionExpressionService;
import atg.remote.promotion.template.contentSource.ContentSource;
import atg.remote.promotion.template.eventHandlers.EventHandler;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.model.DataItem;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.ElementStates;
import atg.remote.promotion.template.model.MultiElementTranslatorState;
import atg.remote.promotion.template.model.PromotionTemplateStateFactory;
import atg.remote.promotion.template.model.PropertyState;
import atg.remote.promotion.template.model.ResourceBundleState;
import atg.remote.promotion.template.model.TemplateListState;
import atg.remote.promotion.template.model.TemplateState;
import atg.remote.promotion.template.translators.ElementTranslator;
import atg.remote.promotion.template.translators.MultiElementTranslator;
import atg.remote.promotion.template.validators.Validator;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.editingtemplate.TemplateException;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * This class forwards promotion template calls from the front end
 * to the promotionTemplateManager Object.
 */
public class PromotionTemplateService
  extends GenericService
{

  /** Class Version string */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/service/PromotionTemplateService.java#4 $$Change: 1179550 $";

  /**
   * Error map key for errors not tied to a single element.
   */
  static final String GENERAL_ERROR = "general_error";
  static final String CQ_ITEM_TYPE = "closenessQualifier";
  static final String NAME_PROPERTY = "name";
  /**
   * Used both as the key in the client's closeness qualifier maps and as the repository property
   * name.
   */
  static final String PMDL_PROPERTY = "pmdlRule";
  static final String PROMOTION_EXP_SERV_PATH = "/atg/remote/promotion/expreditor/PromotionExpressionService";
  static final String PRODUCT_CATALOG_PATH = "/atg/commerce/catalog/ProductCatalog";
  static final String TEMPLATE = "template";
  /**
   * Error key dropped from reverse-translation errors unless the template is advanced.
   */
  static final String RAW_PMDL_FORM = "show_rawPmdl_form";
  /**
   * Key in each template's information map that names its resource bundle.
   */
  static final String RESOURCE_BUNDLE_KEY = "resource-bundle";
  /** promotionTemplate manager Object */
  private PromotionTemplateManager mPromotionTemplateManager;

  /**
   * This method retrieves the promotionTemplateManager,
   *
   * @return promotionTemplateManager this atg.commerce.promotion.template.PromotionTemplateManager
   *         instance.
   */
  public PromotionTemplateManager getPromotionTemplateManager() {
    return mPromotionTemplateManager;
  }
  // End of getPromotionTemplateManager

  /**
   * This method sets the promotionTemplateManager,
   *
   * @param pPromotionTemplateManager The new promotionTemplateManager
   */
  public void setPromotionTemplateManager(
    final PromotionTemplateManager pPromotionTemplateManager)
  {
    this.mPromotionTemplateManager = pPromotionTemplateManager;
  }
  // End of setPromotionTemplateManager

  private PricingModelProperties mPricingModelProperties;
  
  /**
   * This method retrieves the mPricingModelProperties instance,
   * @return  mPricingModelProperties The mPricingModelProperties instance
   */
  public PricingModelProperties getPricingModelProperties() {
    return mPricingModelProperties;
  }

  /**
   * This method sets the mPricingModelProperties instance,
   * @param pPricingModelProperties The mPricingModelProperties instance
   */
  public void setPricingModelProperties(
    PricingModelProperties pPricingModelProperties)
  {
    this.mPricingModelProperties = pPricingModelProperties;
  }
  
  /**
   * Keys are promotion types and values are template locations; isAdvancedTemplate compares
   * template IDs against the values.
   */
  private Map<String, String> mAdvancedPromotionTemplateLocations;

  /**
   * @return the map of promotion types to advanced template locations
   */
  public Map<String, String> getAdvancedPromotionTemplateLocations() {
    return mAdvancedPromotionTemplateLocations;
  }

  /**
   * This property indicates which templates are "advanced", keyed by promotion type.
   * @param pAdvancedPromotionTemplateLocations the map of promotion types to advanced template locations
   */
  public void setAdvancedPromotionTemplateLocations(
      Map<String, String> pAdvancedPromotionTemplateLocations) {
    mAdvancedPromotionTemplateLocations = pAdvancedPromotionTemplateLocations;
  }

  /**
   * Null means createClosenessQualifiers falls back to the display name property of the
   * closenessQualifier item descriptor.
   */
  private String mWritableUpsellNameProperty = null;
  private PromotionTemplateTools mPromotionTemplateTools;

  /**
   * @return the name of the property to be populated in closeness qualifiers
   */
  public String getWritableUpsellNameProperty() {
    return mWritableUpsellNameProperty;
  }

  /**
   * This method sets the value of the property name that the Promotion
   * Template Service should add to new "Upsell" closeness qualifiers.
   * @param pWritableUpsellNameProperty The name of the property to be populated in closeness qualifiers.
   */
  public void setWritableUpsellNameProperty(String pWritableUpsellNameProperty) {
    mWritableUpsellNameProperty = pWritableUpsellNameProperty;
  }

  /**
   * @return the promotionTemplateTools
   */
  public PromotionTemplateTools getPromotionTemplateTools()
  {
    return mPromotionTemplateTools;
  }

  /**
   * @param pPromotionTemplateTools the promotionTemplateTools to set
   */
  public void setPromotionTemplateTools(PromotionTemplateTools pPromotionTemplateTools)
  {
    mPromotionTemplateTools = pPromotionTemplateTools;
  }

  /**
   * This method returns the name of the property within the promotion template's property placeholder map
   * that corresponds to a specified placeholder.
   * @param pPlaceholderName Name of the placeholder for which to get the corresponding property name.
   * @param pPropertyPlaceholderMap The property placeholder map to look in.
   * @return Returns the name of the property that uses the specified placeholder in the tempalte.
   */
  private String getPropertyNameForPlaceholder(String pPlaceholderName, Map<String,Object> pPropertyPlaceholderMap) {
      //For each property:placeholder combo in the map
      for (Map.Entry<String, Object> entry : pPropertyPlaceholderMap.entrySet()) {
          //Make sure it is a list
          if(entry.getValue() instanceof List){
            //List is as expected (only one entry)
            ArrayList placeholderList = (ArrayList) entry.getValue();
            //Make sure the only item in the list is a String
            if(placeholderList.size() == 1 && placeholderList.get(0) instanceof String){
              //Get the placeholder for this property
              String placeholderName = (String) placeholderList.get(0);
                //If the placeholder matches pPlaceholderName, we found it!
              if(placeholderName.equals(pPlaceholderName)){
                //Return the name of the property the placeholder belongs to.
                return entry.getKey();
              } 
            }
        }
      }
      //If we get this far no mapping was found!
      return null;
  }
  
  /**
   * This method handle a call for reverse translation needed for page population
   * @param pElementStates this atg.remote.promotion.template.model.ElementStates instance
   * @return ElementStates ElementState objects shoul have its world value
   */
  public ElementStates getUIPopulationInfo(ElementStates pElementStates)
  {
    // Reverse-translates stored values back into front-end element values. The multi-element
    // reverse translation runs first, over the same ElementState objects that doReverseTranslation
    // reads next. Failures never propagate: they are returned in the errors map, and after an
    // exception the returned object has no element list.
    ElementStates elementStates = new ElementStates();
    ArrayList<ElementState> reverseTranslatedElementStateList = new ArrayList<ElementState>();
    // Get all elements, all have to do is translate their value property. Just direct reverse translation from world values to front end values
    ArrayList<MultiElementTranslatorState> multiElementTranslatorStateList = pElementStates.getMultiElementTranslatorStateList();
    String templateID = pElementStates.getTemplateID();
    Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>();
    ArrayList<ElementState> elementStateList = pElementStates.getElementStateList();
    Object itemPropertyInfo = pElementStates.getItemPropertyInfo();

    try
    {
      // The map is keyed by template property name. getPropertyNameForPlaceholder only matches
      // entries whose value is a list holding exactly one String placeholder name.
      Map<String, Object> propertyPlaceholderMap = getPromotionTemplateManager().getPropertyPlaceholdersMap(templateID);

      //Call the multi element reverse translation
      doMultiElementReverseTranslation(elementStateList, multiElementTranslatorStateList, propertyPlaceholderMap, itemPropertyInfo, errorMap);

      //Reverse translate the property "value" back into the front end properties
      reverseTranslatedElementStateList = doReverseTranslation(elementStateList, propertyPlaceholderMap, itemPropertyInfo, errorMap);

      elementStates.setElementStateList(reverseTranslatedElementStateList);
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }

      String errorMessage = "An Error Occured while building the Promotion Properties, check error log for details";
      // When a bundle map is found, its text replaces the English default.
      Map<String, String> resourceBundleMap = getResourceBundleMap(itemPropertyInfo);
      if (null != resourceBundleMap)
      {
        errorMessage = resourceBundleMap.get("template.error.propertiesErrorLogNoParam");
      }
      updateErrorMap(errorMap, GENERAL_ERROR, errorMessage);
    }

    // Add errors to elementStates object
    elementStates.setErrors(errorMap);

    return elementStates;
  }

  /**
   * Internal helper method for reverse translation.
   * @param pElementStateList List of ElementState objects that referenced elements.
   * @param pPropertyPlaceholderMap Promotion template property placeholder map.
   * @param pItemPropertyInfo The DataItem objects for the item-level properties.
   * @param pErrorMap Location to add error messages.
   * @return Returns the reverse translated ArrayList of ElementState objects.
   * @throws Exception Throws exceptions on errors during reverse translation process.
   * @see PromotionTemplateService.getUIPopulationInfo() 
   */
  private ArrayList<ElementState> doReverseTranslation(ArrayList<ElementState> pElementStateList, Map pPropertyPlaceholderMap, Object pItemPropertyInfo
      , Map<String, List<Object>> pErrorMap) throws TemplateException, Exception
  {
    ArrayList<ElementState> reverseTranslatedElementStateList = new ArrayList<ElementState>();
    // Declared outside the loop, so the value carries over. An element whose placeholder name is
    // null gets the property name set for the last earlier element that had one, or null if none
    // did. An element whose placeholder matches no property gets null.
    String propertyName = null;
    //For each element
    for (int i = 0; i < pElementStateList.size(); i++)
    {
      //Create an ElementState object to hold the reverse translated output
      ElementState reverseTranslatedElementState = new ElementState();
      //Get the original ElementState object from the input
      ElementState elementState = pElementStateList.get(i);
      //Get the ElementTranslator, to which all reverse translation calls will be routed.
      String translatorPath = elementState.getTranslatorPath();
      //Get the ID of the element being processed.
      String elementID = elementState.getElementID();
      //Output variable
      Object reverseTranslatedValue;
      //Make sure the translator path is specified
      if (translatorPath != null && !(translatorPath.trim().equals("")))
      {
        //Get the placeholder value from the ElementState object (the binding of the element)
        String placeholderValue = (String) elementState.getValue();
        //Set up request
        DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
        //Resolve the ElementTranslator component to which reverse translation will be routed
        ElementTranslator translator = (ElementTranslator) request.resolveName(translatorPath);
        //If we found the element translator, attempt reverse translation
        if (translator != null)
        {
          //Perform reverse translation and record the returned value
          reverseTranslatedValue = translator.reverseTranslatePlaceholderValue(elementID, placeholderValue, pElementStateList, pItemPropertyInfo, pErrorMap);
        }
        //If we could not find the translator component
        else
        {
          //Output is equal to the placeholder value since we couldn't find a translator object to run
          reverseTranslatedValue = placeholderValue;
          //Build the error message and add it to the error map
          String errorString = "Could not find ElementTranslator:" + translatorPath + " for this element";
          if (isLoggingError())
          {
            logError("getUIPopulationInformation - " + errorString);
          }
          // A missing translator does not stop the loop. The element keeps its raw placeholder
          // value, and the error is filed under its element ID.
          updateErrorMap(pErrorMap, elementID, errorString);
        }
      }
      //If no translatorPath was specified, the output is the same as the world value currently bound to this element
      else
      {
        //The value to which the element is bound is simply the ElementStates element value
        reverseTranslatedValue = elementState.getValue();
      }
      
      //Get the placeholder name for this element if it has one to perform property name lookup
      String placeholderName = elementState.getPlaceholderName();
      
      //If we have a placeholder use it to look up the name of the property in the promotion template the element is bound to
      if(placeholderName != null){
        //Find out what the name of the promotion template property is. Needed for populating front end 
        propertyName = getPropertyNameForPlaceholder(placeholderName,pPropertyPlaceholderMap);
      }
      
      //Set up and add the reverse translated ElementState object to the list of output ElementState objects
      reverseTranslatedElementState.setElementID(elementID);
      // Only ID, type, property name and value are carried over. The translator, validator and
      // placeholder settings of the input element are not copied into the output.
      reverseTranslatedElementState.setElementType(elementState.getElementType());
      reverseTranslatedElementState.setItemPropertyName(propertyName);
      reverseTranslatedElementState.setValue(reverseTranslatedValue);
      reverseTranslatedElementStateList.add(reverseTranslatedElementState);
    }

    return reverseTranslatedElementStateList;
  }

  /**
   * This method handle a call for getting th list of available templates
   *
   * @return templateList List of available templates for the promotion
   */
  public TemplateListState getTemplateList(String pPromotionType)
  {
    // Failures while building the list are logged and give a null result. The outer handler only
    // turns into a RuntimeException what escapes the inner block.
    try
    {
      if (isLoggingDebug())
        {
          logDebug("getTemplateList: promotionType=" + pPromotionType);
        }
        List<String> mTemplateList = null;
        TemplateListState mTemplateListState = null;
        try
        {
          Map<String, Map> templatePropertyMap =
            getPromotionTemplateManager().getTemplateInfoForUI(pPromotionType);
          // Bundle names are collected without duplicates so each bundle is loaded once. Three
          // templates sharing one bundle give one ResourceBundleState.
          List resourceList = new ArrayList();

          for (String key : templatePropertyMap.keySet() )
          {
            String templateID = key;
            Map templateInformation = templatePropertyMap.get(templateID);
            if (templateInformation.containsKey(RESOURCE_BUNDLE_KEY) )
            {
              String resourceName =
                (String) templateInformation.get(RESOURCE_BUNDLE_KEY);
              if (!resourceList.contains(resourceName))
              {
                  resourceList.add(resourceName);
              }
            }
          }
          Iterator iterator = resourceList.iterator();
          ArrayList<ResourceBundleState> resourceBundleStateList = new ArrayList<ResourceBundleState>();
          while (iterator.hasNext() )
          {
            resourceBundleStateList.add(getResourceBundle((String) iterator.next() ) );
          }
          mTemplateListState = PromotionTemplateStateFactory.createTemplateListState(templatePropertyMap,resourceBundleStateList);
        }
        catch (Exception e)
        {
          if (isLoggingError())
          {
            logError(e);
          }
        }
        return mTemplateListState;
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      throw new RuntimeException(e);
    }
  }
  // End getTemplateList

  /**
   * This method handle a call for getting the Template UI Description for a particular
   * template
   *
   * @param pTemplateID String with the templateID
   * @return template UI Desc. for this template
   */
  public TemplateState getTemplate(String pTemplateID)
  {
    // Same pattern as getTemplateList: a failing lookup or factory call is logged and null is
    // returned.
    try
    {
      if (isLoggingDebug())
      {
        logDebug("getTemplate: templateID=" + pTemplateID);
      }

      String mTemplateUIDescription = null;
      TemplateState mTemplateState = null;
      try
      {
        mTemplateUIDescription =
          getPromotionTemplateManager().getTemplateUIDescription(pTemplateID);

        // Create TemplateState object
        mTemplateState =
          PromotionTemplateStateFactory.createTemplateState(mTemplateUIDescription);
      }
      catch (Exception e)
      {
        if (isLoggingError())
        {
          logError(e);
        }
      }

      return mTemplateState;
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      throw new RuntimeException(e);
    }
  }
  // End of getTemplate

  /**
   * This method will dispatch the content calls to the ContentSource implementation
   * @param pNucleusPath String to mark the path to the Content Source component
   * @param pElementID String to identify the calling element
   * @param pElementType Element type type of element
   * @param pPromotionType String with the type of promotion item in context
   * @return ContentState atg.remote.promotion.template.model.ContentState which holds list of content information
   */
  public ContentState getContent(
    String pNucleusPath,
    String pElementID,
    String pElementType,
    String pPromotionType)
  {
    try
    {
      if (isLoggingDebug())
      {
        logDebug(
          "getContentSource elementID=" + pElementID
          + " Nucleus Path:" + pNucleusPath + " Element Type:" + pElementType);
      }

      ContentState contentState = null;
      try
      {
        // Resolved through the global Nucleus rather than the request. A path that resolves to
        // nothing or to another type fails inside this try, is logged, and the call returns null.
        ContentSource contentSource =
          (ContentSource) Nucleus.getGlobalNucleus().resolveName(
            pNucleusPath);
        contentState =
          contentSource.getContent(pElementID, pElementType, pPromotionType);
      }
      catch (Exception e)
      {
        if (isLoggingError())
        {
          logError(e);
        }
      }

      return contentState;
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      throw new RuntimeException(e);
    }
  }
  // End of getContent

  /**
   * This method will dispatch the content calls to the ContentSource implementation with additional objects passed as parameter.
   * @param pNucleusPath String to mark the path to the Content Source component
   * @param pElementID String to identify the calling element and contentID
   * @param pElementType String to tell the type of element that performed the call
   * @param pPromotionType String with the type of promotion item in context
   * @param pAdditionalParams Object with additional information to be analyzed by the content source.
   * @return ContentState atg.remote.promotion.template.model.ContentState which holds list of content information
   */
  public ContentState getContentWithObjectParam(
    String pNucleusPath,
    String pElementID,
    String pElementType,
    String pPromotionType,
    Object pAdditionalParams)
  {
    try
    {
      if (isLoggingDebug() )
      {
        StringBuffer sb = new StringBuffer("Entered getContentWithObjectParam(): ");
        sb.append("[pNucleusPath=").append(pNucleusPath).append("]");
        sb.append("[pElementID=").append(pElementID).append("]");
        sb.append("[pElementType=").append(pElementType).append("]");
        sb.append("[pPromotionType=").append(pPromotionType).append("]");
        sb.append("[pAdditionalParams=").append(pAdditionalParams).append("]");
        logDebug(sb.toString() );
      }

      ContentState contentState = null;
      try
      {
        // Same resolution rule as getContent: failures are logged and null is returned.
        ContentSource contentSource = (ContentSource) Nucleus.getGlobalNucleus().resolveName(pNucleusPath);
        contentState = contentSource.getContentWithObjectParam(pElementID, pElementType, pPromotionType,  pAdditionalParams);
      }
      catch (Exception e)
      {
        logError(e);
      }

      if (isLoggingDebug() )
      {
        StringBuffer sb = new StringBuffer("Leaving getContentWithObjectParam(): ");
        sb.append(" Returning  contentState = ").append(contentState);
        logDebug(sb.toString() );
      }

      return contentState;

    }
    catch (Exception e)
    {
      if (isLoggingError() )
      {
        logError(e);
      }
      throw new RuntimeException(e);
    }
  }

  /**
   * This method handle the final step of the Promotion Template building process.
   * It will return the list of Properties to be bound to a promotion,
   * setting the validation type and property types.
   *
   * Validation is performed for each UI element and the validator components to use, are stored on the
   * {@link ElementState#getValidatorPath()} attribute.
   *
   * Placeholder mapping and conversion for setting properties is performed by ElementTranslator components.
   * The ElementState for each UI element that requires conversions has the ElementTranslator to be used
   * via the {@link ElementState#getTranslatorPath()} attribute.
   *
   * @param pElementStates this atg.remote.promotion.template.model.ElementStates instance
   * @return PropertyState atg.remote.promotion.template.model.PropertyState which holds
   * list of Elements and its values for the configured template
   */
  public PropertyState getPromotionProperties(ElementStates pElementStates)
  {
  
    try
    {
      if (isLoggingDebug())
      {
        logDebug("getPromotionProperties: with elementStates " + pElementStates);
      }
      
      PropertyState propertyState = new PropertyState();
      Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>();
      
      String templateID = pElementStates.getTemplateID();
      Object itemPropertyInfo = pElementStates.getItemPropertyInfo();
      ArrayList<ElementState> elementStateList = pElementStates.getElementStateList();
      ArrayList<MultiElementTranslatorState> multiElementTranslatorStateList =  pElementStates.getMultiElementTranslatorStateList();
      // Validate user input first before translation of value
      Boolean passValidation = validateUserInput(errorMap, elementStateList,itemPropertyInfo);
      // One failed element ends the call before any translator runs; the client gets only the
      // validation errors.
      if (!passValidation)
      {
        propertyState.setErrors(errorMap);
        return propertyState;
      }

      // Keys should be property placeholders
      Map<String, String> placeholderValueMap = createPlaceholderValueMap(errorMap, elementStateList,multiElementTranslatorStateList,itemPropertyInfo);

      // Any entry at all stops the build here. That includes the general error validateUserInput
      // adds on an exception while still returning true, and the error for a non-String translated
      // value.
      if (errorMap.size() >= 1)
      {
        propertyState.setErrors(errorMap);
        return propertyState;
      }
      
      // query for the template properties
      try
      {
        // Keys of placeholderValueMap are placeholder names, not property names.
        Map<String, Object> propertyMap = getPromotionTemplateManager().getAllProperties(templateID, placeholderValueMap);

        // A null result is replaced by an empty map so a PropertyState is still built for the
        // template.
        if (propertyMap == null)
        {
          propertyMap = new HashMap<String, Object>();
          String errorMessage = "No properties were returned from the template./n"
            + "Either the template has no properties or not enough information "
            + "was received to populate the item properties section."; 
          
          Map<String, String> resourceBundleMap = getResourceBundleMap(itemPropertyInfo);
          
          if (null != resourceBundleMap)
          {
            errorMessage = resourceBundleMap.get("template.error.noTemplateProperties");
          }
          updateErrorMap(errorMap, GENERAL_ERROR, errorMessage);
        }
        // The built state replaces the one created at the start of the call.
        propertyState =
          PromotionTemplateStateFactory.createPropertiesState(propertyMap,
            templateID, placeholderValueMap, mPricingModelProperties);
        if (errorMap.size() >= 1)
        {
          propertyState.setErrors(errorMap);
        }
      }
      catch (Exception e)
      {
        if (isLoggingError())
        {
          logError(e);
        }
        String errorMessage = "There was a problem building the item properties, please check server error log for details.";
        Map<String, String> resourceBundleMap =  getResourceBundleMap(itemPropertyInfo);
        
        if (null != resourceBundleMap)
        {
          errorMessage = resourceBundleMap.get("template.error.buildingProblem");
        }
        updateErrorMap(errorMap, GENERAL_ERROR, errorMessage);
        propertyState.setErrors(errorMap);
      }
      return propertyState;
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      throw new RuntimeException(e);
    }
  }
  // End of getPromotionProperties
  
  /**
   * This method is a wrapper for {@link PromotionTemplateManager#getProperty(String, String, Map, boolean)}
   *
   * @param pPropertyName Name of the property to retrieve.
   * @param pTemplateId ID of the template that the property belongs to.
   * @param pPlaceholders Placeholder values to set when generating the property.
   * @param pReplaceEmtpyPlaceholders Indicates if placeholders with no values should be replaced.
   * @return Returns the value of the property, or null if it could not be retrieved.
   */
  public Object getPromotionProperty(String pPropertyName, String pTemplateId,
                                     Map<String, String> pPlaceholders,
                                     boolean pReplaceEmtpyPlaceholders)
  {
    // Only TemplateException is turned into null, with debug-level logging; other exceptions reach
    // the caller.
    try
    {
      return getPromotionTemplateManager().getProperty(pPropertyName,
        pTemplateId, pPlaceholders, pReplaceEmtpyPlaceholders);
    }
    catch (TemplateException e)
    {
      if (isLoggingDebug())
      {
        logDebug("There was a problem getting the property " + pPropertyName
          + " from the promotion " + pTemplateId + ". " + e.getMessage());
      }
    }
    return null;
  }// End of getPromotionProperty

  /**
   * This method creates closeness qualifier items inline.
   * @param pPromotionId ID of the promotion being created. Not used.
   * @param pClosenessQualifierList List of hashes containing name and PMDL values for new closeness qualifier items.
   * @return Returns a RepositoryOperationResultState object to supply refresh info.
   */
  public RepositoryOperationResultState createClosenessQualifiers(
    String pPromotionId, List<Map> pClosenessQualifierList)
  {
    // Creates one closenessQualifier item per map. Each map's "name" value goes to the upsell name
    // property and its "pmdlRule" value to pmdlRule. pPromotionId is not read.
    RepositoryOperationResultState results = new RepositoryOperationResultState();
    boolean errors = false;
    String upsellNameProperty = getWritableUpsellNameProperty();
    // An unset property means the display name property of the closenessQualifier item descriptor
    // is used instead.
    if (upsellNameProperty == null){
        try{
            upsellNameProperty = getPromotionTemplateTools().getProductCatalog().
               getItemDescriptor(CQ_ITEM_TYPE).getDisplayNameProperty().getName();
        } catch (RepositoryException re){
            errors = true;
            if(isLoggingError()) {
                logError("Unable to get display name for closeness qualifier item type.");
            }
        }
    }
    // If that lookup failed, no items are created and only the generic error is returned.
    if(upsellNameProperty != null){
      // Create a CQs with the given names and PMDL rules
      MutableRepository productCatalog = getPromotionTemplateTools().getProductCatalog();
      for (Map cqProperties: pClosenessQualifierList){
        MutableRepositoryItem closenessQualifier = null;
        // A failure on one map is logged and the loop goes on; items added before it stay added.
        try{
            closenessQualifier = productCatalog.createItem(CQ_ITEM_TYPE);
            closenessQualifier.setPropertyValue(upsellNameProperty, 
                    cqProperties.get(NAME_PROPERTY));
            closenessQualifier.setPropertyValue(PMDL_PROPERTY,
                    cqProperties.get(PMDL_PROPERTY));
            productCatalog.addItem(closenessQualifier);
            // Each added item is recorded in the refresh info so the client can refresh it.
            RefreshUtils.addChangeDetails(results.getRefreshInfo(), 
                    AssetUtils.createAssetURI(closenessQualifier), true, false, false);
        } catch (RepositoryException e){
            errors = true;
            if(isLoggingError()) {
                logError("Failed to create mutable repository item of type " + CQ_ITEM_TYPE);
            }
        } catch (AssetResolverException e){
            errors = true;
            if(isLoggingError()) {
                logError("Failed to create asset URI for " + CQ_ITEM_TYPE);
            }
        }
      }
    }
    // One generic message is returned however many items failed; the details are only in the log.
    if(errors){
        // The errors have been logged; we can't tell what failed at this point,
        // so just add a generic error back to the front end.
        String message = AssetManagerResources.format("operation.generic.serverError", ServletUtil.getCurrentRequest());
        results.addErrorMessage(message, null);
    }
    return results;
  }

  /**
   * Returns the location of the advanced UI populator for a target item descriptor;
   * uses advancedPromotionTemplateLocations internally. Note that the original
   * map isn't iterated in the order the locations are configured, so one should ensure
   * there's no chance of overlap.
   *
   * @param pPromotionType The item descriptor reprsenting purchase promotions.
   * @return The advanced promotion template location for the provided promotion type, or null if none is configured.
   */
  public String getAdvancedPromotionTemplateLocation(String pPromotionType) {
    if (isLoggingDebug())
      logDebug("getAdvancedPromotionTemplateLocation: for promotion type " + pPromotionType);
    // A null or empty type gives null without looking at the configuration.
    if (pPromotionType == null || pPromotionType.length() == 0) {
      return null;
    }
    if (getAdvancedPromotionTemplateLocations() != null) {
     // Attempt a quick lookup to see if this is an exact match. 
     if (getAdvancedPromotionTemplateLocations().containsKey(pPromotionType)) {
       return getAdvancedPromotionTemplateLocations().get(pPromotionType);
     }
     // If we don't have an exact match, iterate through the whole list. 
      for (Map.Entry<String, String> entry : mAdvancedPromotionTemplateLocations.entrySet()) {
       if (getPromotionTemplateTools().isTypeOfItemDesc(pPromotionType, entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    if (isLoggingDebug()) 
      logDebug(  "No configuration has been provided for the given promotion type; returning null.");
    return null;
  
  }
  
  /**
   * Returns whether or not the provided template is a "advanced" template,
   * which means you should only see it if you elect to see advanced templates
   * in the list.
   *
   * @param pTemplateID The template ID to attempt a check on.
   * @return true if the template ID matches one of the configured advanced templates.
   */
  public boolean isAdvancedTemplate(String pTemplateID) {
  if (isLoggingDebug()) {
    logDebug("isAdvancedTemplate with template id:"+pTemplateID);
  }
  // Checks the map values, not its keys, so the template ID has to equal a configured location
  // string.
  if ((getAdvancedPromotionTemplateLocations() != null) && 
    (getAdvancedPromotionTemplateLocations().containsValue(pTemplateID))) {
  return true;
  }
  
  return false;
  }
  
  /**
   * Internal helper method for performing validations
   * @param pErrorMap  Error messages
   * @param pElementStateList List of ElementState objects that referenced elements
   * @param pItemPropertyInfo the values of available item properties
   * @return passedValidation True if validation passed, false otherwise
   */
  private Boolean validateUserInput(Map pErrorMap, ArrayList pElementStateList, Object pItemPropertyInfo)
  {
    Boolean passedValidation = true;
    // This is not reset per element. An element without a validator path keeps the previous
    // result, which can only repeat a failure already counted in passedValidation.
    Boolean tempPassedValidation = true;

    // An exception ends the loop and adds a general error, but the returned flag keeps whatever it
    // held, possibly true. The caller still stops later, because it checks the error map for any
    // entry once translation is done.
    try
    {
      //For every element
      for (int i = 0; i < pElementStateList.size(); i++)
      {
        //get the element defintion
        ElementState elementState = (ElementState) pElementStateList.get(i);
        //Get the validator path, the Nucleus path of the validation component
        String validatorPath = elementState.getValidatorPath();
        //Get the value to which the element is bound.
        Object noTranslatePlaceholderValue = elementState.getValue();

        //If we have a validator to work with
        if (validatorPath != null && !(validatorPath.trim().equals("")))
        {
          //Get the element ID for the element
          String elementID = elementState.getElementID();
          //Get the element type (ie. widget, promo type, promo name, etc)
          String elementType = elementState.getElementType();
          //Get the placeholder name for this element... which is the promotion property this element is bound to.
          elementState.getPlaceholderName();
  
          //If we found the validator with the requested path
          if (Nucleus.getGlobalNucleus().resolveName(validatorPath) != null)
          {
            //Get the validator component
            Validator validator = (Validator) Nucleus.getGlobalNucleus().resolveName(validatorPath);
            //Run the validation
            tempPassedValidation = validator.validate(elementID, pErrorMap, elementType, noTranslatePlaceholderValue, pElementStateList, pItemPropertyInfo);
          }
          //If we couldn't retrieve the validator
          else
          {
            //We failed validation!
            tempPassedValidation = false;
            //Build the error message and add it to the error map
            String errorString = "Could not find Validator:" + validatorPath + " for this element";
            if (isLoggingError())
            {
              logError("validateUserInput - " + errorString);
            }
            updateErrorMap(pErrorMap, elementID, errorString);
          }
        }
        //If this particular validation failed, then the overall validation will be considered to have failed. 
        if (!tempPassedValidation)
        {
          passedValidation = false;
        }
      }
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }

      //Get the appropriate language message for this.
      Map<String, String> resourceBundleMap = getResourceBundleMap(pItemPropertyInfo);
      //Build default message
      String errorMessage = "An Error Occured while validating the Condition and Offer, please check server error log for details";

      if (null != resourceBundleMap)
      {
        errorMessage = resourceBundleMap.get("template.error.validationError");
      }
      //Add the error to the map. 
      updateErrorMap(pErrorMap, GENERAL_ERROR, errorMessage);
    }
    return passedValidation;
  }

  /**
   * Internal helper method for performing translations and building the promotion property value map.
   * @param pErrorMap Location to add error messages.
   * @param pElementStateList List of ElementState objects that referenced elements.
   * @param pMultiElementTranslatorStateList List of MultiElementTranslatorState objects that referenced multi-element translators.
   * @param pItemPropertyInfo The DataItem objects for the item-level properties.
   * @return The generated promotion placeholder value map.
   */
  private Map createPlaceholderValueMap(Map pErrorMap, ArrayList pElementStateList, ArrayList pMultiElementTranslatorStateList, Object pItemPropertyInfo)
  {
    //Map structure for placeholder values
    Map<String, String> placeholderValueMap = new HashMap<String, String>();
    //Map structure for multiElement translation
    Map<MultiElementTranslatorState, Map> multiElementTranslationMap = null;
    //Another map for multiElement translation
    Map<String, ElementState> inputNameElementStateMap = null;
    // Two passes in a fixed order. Each single-element translator first writes its translated
    // value back onto its ElementState. Only then do the multi-element translators run, so they
    // read translated values, not the raw values sent by the client; swapping the passes would
    // feed them raw input. Errors go to pErrorMap, and the method itself never throws.
    try
    {
      //For every Element
      for (int i = 0; i < pElementStateList.size(); i++)
      {
        //Get element
        ElementState elementState = (ElementState) pElementStateList.get(i);
        //get element translator (single element translation component)
        String translatorPath = elementState.getTranslatorPath();
        //This is the value currently bound to the element
        Object noTranslatePlaceholderValue = elementState.getValue();
        //Get the name of the placeholder for the promotion property with which this element was configured.
        String placeholderName = elementState.getPlaceholderName();
        //Get ID for element
        String elementID = elementState.getElementID();
        //NOTE: This variable also means "translated value".
        Object translatedPlaceholderValue;

        //For each element, check whether we have a translator
        if (translatorPath != null && !(translatorPath.trim().equals("")))
        {
          //Get the current request
          DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
          //Get the indicated translator component
          ElementTranslator translator = (ElementTranslator) request.resolveName(translatorPath);
          //If we found a valid ElementTranslator component to use
          if (translator != null)
          {
            //get element type
            String elementType = elementState.getElementType();
            //set translated element value in the placeholder value map
            translatedPlaceholderValue =
              translator.translateElementValue(elementID, noTranslatePlaceholderValue, elementType, pElementStateList,
                pItemPropertyInfo, pErrorMap);
            //set the translated placeholder value on the ElementState object for use by the MultiElementTranslators
            elementState.setValue(translatedPlaceholderValue);
          }
          //If we couldn't find the ElementTranslator component
          else
          {
            //Set the output value to the same as the value to which the element is currently bound
            translatedPlaceholderValue = noTranslatePlaceholderValue;
            //Build the error message and add it to the error map
            String errorString = "Could not find ElementTranslator:" + translatorPath + " for this element";
            if (isLoggingError())
            {
              logError("createPlaceholderValueMap - " + errorString + ":" + elementID);
            }
            // The untranslated value still reaches the placeholder map below if it is a String,
            // but the recorded error stops getPromotionProperties.
            updateErrorMap(pErrorMap, elementID, errorString);
          }
        }
        //No translation component, so the value is used untranslated
        else
        {
          //the output is the same as the world value
          translatedPlaceholderValue = noTranslatePlaceholderValue;
        }
        //Make sure the element is attached to a placeholder
        if (placeholderName != null && !(placeholderName.trim().equals("")))
        {
          //Make sure the value for this property placeholder is a String
          if (translatedPlaceholderValue instanceof String)
          {
            //apply new key and value mapping after translation
            placeholderValueMap.put(placeholderName, (String) translatedPlaceholderValue);
          }
          else
          {
            //Unable to use non-string objects
            String errorString = "The output of this widget should be translated to a String:";
            // A non-String value leaves its placeholder out of the map and files an error under
            // the element ID, which also stops getPromotionProperties.
            if (isLoggingError())
            {
              logError("createPlaceholderValueMap - " + errorString + ":" + elementID);
            }
            updateErrorMap(pErrorMap, elementID, errorString);
          }
        }
      }

      //Now do multi-elementTranslation
      for (int j = 0; j < pMultiElementTranslatorStateList.size(); j++)
      {
        //Get the multiElement definition
        MultiElementTranslatorState multiElementTranslatorState = (MultiElementTranslatorState) pMultiElementTranslatorStateList.get(j);
        // A new map per translator keeps the inputs of one translator from reaching another.
        inputNameElementStateMap = new HashMap<String, ElementState>();

        if (multiElementTranslationMap == null)
        {
          multiElementTranslationMap = new HashMap<MultiElementTranslatorState, Map>();
        }
        //Get elementID-to-inputName map
        Map<String, String> elementIDInputNameMap = (Map) multiElementTranslatorState.getElementIDInputNameMap();
        //For every elementID in the input mapping between elements and inputs
        for (String key : elementIDInputNameMap.keySet() )
        {
          String elementID = key;
          String inputName = elementIDInputNameMap.get(elementID);
          //find the element state for each element ID
          for (int k = 0; k < pElementStateList.size(); k++)
          {
            ElementState elementState = (ElementState) pElementStateList.get(k);
            // Objects.equals also matches a null element ID. If several elements share an ID, the
            // last one in the list is kept for that input. An ID that matches no element leaves
            // its input out of the map.
            if (Objects.equals(elementState.getElementID(), elementID))
            {
              inputNameElementStateMap.put(inputName, elementState);
            }
          }
        }
        multiElementTranslationMap.put(multiElementTranslatorState, inputNameElementStateMap);
      }
      //Once we retrieved all Elements (and their IDs and Inputs), use the list to run  the multi-element translators (which gets the output map and adds it to the existing map).
      if (multiElementTranslationMap != null)
      {
        // Multi-element outputs are added after the single-element values, so when both fill the
        // same placeholder the translator output wins. For example, if an element put "10" under a
        // placeholder and a translator writes "15" to it, the map keeps "15".
        placeholderValueMap.putAll(multiElementTranslate(multiElementTranslationMap, pItemPropertyInfo, pErrorMap));
      }
    }
    catch (Exception e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      // With a cause, its message is shown, inserted into the bundle pattern as argument {0}.
      // Without one, the message has no parameter.
      if ((e.getCause()) != null)
      {
        String errorMessage = 
          "An Error Occured while building the Promotion Properties. "
          + e.getCause().getMessage() + "." 
          + "Check error log for further details.";
        Map<String, String> resourceBundleMap = getResourceBundleMap(pItemPropertyInfo);
        if (null != resourceBundleMap)
        {
          errorMessage = MessageFormat.format(resourceBundleMap.get("template.error.propertiesErrorLog"),
                                              e.getCause().getMessage());
        }
        updateErrorMap(pErrorMap, GENERAL_ERROR, errorMessage);
      }
      else if ((e.getCause()) == null)
      {
        String errorMessage = 
          "An Error Occured while building the Promotion," 
          + " Check error log for further details.";
        Map<String, String> resourceBundleMap = getResourceBundleMap(pItemPropertyInfo);
        if (null != resourceBundleMap)
        {
          errorMessage = resourceBundleMap.get("template.error.propertiesErrorLogNoParam");
        }
        updateErrorMap(pErrorMap, GENERAL_ERROR, errorMessage);
      }
    }
    return placeholderValueMap;
  }

  /**
   * Internal helper method for performing multi-element translation on the promotion properties for a template.
   * @param pMultiElementTranslationMap Mapping between MultiElementTranslatorState objects and the map of elements to their inputs. (Built by the createPlaceholderValueMap method)
   * @param pItemPropertyInfo The DataItem objects for the item-level properties. Needed bhy some translators.
   * @return Output value map, ready to bind to the promotion item properties upon creation of the promotion.
   * @throws Exception Throws exceptions on errors during translation process.
   * @see PromotionTemplateService.createPlaceholderValueMap() 
   */
  private Map multiElementTranslate(Map<MultiElementTranslatorState, Map> pMultiElementTranslationMap, Object pItemPropertyInfo, Map<String, List<Object>> pErrorMap) throws Exception
  {
    //Map to hold promotion property values based on mapping tables between inputs and outputs
    Map<String, String> placeholderValueMap = new HashMap<String, String>();

    //Foe each MultiElementTranslator that requires execution
    for (Map.Entry<MultiElementTranslatorState, Map> entry : pMultiElementTranslationMap.entrySet() )
    {
      Map<String, ElementState> inputNameElementStateMap = entry.getValue();
      MultiElementTranslatorState multiElementTranslatorState = entry.getKey();
      //Get the Component name or path
      String multiElementTranslatorPath = multiElementTranslatorState.getPath();
      //Map of output "Name" values and the property placeholders to which they are ultimately bound.
      Map<String, String> outputNamePlaceholderNameMap = (Map) multiElementTranslatorState.getOutputNamePlaceholderNameMap();
      //Map to hold output "name"s and result values
      Map<String, String> outputNameValueMap = new HashMap<String, String>();
      //Pre-populate the output value map with the expected output names
      if (outputNamePlaceholderNameMap != null)
      {
        //Copy the output names of the outputNamePlaceHolderNameMap into the outputValueMap, with empty values
        for (Map.Entry<String, String> outputEntry : outputNamePlaceholderNameMap.entrySet() )
        {
          // Each expected output name is seeded with null so the translator receives the full set
          // of names to fill. An output it leaves unset reaches the placeholder map as null.
          String outputName = outputEntry.getKey();
          outputNameValueMap.put(outputName, null);
        }
      }

      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      MultiElementTranslator multiElementTranslator = (MultiElementTranslator) request.resolveName(multiElementTranslatorPath);
      // A translator path that resolves to nothing is skipped without any error, and its
      // placeholders get no value.
      if (multiElementTranslator != null)
      {
        //Get the attributes for the corresponding translator, this is a mapping already set.
        Map<String, String> attributes = multiElementTranslatorState.getAttributeMap();
        //Translate each input value.
        Map<String,List<Object>> translatorErrorMap = multiElementTranslator.translateInputValues(inputNameElementStateMap, outputNameValueMap, pItemPropertyInfo, attributes);

        //If the translator returned errors, add them to the error map.
        if (translatorErrorMap != null)
        {
          // Any non-null return, even an empty map, is taken as an error result, and the outputs
          // are then not copied into the placeholder map. putAll replaces a list already stored
          // under the same key rather than appending to it.
          pErrorMap.putAll(translatorErrorMap);
        }
        else if (outputNamePlaceholderNameMap != null)
        {
          //Read the output values and map them to the corresponding output property for that translator AS DEFINED on the properties XML file (and stored in the MultiElementTranslatorState object)
          for (Map.Entry<String, String> entry2 : outputNamePlaceholderNameMap.entrySet() )
          {
            String outputName = entry2.getKey();
            String placeholderName = entry2.getValue();
            String placeholderValue = outputNameValueMap.get(outputName);
            placeholderValueMap.put(placeholderName, placeholderValue);
          }
        }
      }
    }
    return placeholderValueMap;
  }

  /**
   * Internal helper method for performing reverse translations on the promotion properties for a template.
   * @param pMultiElementTranslationMap Mapping between MultiElementTranslatorState objects and the map of elements to their inputs. (Built by the doMultiElementReverseTranslation method)
   * @param pItemPropertyInfo The DataItem objects for the item-level properties. Needed bhy some translators.
   * @throws Exception Throws exceptions on errors during reverse translation process.
   * @see PromotionTemplateService.doMultiElementReverseTranslation() 
   */
  private void multiElementReverseTranslatePlaceholderValues(Map<MultiElementTranslatorState, Map> pMultiElementTranslationMap, 
      Object pItemPropertyInfo, Map pErrorMap) throws TemplateException, Exception
  {
    Map<String, String> placeholderValueMap = new HashMap<String, String>();
    //For each group of ElementStates that correspondent to a special multidirectional translation
    for (Map.Entry<MultiElementTranslatorState, Map> entry : pMultiElementTranslationMap.entrySet() )
    {
      //Note that the mapping will also include inputs (as key) and element states (as values)... this because combined, these become the packets or parametrers to the translators.
      Map<String, ElementState> inputNameElementStateMap = entry.getValue();
      //Obtain the definition of this special multidirectional setting
      MultiElementTranslatorState multiElementTranslatorState = entry.getKey();
      //Get the path (or default name) of the multidirectional translator
      String multiElementTranslatorPath = multiElementTranslatorState.getPath();
      //Obtain mapping of outputs to the placeholders that generated them
      Map outputNamePlaceholderNameMap = (Map) multiElementTranslatorState.getOutputNamePlaceholderNameMap();
      //Obtain mapping of outputs to its corresponding values
      Map outputNameValueMap = (Map) multiElementTranslatorState.getOutputNameValueMap();

      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      MultiElementTranslator multiElementTranslator = (MultiElementTranslator) request.resolveName(multiElementTranslatorPath);
      if (multiElementTranslator != null)
      {
        Map<String, String> attributes = multiElementTranslatorState.getAttributeMap();
        Map<String,List<Object>> translatorErrorMap = 
          multiElementTranslator.reverseTranslateOutputValues(inputNameElementStateMap, outputNameValueMap, pItemPropertyInfo, attributes);
        
        if (translatorErrorMap != null && !translatorErrorMap.isEmpty())
        {
          Map promoProperties = (Map) pItemPropertyInfo;
          String templatePath = null;
          if (promoProperties.get(TEMPLATE) != null)
          {
            templatePath = promoProperties.get(TEMPLATE).toString();
          }
          //If the template provided is not advanced, then remove RAW_PMDL_FORM flag from the eror map
          if (templatePath != null && !(getAdvancedPromotionTemplateLocations().
                                               containsValue(templatePath)))
          {
            if (translatorErrorMap.containsKey(RAW_PMDL_FORM))
            {
              translatorErrorMap.remove(RAW_PMDL_FORM);
            }
          }
        }
        if (translatorErrorMap != null)
        {
          // Errors are merged whether or not the map is empty; putAll replaces lists already
          // stored under the same keys.
          pErrorMap.putAll(translatorErrorMap);
        }
      }
    }
  }

  /**
   * Internal helper method for performing reverse translations on the promotion properties for a template.
   * @param pElementStateList List of ElementState objects that referenced elements.
   * @param pMultiElementTranslatorStateList List of MultiElementTranslatorState objects that referenced multi-element translators.
   * @param pPropertyPlaceholderMap Promotion template property placeholder map.
   * @param pItemPropertyInfo The DataItem objects for the item-level properties.
   * @param pErrorMap Location to add error messages.
   * @throws Exception Throws exceptions on errors during reverse translation process.
   * @see PromotionTemplateService.getUIPopulationInfo() 
   */
  private void doMultiElementReverseTranslation(ArrayList<ElementState> pElementStateList,
      ArrayList<MultiElementTranslatorState> pMultiElementTranslatorStateList, Map pPropertyPlaceholderMap, Object pItemPropertyInfo,
      Map<String, List<Object>> pErrorMap) throws TemplateException, Exception
  {
    // Builds the same input-name to ElementState mapping as createPlaceholderValueMap, but over
    // the element states as received from the client.
    String propertyName = null;
    //Map which will hold the special multi-element translators
    Map<MultiElementTranslatorState, Map> multiElementTranslationMap = null;
    //Map with a multi-directional definition, it's holds mappings between elements and inputs
    Map<String, ElementState> inputNameElementStateMap = null;
    //For each multi-directional setting
    for (int j = 0; j < pMultiElementTranslatorStateList.size(); j++)
    {
      //Obtain the definition of the setting
      MultiElementTranslatorState multiElementTranslatorState = pMultiElementTranslatorStateList.get(j);
      //Create a mapping for this multi-directional setting in particular
      inputNameElementStateMap = new HashMap<String, ElementState>();

      //If this is the first multi directional setting
      if (multiElementTranslationMap == null)
      {
        //Create the map
        multiElementTranslationMap = new HashMap<MultiElementTranslatorState, Map>();
      }
      //Obtain the inputs and the element to which they are bound
      Map<String, String> elementIDInputNameMap = (Map) multiElementTranslatorState.getElementIDInputNameMap();
      //for each input
      for (String key : elementIDInputNameMap.keySet() )
      {
        String elementID = key;
        String inputName = elementIDInputNameMap.get(elementID);

        for (int k = 0; k < pElementStateList.size(); k++)
        {
          ElementState elementState = pElementStateList.get(k);
          if (Objects.equals(elementState.getElementID(), elementID))
          {
            inputNameElementStateMap.put(inputName, elementState);
          }
        }
      }
      multiElementTranslationMap.put(multiElementTranslatorState, inputNameElementStateMap);
    }

    // This is null when there are no multi-element translator states, and then no reverse
    // translation step runs.
    if (multiElementTranslationMap != null)
    {
      multiElementReverseTranslatePlaceholderValues(multiElementTranslationMap, pItemPropertyInfo, pErrorMap);
    }
  }

  /**
   * Method to resolve the PromotionExpressionService instance in /atg/remote/promotion/expreditor/ 
   * and inject the appropriate expression builder for a particular promotion item descriptor.  This
   * method will immediately call createExpression() to invoke the builder (editor) creation methods.
   * @param promotionType The promotion descriptor name, e.g. purchaseDiscountPromotion. 
   */
  public void initializePromotionExpressionService (String promotionType) throws Exception {
    if (isLoggingDebug())
    {
      StringBuffer sb = new StringBuffer("initializePromotionExpressionService(): ");
      sb.append("[promotionType=").append(promotionType).append("] ");
      logDebug(sb.toString());
    }
    
    //Set up request and get the ProductCatalog component
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    // The catalog must be a GSARepository. The promotion type's pmdlRule property descriptor
    // decides which expression is built.
    GSARepository mProductCatalog =
      (GSARepository) request.resolveName(PRODUCT_CATALOG_PATH);
    
    //Get the itemDescriptor information from the product catalog
    RepositoryItemDescriptor itemDesc =
      mProductCatalog.getItemDescriptor(promotionType);
    //Get the property descriptor for the pmdlRule
    DynamicPropertyDescriptor propDesc =
      itemDesc.getPropertyDescriptor(PMDL_PROPERTY);
    //Get the PromotionExpressionService
    PromotionExpressionService promoExpServ =
      (PromotionExpressionService) request.resolveName(PROMOTION_EXP_SERV_PATH);
    //Create expression based on the descriptor
    promoExpServ.createExpression(propDesc);
  }

  /**
   * Method to get the promotion expression service to compare two pmdl rules in 
   * fetching differnce between those two rules in terms of templates and conditions/offers
   * 
   * @param promotionType is to get the property descriptor
   */
  public Boolean isMatchingPmdlRules (String promotionType, String pmdlVersionOne, String pmdlVersionTwo) throws Exception {
    try
    {
      if (isLoggingDebug())
      {
        StringBuffer sb =
          new StringBuffer("isMatchingPmdlRules(),parameters: ");
        sb.append("[promotionType=").append(promotionType).append("] ");
        sb.append("[pmdlVersionOne=").append(pmdlVersionOne).append("] ");
        sb.append("[pmdlVersionTwo=").append(pmdlVersionTwo).append("] ");
        logDebug(sb.toString());
      }

      // Missing or empty input gives null, which is distinct from false; false means the rules
      // were compared and differ.
      if (null == pmdlVersionOne || null == pmdlVersionTwo ||
          null == promotionType || pmdlVersionOne.isEmpty() ||
          pmdlVersionTwo.isEmpty() || promotionType.isEmpty()) {
        return null;
      }
      
      // Identical text counts as a match without touching the expression service.
      if (pmdlVersionOne.equals(pmdlVersionTwo)) {
        return true;
      }

      //Set up request and get the ProductCatalog component
      DynamoHttpServletRequest request =
        ServletUtil.getCurrentRequest();
      GSARepository mProductCatalog =
        (GSARepository) request.resolveName(PRODUCT_CATALOG_PATH);

      //Get the itemDescriptor information from the product catalog
      RepositoryItemDescriptor itemDesc =
        mProductCatalog.getItemDescriptor(promotionType);
      //Get the property descriptor for the pmdlRule
      DynamicPropertyDescriptor propDesc =
        itemDesc.getPropertyDescriptor(PMDL_PROPERTY);
      //Get the PromotionExpressionService
      PromotionExpressionService promoExpServ =
        (PromotionExpressionService) request.resolveName(PROMOTION_EXP_SERV_PATH);

      //Passing first pmdl and get its pmdl text
      promoExpServ.createExpression(propDesc);
      // Each rule is loaded into a freshly created expression and its text is read back. The
      // comparison is on these two read-back texts, not on the input strings.
      promoExpServ.setPricingModelText(pmdlVersionOne);
      String pmdlVersionOneString = promoExpServ.getPricingModelText();
      // Recreated before the second rule so that rule is loaded into a new expression, as the
      // first was.
      promoExpServ.createExpression(propDesc);

      // Passing second pmdl and get its pmdl text
      promoExpServ.setPricingModelText(pmdlVersionTwo);
      String pmdlVersionTwoString = promoExpServ.getPricingModelText();

      // return the comparision of the pmdl rules
      if(null != pmdlVersionOneString && null != pmdlVersionTwoString && pmdlVersionOneString.equals(pmdlVersionTwoString)) {
        return true;
      }
      else {
        return false;
      }
    }
    catch(Exception e) {
      if(isLoggingError()) {
        logError(e.getLocalizedMessage());
      }
      // Any failure during lookup or parsing gives false rather than null.
      return false;
    }
  }
  /**
   * Method to create ResourceBundleState object for i18n
   * @param pBundleName - resourceBundle to be retrieved
   * @return ResourceBundleState
   */
  public ResourceBundleState getResourceBundle(String pBundleName)
  {
    ResourceBundleState resourceBundleState = new ResourceBundleState();
    Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>();
    Map<String, String> resourceBundleMap = new HashMap<String, String>();
    // A blank name yields a state with only errors, no bundle name and no content;
    // getResourceBundleMap then returns null.
    if (pBundleName == null || pBundleName.trim().equals("")) {
      String errorMessage = "An Error Occured while retrieving a resource bundle " +
       "Please check the server logs for more details."; 
      logError("An Attempt was made to retrieve a resource bundle " +
       "without supplying a name for the bundle.");
      updateErrorMap(errorMap, GENERAL_ERROR, errorMessage);
      resourceBundleState.setErrors(errorMap);
      return resourceBundleState;
    }

    resourceBundleState.setBundleName(pBundleName);
    try{
      // Uses the locale of the current user.
      ResourceBundle sResourceBundle = LayeredResourceBundle.getBundle(pBundleName, ServletUtil.getUserLocale());
   // If the bundle has a locale key then set it in the ResourceBundleState object 
   // for the bundle
      Enumeration<String> resourceKeys = sResourceBundle.getKeys();     
      while (resourceKeys.hasMoreElements())
      {  String key = resourceKeys.nextElement();     
         // The "locale" key goes to the state's locale and is left out of the content map.
         if ("locale".equals(key))
         {        
            resourceBundleState.setLocale((String)sResourceBundle.getObject(key));
         }    
         else
         {     
           // Every value must be a String. Any other type throws, and the state then carries
           // errors and no content.
           String value =(String)sResourceBundle.getObject(key);
           resourceBundleMap.put(key, value);
         }     
      }    
      // Content is set only after every key was read, so a failure leaves it unset.
      resourceBundleState.setContent(resourceBundleMap);
    
    }
    catch (Exception e){
      if (isLoggingError()) {
        logError(e);
      }
      String errorMessage = "An Error Occured while retrieving the resource bundle " + pBundleName + ".  Check the server logs for more details.";
      updateErrorMap(errorMap, GENERAL_ERROR, errorMessage);
      resourceBundleState.setErrors(errorMap);
    }
    return resourceBundleState;
  }


  /**
   * Attempts to retrieve the resource bundle for the provided property info.
   *
   * @param pItemPropertyInfo Property info list that include an "itemType" property.
   * @return the resource bundle content map, or null if it could not be retrieved
   */
  protected Map<String, String> getResourceBundleMap(Object pItemPropertyInfo) {
    try {
    String promotionType = null;
    // Expects a List of DataItem; with several "itemType" entries the last one wins.
    if (pItemPropertyInfo != null && pItemPropertyInfo instanceof List) {
      List<DataItem> propertyInfoList = (List) pItemPropertyInfo;
      if (propertyInfoList != null && propertyInfoList.size() > 0) {
        for (DataItem dataItem : propertyInfoList) {
          if (dataItem.getName().equals("itemType")) {
            promotionType = (String) dataItem.getValue();
          }
        }
      }
    }
    // No item type means no bundle, and callers then keep their English default message.
    if (null == promotionType || promotionType.equals("")) {
      return null;
    }
    Map<String, Map> templatePropertyMap =
      getPromotionTemplateManager().getTemplateInfoForUI(promotionType);
    List resourceList = new ArrayList();
    // Holds the last bundle name found in map iteration. It stays "" when no template names a
    // bundle, and getResourceBundle("") then yields no content, so null is returned.
    String resourceName = "";
    for (String key : templatePropertyMap.keySet() )
    {
      String templateID = key;
      Map templateInformation = templatePropertyMap.get(templateID);
      if (templateInformation.containsKey(RESOURCE_BUNDLE_KEY) )
      {
        resourceName =
          (String) templateInformation.get(RESOURCE_BUNDLE_KEY);
        if (!resourceList.contains(resourceName))
        {
            resourceList.add(resourceName);
        }
      }
    }
    ResourceBundleState resourceBundleState = getResourceBundle(resourceName);
    Map<String, String> resourceBundleMap = (Map) resourceBundleState.getContent();
    return resourceBundleMap;
    } catch (Exception e) {
      if (isLoggingError()) {
        logError(e);
      }
      return null;
    }
  }
  
  /** Internal helper method to make adding errors to lists in the map easier.
   * @param pErrorMap Map in which to add errors.
   * @param pErrorKey Key to use.
   * @param pErrorMessage Error message.
   * @see PromotionTemplateService.validateUserInput() 
   */
  protected void updateErrorMap(Map<String, List<Object>> pErrorMap, String pErrorKey, String pErrorMessage){
      // Errors are kept as a list per key, and an identical message is added only once. Two calls
      // with the same key and text leave a list of one.
      if (!pErrorMap.containsKey(pErrorKey))
      {
        List<Object> errorList = new ArrayList<Object>();
        errorList.add(pErrorMessage);
        pErrorMap.put(pErrorKey, errorList);
      }
      else
      {
        //Append the error to the same List, skipping duplicates
        List<Object> errorList = pErrorMap.get(pErrorKey);
        if(!errorList.contains(pErrorMessage)){
            errorList.add(pErrorMessage);
        }
        pErrorMap.put(pErrorKey, errorList);
      }
  }
  
  /** This method is a hook to retrieve the subclasses of a given path's asset type.
   * @param pPaths A comma delimited list of asset types for which to retrieve subclasses.
   * @return A map whose keys are the asset type paths of each of the subtypes
   *         (or the provided asset type if it has none); the value is the provided asset type.
   * @throws TemplateException
   */
  public Map<String,String> getParentAndChildAssetPaths(String pPaths) throws TemplateException{
      // pPaths must not be null, because the split runs outside the try.
      String[] assetTokens = pPaths.split(",");
      Map<String, String> assetPathsMap = new HashMap<String, String>();
      try {
          if (null != assetTokens)
          {
            for (int i = 0; i < assetTokens.length; i++)
            {
              String assetType = assetTokens[i];
              // Each token has the form "repository path:item type". For a token "R:promotion"
              // with subtypes a and b, the map gets "R:a" and "R:b", each mapped to "R:promotion".
              String repositoryPath = assetType.trim().split(":")[0];
              List<TypeDescriptor> assetSubTypes =
                ServiceUtils.getSubTypeNamesForFullType(assetType, true);
              /*
               * If subtypes are not found, use the assetType name itself as key and value.
               */
              if (null == assetSubTypes || assetSubTypes.size() == 0)
              {
                // Here the token is used untrimmed as both key and value, while subtype entries
                // store the trimmed token as value.
                assetPathsMap.put(assetType, assetType);
              }
              else
              for (TypeDescriptor assetTypeDescriptor : assetSubTypes )
              {
                //get the asset type - path
                String path =
                  repositoryPath + ":" + assetTypeDescriptor.getItemType();
                assetPathsMap.put(path, assetType.trim());
              }
            }
          }
      }catch(Exception re) {
          if (isLoggingError()) {
              logError(re);
          }
      }
      return assetPathsMap;
  }
  

  /**
  * Utility method to call a component registered in the UI and register it to handle
  * an element state event.
  * @param pElementState An ElementState object containing the ID, type and value.  
  * @param pEventHandlerPath A String with the path to the component registered in the front end.
  * @param pEventObj Event information dependant of the type of element.
  * @return ElementStates which contains a list of ElementState objects.
  * @throws TemplateException Declared for errors during processing.
  */
  public ElementStates handleElementEvent (ElementState pElementState, String pEventHandlerPath, Object pEventObj)
    throws TemplateException {
    // Any failure, including an unresolved handler path, returns the input element alone with a
    // general error naming the path; nothing is thrown.
    ElementStates eStates = null;
    try{
      //Set up request
      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      
      //Resolve the EventHandler component to which the event will be routed
      EventHandler handler = (EventHandler)request.resolveName(pEventHandlerPath);
      
      eStates = handler.processEvent(pElementState, pEventObj);
    } catch (Exception e){
       if (isLoggingError())
       {
         logError(e);
       }
       eStates = new ElementStates();
       ArrayList elements = new ArrayList();
       elements.add(pElementState);
       eStates.setElementStateList(elements);
       Map errorMap = new HashMap();
       updateErrorMap(errorMap, GENERAL_ERROR, "Event handler component error: " + pEventHandlerPath);
       eStates.setErrors(errorMap);
    }
    return eStates;
  }
  
  /**
  * Utility method to call a component registered in the UI and have it process
  * the context IDs of an element state.
  * @param pElementState An ElementState object containing the ID, type and value.  
  * @param pEventHandlerPath A String with the path to the component registered in the front end.
  * @return ElementStates which contains a list of ElementState objects.
  * @throws TemplateException Declared for errors during processing.
  */
  public ElementStates processContextIds (ElementState pElementState, String pEventHandlerPath)
    throws TemplateException {
    // Same fallback as handleElementEvent.
    ElementStates eStates = null;
    try{
      //Set up request
      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      
      //Resolve the EventHandler component to which the call will be routed
      EventHandler handler = (EventHandler)request.resolveName(pEventHandlerPath);
      
      eStates = handler.processContextIds(pElementState);
    } catch (Exception e){
       if (isLoggingError())
       {
         logError(e);
       }
       eStates = new ElementStates();
       ArrayList elements = new ArrayList();
       elements.add(pElementState);
       eStates.setElementStateList(elements);
       Map errorMap = new HashMap();
       updateErrorMap(errorMap, GENERAL_ERROR, "Event handler component error: " + pEventHandlerPath);
       eStates.setErrors(errorMap);
    }
    return eStates;
  }
  
}
// End of PromotionTemplateService
