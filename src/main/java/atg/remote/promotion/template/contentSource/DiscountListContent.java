package atg.remote.promotion.template.contentSource;

import atg.commerce.pricing.CalculatorInfo;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.remote.promotion.template.model.Constants;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.model.DataItem;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Provides a list of discount types for a specific promotion type and calculator. Discount
 * types configured as filtered for the calculator and promotion type are left out.
 */
public class DiscountListContent extends GenericService
implements ContentSource, Constants
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/DiscountListContent.java#4 $$Change: 1179550 $";
  public static final String NO_PROMOTION_TYPE = "template.error.noPromoType";
  public static final String NULL_ADDITIONAL_PARAMS = "template.error.nullAdditionalParams";
  public static final String NULL_CALCULATOR_TYPE = "template.error.nullCalculatorType";
  public static final String INVALID_ADDITIONAL_PARAMS_LIST = "template.error.invalidAdditionalParamsList";
  public static final String DISCOUNT_TYPES_ERROR = "template.error.discountTypes";
  public static final String NO_CALCULATOR_FOUND = "template.error.noCalculatorFound";
  public static final String NO_CALCULATOR_INFO     = "template.error.noCalculatorInfo";

  /**
   * The name of the ResourceBundle to use.
   */
  protected String mResourceBundleName = "atg.remote.promotion.template.Resources";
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
   * The calculator type to use.
   */
  private String mDefaultCalculatorType = null;
  public String getDefaultCalculatorType() {
    return mDefaultCalculatorType;
  }

  public void setDefaultCalculatorType(String pCalculatorType) {
    mDefaultCalculatorType = pCalculatorType;
  }

  /**
   * A map of discount types to be filtered out of the content state.
   */
  private Map<String, String> mFilteredDiscountTypes = null;
  public Map<String, String> getFilteredDiscountTypes() {
    return mFilteredDiscountTypes;
  }

  public void setFilteredDiscountTypes(Map<String, String> pFilteredDiscountTypes) {
    mFilteredDiscountTypes = pFilteredDiscountTypes;
  }

  /**
   * Set to true if the free discount type should be included.
   */
  private boolean mIncludeFreeDiscountType = true;
  public void setIncludeFreeDiscountType(boolean pIncludeFreeDiscountType) {
    mIncludeFreeDiscountType = pIncludeFreeDiscountType;
  }

  public boolean getIncludeFreeDiscountType() {
    return mIncludeFreeDiscountType;
  }

  /**
   * The content source utils instance.
   */
  private ContentSourceUtils mContentSourceUtils;

  public ContentSourceUtils getContentSourceUtils() {
    return mContentSourceUtils;
  }

  public void setContentSourceUtils(ContentSourceUtils contentSourceUtils) {
    mContentSourceUtils = contentSourceUtils;
  }

  /**
   * Constructor, set the ResourceBundle to use to locate text.
   */
  public DiscountListContent() {
    // Set the ResourceBundle to use
    String resourceBundleName = getResourceBundleName();

    if (resourceBundleName != null) {
      // Field initializers run first, so the default name is used. Unlike DiscountLevel, this
      // bundle is never reloaded, so messages keep the locale from construction. A later name
      // change has no effect unless setResourceBundle is also called.
      mResourceBundle =
          LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
    }
  }
  /**
   * Builds a ContentState which contains the discount types for the promo type and the
   * default calculator type.
   * @param pPromoType - The promo type.
   * @exception TemplateException if no default calculator type is set
   */
  @Override
  public ContentState getContent(String pElementID, String pElementType, String pPromoType)
  throws TemplateException
  {
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Entered getContent(): ");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pElementType=").append(pElementType).append("]");
      sb.append("[pPromoType=").append(pPromoType).append("]");
      logDebug(sb.toString()); 
    }
    
    String calculatorType = getDefaultCalculatorType();
    // Calculator type should never be null.
    if (calculatorType == null) {
      if (isLoggingError()){
        logError(mResourceBundle.getString(NULL_CALCULATOR_TYPE));
      }
      throw new TemplateException(mResourceBundle.getString(NULL_CALCULATOR_TYPE));
    }

    ContentState contentState = new ContentState();
    List contentStateData = getContentStateData(pElementID, pElementType, pPromoType, calculatorType);
    contentState.setData(contentStateData);
    
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Leaving getContent(): ");
      sb.append(" contentState == ").append(contentState);
      logDebug(sb.toString()); 
    }

    return contentState;
  }

  /**
   * Builds a ContentState which contains discount types.
   * @param pPromoType - The promo type.
   * @param pAdditionalParams - A list of additional parameters(name/value pairs) used for filtering the discount types.
   * @exception TemplateException
   */
  @Override
  public ContentState getContentWithObjectParam(String pElementID, String pElementType, String pPromoType, Object pAdditionalParams)
  throws TemplateException
  {
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Entered getContentWithObjectParam(): ");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pElementType=").append(pElementType).append("]");
      sb.append("[pPromoType=").append(pPromoType).append("]");
      sb.append("[pAdditionalParams=").append(pAdditionalParams).append("]");
      logDebug(sb.toString()); 
    }

    ContentState contentState = new ContentState();
    // The default is only a fallback for when no usable calculatorType parameter is found. It may
    // be null, which leads to an "Undefined parameter: [Calculator type]" item.
    String calculatorType = getDefaultCalculatorType();

    // AdditionalParams cannot be null. If it is, then there's nothing to do so throw an error
    if (pAdditionalParams == null) {
      if (isLoggingError()){
        logError(mResourceBundle.getString(NULL_ADDITIONAL_PARAMS));        
      }
      throw new TemplateException(mResourceBundle.getString(NULL_ADDITIONAL_PARAMS));
    }
    // AdditionalParams is expected to be a list; log and throw an error otherwise
    else if (!(pAdditionalParams instanceof List)) {
      StringBuilder sb = new StringBuilder(mResourceBundle.getString(INVALID_ADDITIONAL_PARAMS_LIST)); 
      sb.append(pAdditionalParams);
      if (isLoggingError()){
        logError(sb.toString());
      }
      throw new TemplateException(sb.toString());
    }

    // Pick the calculator type from the additional parameters
    for (int i = 0; i < ((List)pAdditionalParams).size(); i++) {
      Object nextParam = ((List)pAdditionalParams).get(i);

      // Null entries and entries that are not DataItem are skipped with a warning, not treated as
      // errors.
      if ((nextParam == null) || !(nextParam instanceof DataItem)) {
        StringBuilder sb = new StringBuilder("Null or Invalid parameter type, must be a DataItem - ");
        sb.append(nextParam);
        if (isLoggingWarning()){
          logWarning(sb.toString());
        }
        continue;
      }
      DataItem param = (DataItem)nextParam;

      // Go through the name/value pairs in the additionalParams list and
      // only pick calculatorType
      if (param != null) {
        String name = param.getName();
        if (name.equals("calculatorType")) {
          if (param.getValue() != null && param.getValue() instanceof String) {
            calculatorType = (String)param.getValue();
            break;
          }
          else {
            StringBuffer sb = new StringBuffer("Unexpected value for ");
            sb.append("calculatorType");
            if (isLoggingWarning()){
              logWarning(sb.toString());
            }
          }
        }
      }
    }

    List contentStateData = getContentStateData(pElementID, pElementType, pPromoType, calculatorType);
    contentState.setData(contentStateData);
    
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Leaving getContentWithObjectParam(): ");
      sb.append(" contentState == ").append(contentState);
      logDebug(sb.toString()); 
    }

    return contentState;
  }

  /**
   * Builds the content state data containing the discount types for a promo type & calculator type.
   * @param pElementID - The element id.
   * @param pElementType - The element type.
   * @param pPromoType - The promo type.
   * @param pCalculatorType - The calculator type.
   */
  protected List<Map> getContentStateData(String pElementID, String pElementType, String pPromoType, String pCalculatorType)
  {
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Entered getContentStateData(): ");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pElementType=").append(pElementType).append("]");
      sb.append("[pPromoType=").append(pPromoType).append("]");
      sb.append("[pCalculatorType=").append(pCalculatorType).append("]");
      logDebug(sb.toString()); 
    }

    List<Map> displayItems = new ArrayList<Map>();

    // Do not attempt to build the list if the promo type or calculatorType is null
    if ((pPromoType != null) && (pCalculatorType != null)){
      try {
        // A TemplateException from the lookup is logged and swallowed, so the caller still gets a
        // list of error items.
        CalculatorInfo calculatorInfo = getPromotionTemplateTools().getCalculatorInfo(pPromoType, pCalculatorType);
        if (calculatorInfo != null) {
          String[] discountTypes = calculatorInfo.getDiscountTypes();
          discountTypes = filterDiscountTypes(pPromoType, pCalculatorType, discountTypes);
          displayItems = buildDisplayItems(discountTypes, pCalculatorType, pPromoType);
        } else {
          StringBuilder sb = new StringBuilder(mResourceBundle.getString(NO_CALCULATOR_INFO)); 
          sb.append("[pPromoType == ").append(pPromoType).append("]");
          sb.append("[pCalculatorType == ").append(pCalculatorType).append("]");
          
          if (isLoggingError()){
            logError(sb.toString());
          }
        }
      }
      catch (TemplateException e) {
        StringBuilder sb = new StringBuilder(mResourceBundle.getString(DISCOUNT_TYPES_ERROR));
        sb.append("[pPromoType == ").append(pPromoType).append("]");
        sb.append("[pCalculatorType == ").append(pCalculatorType).append("]");
        if (isLoggingError()){
          logError(sb.toString());
        }
      }
      // Reached when the lookup failed, returned no info, or filtering removed every discount
      // type.
      if (displayItems.isEmpty()) {
        displayItems = getContentSourceUtils().buildErrorDisplayItems(mResourceBundle.getString(NO_CALCULATOR_FOUND) + " " + pPromoType);
      }
    } else {
      // If both values are null, the text is "Undefined parameter: [Promotion type][Calculator
      // type]".
      StringBuffer sb = new StringBuffer("Undefined parameter: ");
      if (pPromoType == null){
        sb.append("[Promotion type]");
      }
      if (pCalculatorType == null){
        sb.append("[Calculator type]");
      }
      displayItems = getContentSourceUtils().buildErrorDisplayItems(sb.toString());
    }
    
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Leaving getContentStateData(): ");
      sb.append(" displayItems == ").append(displayItems);
      logDebug(sb.toString()); 
    }

    return displayItems;
  }

  /**
   * Remove the discount types based on the configured filtered discount types.
   * @param pPromoType the promo type.
   * @param pCalculatorType the calculator type.
   * @param pDiscountTypes a list of discount types
   * @return a list of discount types filtered out based on the promo and calculator type.
   */
  protected String[] filterDiscountTypes(String pPromoType, String pCalculatorType, String[] pDiscountTypes) {
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Entered filterDiscountTypes(): ");
      sb.append("[pPromoType=").append(pPromoType).append("]");
      sb.append("[pCalculatorType=").append(pCalculatorType).append("]");
      sb.append("[pDiscountTypes=").append(pDiscountTypes).append("]");
      logDebug(sb.toString()); 
    }
    
    // Working on a copy leaves the calculator's own array unchanged. pDiscountTypes must be
    // non-null.
    List<String> filteredArrayList = new ArrayList<String>();
    for (int i = 0; i < pDiscountTypes.length; i++) {
      filteredArrayList.add(pDiscountTypes[i]);
    }
    // The keys of mFilteredDiscountTypes have the form calctype.promoid in lower case,
    // the values list the excluded discount types separated by ';'.
    if ((mFilteredDiscountTypes != null) && (!mFilteredDiscountTypes.isEmpty())) {
      // Get the promo Id for the promo type.
      String promoId = getPromotionTemplateTools().getPromotionIdFromDisplayName(pPromoType);

      // Look up the excluded discount types for the calculator type and promo id
      String mapKey = pCalculatorType + "." + promoId;
      // Only the key is lowercased. For example, calculator "standard" and promo id "Item" look up
      // "standard.item". The excluded names are compared case-sensitively.
      mapKey = mapKey.toLowerCase();
      String excludedDiscountTypes = mFilteredDiscountTypes.get(mapKey);
      if (excludedDiscountTypes != null) {
        // A value such as "a;b" excludes both "a" and "b".
        String[] excludedDiscountTypesArray = StringUtils.splitStringAtCharacter(excludedDiscountTypes, ';');
        if (excludedDiscountTypesArray != null && excludedDiscountTypesArray.length > 0) {
          // The loop walks the original array, not the list, so removing from the list during
          // iteration is allowed. Each duplicate in the input triggers its own remove(Object), so
          // all copies of an excluded type disappear.
          for (String discountType : pDiscountTypes) {
            for (int j = 0; j < excludedDiscountTypesArray.length; j++) {
              if (discountType.equals(excludedDiscountTypesArray[j])) {
                filteredArrayList.remove(discountType);
                break;
              }
            }
          }
        }
      }
    }

    // The surviving types keep their original order.
    String[] filteredArray = new String[filteredArrayList.size()];
    filteredArrayList.toArray(filteredArray);
    
    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Leaving filterDiscountTypes(): ");
      sb.append(" filteredArray == ").append(filteredArray);
      logDebug(sb.toString()); 
    }
    
    return filteredArray;
  }

  /**
   * Builds a select list of displayItems. The list contains the given discount types.
   * @param pDiscountTypes - An array of discount types.
   */
  protected List<Map> buildDisplayItems(String[] pDiscountTypes, String pCalculatorType, String pPromoType) {

    if (isLoggingDebug()){
      StringBuilder sb = new StringBuilder("Entered buildDisplayItems(): ");
      sb.append("[pDiscountTypes=").append(pDiscountTypes).append("]");
      logDebug(sb.toString()); 
    }
    // Include discount types for the standard calculator and, if configured, the free discount types.
    if (pCalculatorType.equals("standard")) {
      return getContentSourceUtils().buildDisplayItems(pDiscountTypes, pPromoType, true, getIncludeFreeDiscountType());
    }
    else if (pCalculatorType.equals("group")) {
      return getContentSourceUtils().
          buildDisplayItems(pDiscountTypes, "groupDiscount", true, getIncludeFreeDiscountType());
    }

    // Other calculators never include the free discount types
    else{
      return getContentSourceUtils().buildDisplayItems(pDiscountTypes, pPromoType, true, false);
    }
  }
}
