/*
 * Builds the option lists a promotion template shows, each option a map of displayName, valueName
 * and data strings. buildDisplayItems can start with a select prompt, then makes one option per
 * discount type, labelled from the user locale's resource bundle. It can also end with a free
 * option. buildErrorDisplayItems wraps an error text as the only option. PromotionTemplateTools is
 * used only when a fixedPrice type is listed together with a non-null promotion type.
 */
package atg.remote.promotion.template.contentSource;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class ContentSourceUtils extends GenericService
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/ContentSourceUtils.java#4 $$Change: 1179550 $";

  static final String MY_RESOURCE_NAME = "atg.remote.promotion.template.Resources";
  /**
   * Item descriptor names tested against the promotion type, and the bundle keys of the matching
   * fixed price labels.
   */
  private static String SHIPPING_DISCOUNT = "Shipping Discount";
  private static String ITEM_DISCOUNT = "Item Discount";
  private static String ORDER_DISCOUNT = "Order Discount";
  private static String FIXED_SHIPPING_PRICE = "fixedShippingPrice";
  private static String FIXED_ITEM_PRICE = "fixedItemPrice";
  private static String FIXED_GROUP_PRICE = "fixedGroupPrice";

  private static String FIXED_ORDER_PRICE = "fixedOrderPrice";

  private static String SELECT_KEY = "select";

  private PromotionTemplateTools mPromotionTemplateTools;

  public PromotionTemplateTools getPromotionTemplateTools()
  {
    return this.mPromotionTemplateTools;
  }

  public void setPromotionTemplateTools(PromotionTemplateTools pPromotionTemplateTools) {
    this.mPromotionTemplateTools = pPromotionTemplateTools;
  }

  public List<Map> buildDisplayItems(String[] pDiscountTypes, String pPromoType, boolean pIncludeSelect, boolean pIncludeFree)
  {
    List displayItems = new ArrayList();

    // Reloaded on every call with the current user's locale. It is held in a local, so each call
    // uses its own load.
    ResourceBundle resourceBundle = LayeredResourceBundle.getBundle("atg.remote.promotion.template.Resources", ServletUtil.getUserLocale());

    // The prompt option has an empty value and data "true", and falls back to the literal
    // "-Select-" when the bundle has no select key.
    if (pIncludeSelect) {
      String selectDisplayName = "-Select-";
      if (resourceBundle.containsKey(SELECT_KEY)) {
        selectDisplayName = resourceBundle.getString(SELECT_KEY);
      }
      displayItems.add(displayItemPropertyMap(selectDisplayName, "", "true"));
    }

    if (pDiscountTypes != null) {
      for (String discountType : pDiscountTypes)
      {
        // A label defaults to the discount type's own name when the bundle has no entry for it.
        String displayName = discountType;
        if (resourceBundle.containsKey(discountType)) {
          displayName = resourceBundle.getString(discountType);
        }
        // a fixed price is labelled according to the kind of promotion it belongs to
        if ((discountType.equals("fixedPrice")) && (pPromoType != null))
        {
          // The order of checks matters: shipping comes first, then any promotion type starting
          // with "groupDiscount", which takes the group label before the item check is tried; if
          // no branch matches or the key is missing, the generic label set above stays.
          if (getPromotionTemplateTools().isTypeOfItemDesc(pPromoType, SHIPPING_DISCOUNT)) {
            if (resourceBundle.containsKey(FIXED_SHIPPING_PRICE)) {
              displayName = resourceBundle.getString(FIXED_SHIPPING_PRICE);
            }

          }
          else if (pPromoType.startsWith("groupDiscount")) {
            if (resourceBundle.containsKey(FIXED_GROUP_PRICE)) {
              displayName = resourceBundle.getString(FIXED_GROUP_PRICE);
            }

          }
          else if (getPromotionTemplateTools().isTypeOfItemDesc(pPromoType, ITEM_DISCOUNT)) {
            if (resourceBundle.containsKey(FIXED_ITEM_PRICE)) {
              displayName = resourceBundle.getString(FIXED_ITEM_PRICE);
            }

          }
          else if (getPromotionTemplateTools().isTypeOfItemDesc(pPromoType, ORDER_DISCOUNT)) {
            if (resourceBundle.containsKey(FIXED_ORDER_PRICE)) {
              displayName = resourceBundle.getString(FIXED_ORDER_PRICE);
            }
          }
        }
        // Discount options carry data "false", while the select and free options carry "true".
        displayItems.add(displayItemPropertyMap(displayName, discountType, "false"));
      }

    }

    if (pIncludeFree) {
      String freeDisplayName = "free";
      if (resourceBundle.containsKey("free")) {
        freeDisplayName = resourceBundle.getString("free");
      }
      // The free option always has the value "free"; only its label comes from the bundle.
      displayItems.add(displayItemPropertyMap(freeDisplayName, "free", "true"));
    }

    return displayItems;
  }

  public List<Map> buildErrorDisplayItems(String pErrorString)
  {
    List displayItems = new ArrayList();
    // The error text fills the label, the value and the data, so it shows whichever field the
    // caller reads.
    displayItems.add(displayItemPropertyMap(pErrorString, pErrorString, pErrorString));
    return displayItems;
  }

  protected Map<String, String> displayItemPropertyMap(String pDisplayName, String pValue, String pData)
  {
    // Each call returns a new HashMap, so changing one option never affects another.
    Map displayItem = new HashMap();
    displayItem.put("displayName", pDisplayName);
    displayItem.put("valueName", pValue);
    displayItem.put("data", pData);
    return displayItem;
  }
}
