package atg.remote.promotion.template.contentSource;

import atg.commerce.pricing.CalculatorInfo;
import atg.commerce.pricing.PricingEngineService;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.remote.promotion.template.model.Constants;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides a list of discounts for a promotion type, for standard discounts only.
 */
public class DiscountList extends GenericService
implements ContentSource, Constants
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/DiscountList.java#4 $$Change: 1179550 $";
  private String STANDARD = "standard";
  /**
   * Maps promo type to applicable pricing engine.
   */
  ServiceMap mItemTypePricingEngines = null;

  public ServiceMap getItemTypePricingEngines(){
    return mItemTypePricingEngines;
  }

  
  public void setItemTypePricingEngines(ServiceMap pItemTypePricingEngines){
    mItemTypePricingEngines = pItemTypePricingEngines;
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

 public ContentSourceUtils getContentSourceUtils() {
   return mContentSourceUtils;
 }

 public void setContentSourceUtils(ContentSourceUtils contentSourceUtils) {
   mContentSourceUtils = contentSourceUtils;
 }

  /**
   * Builds a ContentState which contains a list of standard discount types for the promo type.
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
   * Builds a ContentState which contains a list of standard discount types for the
   * promo type. The additional parameters are ignored.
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
   * Construct a ContentState containing a list of standard discount types for a promo type.
   * Only the standard calculator is included.
   * @param pPromoType - The promo type.
   */
  public ContentState createContentState(String pElementID, String pElementType, String pPromoType)
  {
    // Create a new Content State
    ContentState contentState = new ContentState();
    List<Map> displayItems = new ArrayList<Map>();


    // Do not attempt to build the list if the promo type is null
    if (pPromoType == null) {
      // This text is fixed English and does not come from a resource bundle.
      displayItems = getContentSourceUtils().buildErrorDisplayItems("No Promotion Type Defined");
      contentState.setData(displayItems);

      return contentState;
    }

    ServiceMap pricingEngineMap = getItemTypePricingEngines();
    Map.Entry entry = null;
    PricingEngineService provider = null;
    CalculatorInfo calculatorInfos[] = null;
    String[] discountTypes = null;
    CalculatorInfo calculatorInfo = null;
    String calculatorType = null;
    
    if ((pricingEngineMap != null) && (pricingEngineMap.entrySet() != null)){
      Iterator pricingEngineIterator = pricingEngineMap.entrySet().iterator();

      while(pricingEngineIterator.hasNext()){
        entry = (Map.Entry)pricingEngineIterator.next();

        // Uses the same matching rule as DiscountLevel: the key must be a String, and non-engine
        // values are skipped.
        if (getPromotionTemplateTools().isTypeOfItemDesc(pPromoType, (String)entry.getKey()) 
                      && (entry.getValue() instanceof PricingEngineService)){
          
          provider = (PricingEngineService)entry.getValue();
          calculatorInfos = provider.getCalculatorTypes();
          
          // Only the calculator named exactly "standard" (case-sensitive) is kept. If the array
          // has several, the last one wins.
          for(int i=0; i<calculatorInfos.length; i++){
            
            if (isLoggingDebug()){
              logDebug("Got Calculator info [" + i + "]: " + calculatorInfos[i].toString()); 
            }
            
            calculatorType = calculatorInfos[i].getCalculatorType();
            if (calculatorType.equals(STANDARD)){
              calculatorInfo = calculatorInfos[i];
            }
          }
          
          // calculatorInfo is declared outside the engine loop and is not reset per engine, so a
          // value found for one engine carries over to later matches.
          if (calculatorInfo != null){
            discountTypes = calculatorInfo.getDiscountTypes();
          }
          
          // Each matching engine replaces the list, so the last match wins. The fourth argument
          // corresponds to the include-free flag in DiscountListContent and is always true here.
          displayItems = getContentSourceUtils().buildDisplayItems(discountTypes, pPromoType, true, true);
        }
      }
    }

    // If no discount types were found, display an error message in the drop down list.
    if (displayItems.isEmpty()) {
      // There is no space after the colon, giving for example "No Calculator found for Promo
      // Type:Item".
      displayItems = getContentSourceUtils().buildErrorDisplayItems("No Calculator found for Promo Type:" + pPromoType);
    }

    contentState.setData(displayItems);
    return contentState;
  }
}
