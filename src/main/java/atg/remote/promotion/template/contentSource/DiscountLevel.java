package atg.remote.promotion.template.contentSource;

import atg.commerce.pricing.CalculatorInfo;
import atg.commerce.pricing.PricingEngineService;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.remote.promotion.template.model.Constants;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Class DiscountLevel provides a list of calculator methods for the corresponding promo type.
 * This class implements the ContentSource interface.
 */
public class DiscountLevel extends GenericService
implements ContentSource, Constants
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/DiscountLevel.java#4 $$Change: 1179550 $";
  public static final String FALSE = "false";
  public static final String NO_PROMOTION_TYPE = "template.error.noPromoType";
  public static final String NO_CALCULATOR_FOUND = "template.error.noCalculatorFound";
  protected String mResourceBundleName = "atg.remote.promotion.template.Resources";

  /**
   * The name of the ResourceBundle to use.
   */
  public String getResourceBundleName() {
  	return mResourceBundleName;
  }

  public void setResourceBundleName(String pResourceBundleName) {
  	mResourceBundleName = pResourceBundleName;
  }

  /**
   * The ResourceBundle to use to locate text.
   */
  protected ResourceBundle mResourceBundle = null;
  public ResourceBundle getResourceBundle() {
  	return mResourceBundle;
  }

  public void setResourceBundle(ResourceBundle pResourceBundle) {
  	mResourceBundle = pResourceBundle;
  }

  /**
   * The ServiceMap mapping item types to PricingEngineService
   */
  protected ServiceMap mItemTypePricingEngines = null;

  public ServiceMap getItemTypePricingEngines() {
    return mItemTypePricingEngines;
  }
  public void setItemTypePricingEngines(ServiceMap pItemTypePricingEngines) {
    mItemTypePricingEngines = pItemTypePricingEngines;
  }

  /**
   * Default option
   */
  protected String mDefaultOption = null;
  public String getDefaultOption() {
    return mDefaultOption;
  }

  public void setDefaultOption(String pDefaultOption) {
    this.mDefaultOption = pDefaultOption;
  }

  /**
   * The promotion template tools instance.
   */
  private PromotionTemplateTools mPromotionTemplateTools;

  public PromotionTemplateTools getPromotionTemplateTools()
  {
    return mPromotionTemplateTools;
  }

  public void setPromotionTemplateTools(PromotionTemplateTools promotionTemplateTools)
  {
    mPromotionTemplateTools = promotionTemplateTools;
  }

  /**
   * The content source utils instance.
   */
  private ContentSourceUtils mContentSourceUtils;

  public ContentSourceUtils getContentSourceUtils()
  {
    return mContentSourceUtils;
  }

  public void setContentSourceUtils(ContentSourceUtils contentSourceUtils)
  {
    mContentSourceUtils = contentSourceUtils;
  }

  /**
   * Constructor, set the ResourceBundle to use to locate text.
   */
  public DiscountLevel() {
    // Set the ResourceBundle to use
    String resourceBundleName = getResourceBundleName();

    // Field initializers run before this body, so only the default bundle name is seen here. A
    // name set later through configuration takes effect once createContentState looks up the
    // bundle.
    if (resourceBundleName != null) {
      mResourceBundle =
          LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
    }
  }

  /**
   * Builds a ContentState containing a list of calculator methods for a promo type.
   * @param pPromoType - The promo type.
   * @exception TemplateException
   */
  @Override
  public ContentState getContent(String pElementID, String pElementType, String pPromoType)
  throws TemplateException
  {
    return createContentState(pElementID, pElementType, pPromoType);
  }

  /**
   * Construct a ContentState containing a list of calculator methods for a promo type.
   * @param pPromoType - The promo type.
   */
  public ContentState createContentState(String pElementID, String pElementType, String pPromoType)
  {
    // Create a new Content State
    ContentState contentState = new ContentState();
    List<Map> displayItems = new ArrayList<Map>();


    // Set the ResourceBundle to use
    String resourceBundleName = getResourceBundleName();
    ResourceBundle resourceBundle = mResourceBundle;

    if (resourceBundleName != null) {
      // The bundle is looked up on every call, so labels follow the current user's locale. If the
      // name is null, the bundle loaded earlier stays in use.
      resourceBundle =
          LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
    }

    // Do not attempt to build the list if the promo type is null
    if (pPromoType == null) {
      // A missing promo type yields a single error item instead of an exception. The bundle must
      // be loaded at this point.
      displayItems = getContentSourceUtils().buildErrorDisplayItems(resourceBundle.getString(NO_PROMOTION_TYPE));
      contentState.setData(displayItems);

      return contentState;
    }

    ServiceMap pricingEngineMap = getItemTypePricingEngines();
    Map.Entry entry = null;
    PricingEngineService provider = null;
    CalculatorInfo[] calculatorInfos = null;

    // When several keys match the promo type, each match replaces the list, so the last match in
    // iteration wins.
    if ((pricingEngineMap != null) && (pricingEngineMap.entrySet() != null)){
      Iterator pricingEngineIterator = pricingEngineMap.entrySet().iterator();
      while(pricingEngineIterator.hasNext()){
        entry = (Map.Entry)pricingEngineIterator.next();

        // Keys are cast to String, so a non-String key throws ClassCastException. Values that are
        // not a PricingEngineService are skipped.
        if (getPromotionTemplateTools().isTypeOfItemDesc(pPromoType, (String)entry.getKey()) &&
               (entry.getValue() instanceof PricingEngineService)){
          provider = (PricingEngineService)entry.getValue();
          calculatorInfos = provider.getCalculatorTypes();
          displayItems = buildDisplayItems(calculatorInfos, resourceBundle);
        }
      }
    }
    // If no calculator types were found, display an error message in the drop down list.
    if (displayItems.isEmpty()) {
      // The message is the bundle text, one space, then the promo type, for example "<text> Item".
      displayItems = getContentSourceUtils().buildErrorDisplayItems(resourceBundle.getString(NO_CALCULATOR_FOUND) + " " + pPromoType);
    }

    contentState.setData(displayItems);

    return contentState;
  }

  /**
   * Builds a ContentState containing a list of calculator methods for the promo type.
   * The additional parameters are ignored.
   * @param pPromoType - The promo type.
   * @param pAdditionalParams - Additional parameters
   * @exception TemplateException
   */
  @Override
  public ContentState getContentWithObjectParam(String pElementID, String pElementType, String pPromoType, Object pAdditionalParams)
  throws TemplateException
  {
    return getContent(pElementID, pElementType, pPromoType);
  }
  
  /**
   * Builds a select list of displayItems. The list contains the calculatorTypes retrieved from the Pricing Engine.
   * @param pCalculatorInfos - An array of CalculatorInfo objects containing calculator methods.
   * @param pResourceBundle - The ResourceBundle to use to locate text.
   */
  private List<Map> buildDisplayItems(CalculatorInfo[] pCalculatorInfos, ResourceBundle pResourceBundle){

    List<Map> displayItems = new ArrayList<Map>();

    // The array must be non-null, and each element's calculator type is expected to be non-null.
    for (CalculatorInfo calcInfo : pCalculatorInfos) {
      String calculatorType = calcInfo.getCalculatorType();
      
      if(isLoggingDebug()){
        logDebug("Got Calculator info: " + calculatorType);
      }
      
      String displayName = calculatorType;

      // Calculator types without a bundle entry are shown by their raw name, e.g. "standard".
      if (pResourceBundle.containsKey(calculatorType)){
        displayName = pResourceBundle.getString(calculatorType);
      }
        
      // Every value is a String: "data" is always "false", and "selected" is "true" or "false".
      Map<String, String> displayItem = new HashMap<String, String>();
      displayItem.put("displayName", displayName);
      displayItem.put("valueName", calculatorType);
      displayItem.put("data", FALSE);
      displayItem.put("selected", isSelected(calculatorType));
      displayItems.add(displayItem);
    }
    return displayItems;
  }

  /**
   * Uses an exact, case-sensitive match. A null default option selects nothing.
   */
  private String isSelected(String pOption) {
    boolean isSelected = false;
    if ((null != mDefaultOption) && (null != pOption) && pOption.equals(mDefaultOption)) {
      isSelected = true;
    }
    return String.valueOf(isSelected);
  }

}
