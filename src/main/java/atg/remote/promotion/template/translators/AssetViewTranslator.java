package atg.remote.promotion.template.translators;

import atg.commerce.pricing.definition.DiscountDetail;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.ServiceException;
import atg.remote.promotion.template.model.AssetModel;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.editingtemplate.TemplateException;
import atg.service.asset.AssetUtils;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;
import atg.ui.commerce.pricing.PMDLConstants;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parse the discounts structure as an AssetModel bean
 */
public class AssetViewTranslator
    extends BaseTranslator
    implements MultiElementTranslator,
               PMDLConstants {

  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/AssetViewTranslator.java#4 $$Change: 1179550 $";

  // The Asset View Input Name
  protected String mAssetViewInputName = "gwpItem";
  
  /**
   * @return a string reference to the collection editor field in template
   */
  public String getAssetViewInputName() {
    return mAssetViewInputName;
  }

  /**
   * @param pAssetViewInputName pAssetViewInputName
   * @beaninfo preferred: true; bound: true;
   */
  public void setAssetViewInputName(String pAssetViewInputName) {
    mAssetViewInputName = pAssetViewInputName;
  }
  
  // The AutoRemoveFromCartInfo Input Name
  protected String mAutoRemoveFromCartInfoInputName = "AutoRemoveFromCartInfo";
  
  /**
   * @return a string reference to the collection editor field in template
   */
  public String getAutoRemoveFromCartInfoInputName() {
    return mAutoRemoveFromCartInfoInputName;
  }

  /**
   * @param pAutoRemoveFromCartInfoInputName pAutoRemoveFromCartInfoInputName
   * @beaninfo preferred: true; bound: true;
   */
  public void setAutoRemoveFromCartInfoInputName(String pAutoRemoveFromCartInfoInputName) {
    mAutoRemoveFromCartInfoInputName = pAutoRemoveFromCartInfoInputName;
  }

  // The Discount Detail Output Name
  protected String mDiscountDetailOutputName = "discountDetailPMDL";
  
  /**
   * @return a string reference to the collection editor field in template
   */
  public String getDiscountDetailOutputName() {
    return mDiscountDetailOutputName;
  }

  /**
   * @param pDiscountDetailOutputName pDiscountDetailOutputName
   * @beaninfo preferred: true; bound: true;
   */
  public void setDiscountDetailOutputName(String pDiscountDetailOutputName) {
    mDiscountDetailOutputName = pDiscountDetailOutputName;
  }
  
  // The Comparator Output Name
  protected String mComparatorOutputName = "comparatorPMDL";
  
  /**
   * @return a string reference to the collection editor field in template
   */
  public String getComparatorOutputName() {
    return mComparatorOutputName;
  }

  /**
   * @param pComparatorOutputName pComparatorOutputName
   * @beaninfo preferred: true; bound: true;
   */
  public void setComparatorOutputName(String pComparatorOutputName) {
    mComparatorOutputName = pComparatorOutputName;
  }
  
  /**
   * Appended to the property name mapped for the asset type to form the comparator value; a type
   * mapped to "item" gives "item.id".
   */
  public static final String POSTFIX_ID = ".id";
  
  /**
   * Text of the data-type element inside the comparator constant.
   */
  public static final String STRING_DATA_TYPE = "java.lang.String";
  
  /**
   * Resource bundle for error messages
   */
  protected String mResourceBundleName = null;


  public String getResourceBundleName() {
    return mResourceBundleName;
  }

  public void setResourceBundleName(String pResourceBundleName) {
    mResourceBundleName = pResourceBundleName;
  }

  protected String mRepositoryPathAttribute = "repository-path";
  protected DescriptionBuilderService mDescriptionBuilderService;
  protected DescriptionParserService mDescriptionParserService;
  
  public String getRepositoryPathAttribute() {
    return mRepositoryPathAttribute;
  }

  public void setRepositoryPathAttribute(String pRepositoryPathAttribute) {
    mRepositoryPathAttribute = pRepositoryPathAttribute;
  }

  public DescriptionBuilderService getDescriptionBuilderService() {
    return mDescriptionBuilderService;
  }
  
  public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService) {
    mDescriptionBuilderService = pDescriptionBuilderService;
  }
  
  public DescriptionParserService getDescriptionParserService() {
    return mDescriptionParserService;
  }
  
  public void setDescriptionParserService(DescriptionParserService pDescriptionParserService) {
    mDescriptionParserService = pDescriptionParserService;
  }
  
  /**
   * Resource bundle for error messages
   */
  protected ResourceBundle mResourceBundle = null;


  public AssetViewTranslator() {
  }
  
  /**
   * mResourceBundle stays null unless resourceBundleName is set. reverseTranslateOutputValues
   * reads it when a quantity fails to parse, so the name has to be configured.
   */
  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();
    String bundleName = getResourceBundleName();
    if (bundleName != null) {
      mResourceBundle = LayeredResourceBundle.getBundle(bundleName);
    }
  }
  
  /**
   * Parse the discounts structure from the input values map into the discounts structure
   * output value.
   * 
   * @param pInputNameElementStateMap Map of input names with ElementStates. 
   * @param pOutputNameValueMap Map of output names with values translated from the 
   *   corresponding ElementState value.
   * @param pItemPropertyInfo
   *   The originating RepositoryItemDescriptor property information, helpful when trying
   *   to translate ConstrainedProperty information.
   * @param pAttributes optional attributes to assist the Translator with any special 
   *      features this implementation can provide
   * @return null
   * @exception TemplateException
   */
  @Override
  public Map<String, List<Object>> translateInputValues(Map<String, ElementState> pInputNameElementStateMap,
    Map<String, String> pOutputNameValueMap,
    Object pItemPropertyInfo,
    Map<String, String> pAttributes) throws TemplateException {
    // Throws when either map is null or when neither input state is present. If only one state is
    // present, buildPMDL throws instead.
    if (isLoggingDebug()) logDebug("translateInputValues()");
    if (pInputNameElementStateMap == null) {
      throw new TemplateException("Null input name value map.");
    }
    if (pOutputNameValueMap == null) {
      throw new TemplateException("Null output name value map.");
    }    
    // Get discount details PMDL
    String discountDetailsPMDL = "";  
    // Get comparator PMDL  
    String comparatorPMDL = "";
    Map<String, Object> assetViewMap = null;     
    Map<String, Object> autoRemoveFromCartInfoMap = null; 
    String assetViewElementId = null;  
    String autoRemoveFromCartInfoElementId = null;
    // get asset view element id
    ElementState assetViewElementState = pInputNameElementStateMap.get(getAssetViewInputName());
    // get auto remove from cart info element id
    ElementState autoRemoveFromCartInfoElementState = 
      pInputNameElementStateMap.get(getAutoRemoveFromCartInfoInputName());
    // if we do not get asset view and auto remove from cart values
    // throw exception
    if (assetViewElementState == null && autoRemoveFromCartInfoElementState == null) {
      throw new TemplateException("No assetView or autoRemoveFromCartInfo element ids found.");
    }
    // build discount details pmdl
    discountDetailsPMDL = buildPMDL(assetViewElementState, autoRemoveFromCartInfoElementState);
    // build comparator pmdl
    comparatorPMDL = buildComparatorPMDL(assetViewElementState);
    if (comparatorPMDL == null) {
      throw new TemplateException("Failed to build comparator PMDL.");
    }
    if (!"".equals(discountDetailsPMDL) && !"".equals(comparatorPMDL)) {
      //put assetViewPMDL to output map      
      pOutputNameValueMap.put(getDiscountDetailOutputName(), discountDetailsPMDL);
      //put comparatorPMDL to output map
      pOutputNameValueMap.put(getComparatorOutputName(), comparatorPMDL);
    }
    // Always returns null; failures surface only as TemplateException.
    return null;
  }
  
  /**
   * Build comparator PMDL for the AssetModel data objects.
   * 
   * @param pAssetViewElementState Asset View ElementState object
   * @return String object containing comparator PMDL document
   * @exception TemplateException
   */
  protected String buildComparatorPMDL(ElementState pAssetViewElementState) throws TemplateException {
    // Returns "" when the asset has no id and null when serialization fails. For asset id "8888"
    // of a type mapped to "item", the result is a comparator named "equals" holding value
    // "item.id" and a constant with data-type java.lang.String and string-value 8888.
    String comparatorPMDL  = "";
    DescriptionBuilderService dbs = getDescriptionBuilderService();
    // Create a new Document for the comparator PMDL
    Document doc = dbs.createDocument();
    // Get AssetModel object
    AssetModel data = (AssetModel)pAssetViewElementState.getValue();
    if (data.getAssetId() != null) {
      // <comparator name="equals" >
      String comparator = "equals";
      Element comparatorElement = doc.createElement("comparator");
      comparatorElement.setAttribute("name", comparator);
      doc.appendChild(comparatorElement);
      // <value>
      // structure: <value>PromoQualifier.id</value>
      String propertyName = "";
      // An asset type missing from the builder's item map leaves the value element's text empty.
      if (dbs.getItemMap().get(data.getAssetType()) != null) {
        propertyName = (String) dbs.getItemMap().get(data.getAssetType());
        propertyName = propertyName + POSTFIX_ID;
      }
      Element valueElement = doc.createElement("value");
      valueElement.appendChild(valueElement.getOwnerDocument().createTextNode(propertyName));
      comparatorElement.appendChild(valueElement);
      // <constant>
      Element constantElement = doc.createElement("constant");
      comparatorElement.appendChild(constantElement);
      // <data-type>java.lang.String</data-type>
      Element dataTypeElement = constantElement.getOwnerDocument().createElement("data-type"); 
      dataTypeElement.appendChild(dataTypeElement.getOwnerDocument().createTextNode(STRING_DATA_TYPE));
      Node firstChild = constantElement.getFirstChild();
      constantElement.insertBefore(dataTypeElement, firstChild);
      constantElement.appendChild(dataTypeElement);
      // <string-value>8888</string-value>
      String newToken = (data.getAssetId()).trim();
      Element stringValue = constantElement.getOwnerDocument().createElement("string-value");
      stringValue.appendChild(constantElement.getOwnerDocument().createTextNode(newToken));
      constantElement.appendChild(stringValue);
      // Create the PMDL String.
      try {
        comparatorPMDL = dbs.createPMDLString(doc);
      } catch (Exception e) {
        if (isLoggingError()) logError("Failed to create comparator pmdl", e);
        comparatorPMDL = null;
      }

    }
    return comparatorPMDL;
  }
  
  /**
   * Build discount PMDL for the AssetModel and AutoRemove data objects.
   * @param pAssetViewElementState Asset View ElementState object
   * @param pAutoRemoveFromCartInfoElementState Auto Remove From Cart ElementState object
   * @return String object containing discounts structure PMDL document
   * @exception TemplateException
   */
  protected String buildPMDL(ElementState pAssetViewElementState, 
                             ElementState pAutoRemoveFromCartInfoElementState) throws TemplateException {
    // Both states are required, otherwise TemplateException is thrown. A non-AssetModel asset view
    // value yields "". Any exception, including a non-String auto-remove value failing its cast,
    // is rethrown as TemplateException.
    if (null!=pAssetViewElementState && null!=pAutoRemoveFromCartInfoElementState) {
      try {
        AssetModel data = null;
        String pmdl = "";
        // Get AssetModel object
        Object assetViewUserInput = pAssetViewElementState.getValue();
        if (assetViewUserInput instanceof AssetModel) {
          data = (AssetModel)assetViewUserInput;
          pmdl +=  buildDiscountDetailPMDL(data, (String)pAutoRemoveFromCartInfoElementState.getValue());
        } 
        return pmdl;
      } catch (Exception e) {
        throw new TemplateException("Failed to build discount structure PMDL.", e);
      }
    }
    throw new TemplateException("Failed to build discount structure PMDL, null parameters passed.");
  }
  
  /**
   * Build discount detail PMDL from discounts structure attribute-elements.
   * @param pAssetModel AssetModel object
   * @param pAutoRemove Auto Remove From Cart value
   * @return String object containing discounts structure PMDL document
   * @exception TemplateException
   */
  protected String buildDiscountDetailPMDL(AssetModel pAssetModel, String pAutoRemove) throws TemplateException{
    // Returns "" when either argument is null or when the asset has no id.
    if ( null!=pAssetModel && null!=pAutoRemove) {
      DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();;
      Document documentNode = descriptionBuilderService.createDocument();
      Element discountDetailElement  = null;
      // retVal: discount detail PMDL
      String discountDetailPmdl = "";
      if (pAssetModel.getAssetId() != null) {
        DiscountDetail giftDetail = new DiscountDetail();
        if (pAssetModel.getAssetId() != null) {
          // These attribute names are the keys reverseTranslateOutputValues reads back; renaming
          // one breaks the round trip.
          giftDetail.setName("gift");
          giftDetail.addAttribute("giftDetail", pAssetModel.getAssetId());
  
          giftDetail.addAttribute("giftType", pAssetModel.getAssetType());
  
          giftDetail.addAttribute("quantity", parseNumber(pAssetModel.getQuantity()).toString());
  
          giftDetail.addAttribute("autoRemove", pAutoRemove);
          
        } 
        if (isLoggingDebug()) logDebug("discountDetails == " + giftDetail);
        try {
          discountDetailElement = descriptionBuilderService.createDiscountDetail(documentNode, giftDetail);
          discountDetailPmdl = descriptionBuilderService.convertElementToString(discountDetailElement);
        } catch (Exception e) {
          throw new TemplateException("Failed to build discount structure PMDL.", e);
        }
      } 
      return discountDetailPmdl;
    }    
    return "";
  }
  
  /**
   * Parse the discounts structure from the pOutputNameValueMap into the 
   * AssetModel form inputs.
   * 
   * @param pInputNameElementStateMap Map of input names with ElementStates. 
   * @param pOutputNameValueMap Map of output names with values translated from the 
   *   corresponding ElementState value.
   * @param pItemPropertyInfo
   *   The originating RepositoryItemDescriptor property information, helpful when trying
   *   to translate ConstrainedProperty information.
   * @param pAttributes optional attributes to assist the Translator with any special 
   *      features this implementation can provide
   * @return null
   * @exception TemplateException
   */
  @Override
  public Map<String, List<Object>> reverseTranslateOutputValues(Map<String, ElementState> pInputNameElementStateMap,
                                                                    Map<String, String> pOutputNameValueMap,
                                                                    Object pItemPropertyInfo,
                                                                    Map<String, String> pAttributes) throws TemplateException {
     if (isLoggingDebug()) logDebug("reverseTranslateOutputValues()");
     // We need to be sure we have the right data or we should just return
     if (pOutputNameValueMap == null || pOutputNameValueMap.size() < 1) {
       return null;
     }
    if (pInputNameElementStateMap == null) {
      if (isLoggingError()) logError("Null input name element state map.");
      return null;
    }
    ElementState assetViewElementState = pInputNameElementStateMap.get(getAssetViewInputName());
    ElementState autoRemoveFromCartInfoElementState = 
      pInputNameElementStateMap.get(getAutoRemoveFromCartInfoInputName());
    String assetViewPMDL  = null; 
    if (pOutputNameValueMap != null && pOutputNameValueMap.size() >= 1) {
      // Only the discount detail output is parsed back. The comparator carries the same asset id
      // and is not read.
      assetViewPMDL = pOutputNameValueMap.get(getDiscountDetailOutputName());
    }
    if (assetViewPMDL == null) {
      return null;
    }
    if (isLoggingDebug()) logDebug("pmdl:" + assetViewPMDL);
    Map<String, Object> disDetails = null;
    try {
      DescriptionParserService descriptionParserService = getDescriptionParserService();
      Document doc = descriptionParserService.convertStringToDOM(assetViewPMDL);
      Element discountDetailElement  = null;
      discountDetailElement = doc.getDocumentElement();
      // get attribute-element details from discount detail element
      if(discountDetailElement !=null){
        disDetails = descriptionParserService.getAttributeElementsDetails(discountDetailElement);
      }
      Repository repository = null;
      AssetModel data = null; 
      String assetDisplayName = "";
      String assetURI = "";
      // Without attribute details, the element states keep their current values.
      if (disDetails != null) {
        // parse details of AssetModel
        data = new AssetModel();
        data.setAssetId((String)disDetails.get("giftDetail"));
        // Get the Repository Element from the asset view element
        Document elementDoc = assetViewElementState.getElementXML();
        Element xmlElement = (Element)elementDoc.getFirstChild();
        RepositoryItem item = null;
        repository = getRepository(xmlElement);
        // Resolve the id for assets
        try {
          // A failed lookup is only logged; the model is still filled in, with an empty display
          // name and URI.
          item = resolveId((String)disDetails.get("giftDetail"), repository, (String)disDetails.get("giftType"));
          assetDisplayName += item.getItemDisplayName();
          assetURI = AssetUtils.createAssetURI(item);
        } catch (Exception e) {
          if (isLoggingError()) logError("Failed resolve repository item", e);
        }
        data.setAssetDisplayName(assetDisplayName);
        data.setAssetURI(assetURI);
        String quantity  = (String)disDetails.get("quantity");
        // An unparsable quantity is only logged, and this log line needs mResourceBundle loaded.
        // The raw string is still passed to localizeStringNumber and stored.
        Number number = parseNumber(quantity);
        if (null==number) {
          if (isLoggingError()) logError(mResourceBundle.getString("decimalValidatorError") + " : " + quantity); 
        }
        data.setQuantity(localizeStringNumber(quantity));
        // The asset view state is set before the auto-remove state. If the auto-remove state is
        // missing, the exception is caught after the asset view value has already changed.
        data.setAssetType((String)disDetails.get("giftType"));
        // set asset view element state value
        assetViewElementState.setValue(data);
        // set auto remove from cart element state value
        autoRemoveFromCartInfoElementState.setValue(disDetails.get("autoRemove"));
      } 
    } catch (Exception e) {
      if (isLoggingError()) logError("Failed to parse discount detail PMDL.", e);
    }
    // Always returns null; parse failures are only logged.
    return null;
  }
  
  /**
   * Resolve the id to the repository item
   *
   * @param pId the item id string
   * @param pRepository the repository
   * @param pItemType the type of item
   * @return RepositoryItem
   * @exception RepositoryException
   */
  protected RepositoryItem resolveId(String pId, Repository pRepository, String pItemType) throws RepositoryException {
    RepositoryItem item = null;
    if (isLoggingDebug()) logDebug("Attempting to resolve item: " + pId);
    // The lookup result is returned as is; a null result leaves the caller's getItemDisplayName
    // call to throw into its catch block.
    item = pRepository.getItem(pId, pItemType);
    if (isLoggingDebug()) logDebug("Leaving with item:" + item);
    return item;
  }

  /*
   * Get Repository stored in the xml...
   */
  protected Repository getRepository(Element pElement) {
    // Reads only the repository-path attribute and resolves it through the current request, so a
    // request must be in progress. The item type comes from the stored giftType instead.
    Repository rep = null;
    //resolve to component instance
    rep = (Repository)ServletUtil.getCurrentRequest().resolveName(pElement.getAttribute(getRepositoryPathAttribute()));
    return rep;
  } 
}
