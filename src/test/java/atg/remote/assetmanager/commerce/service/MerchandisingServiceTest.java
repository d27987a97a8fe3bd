/*
 * Calls the merchandising service's answers one after another on a single gateway and compares the
 * returned text. The answers cover coupon, stacking-rule and collection associations, asset
 * details, image URLs, the discountable flag and parent categories. One check first creates and
 * saves a new SKU through the asset editor, so the merchandising service must see assets saved by
 * the editor on the same gateway.
 */
package atg.remote.assetmanager.commerce.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The merchandising service's answers to the client. */
public class MerchandisingServiceTest {

  private static final String SERVICE = "/atg/remote/assetmanager/commerce/service/MerchandisingService ";
  private static final String SHIRTS = "\"atgrep:/ProductCatalog/Item Discount/promoShirts\"";

  private final RemoteGateway mGateway = GatewayCalls.start();

  /**
   * Returns the raw answer, so booleans compare as the text "true" or "false".
   */
  private String call(String pMethod, String pArgs) {
    return mGateway.call(SERVICE + pMethod + " [" + pArgs + "]");
  }

  /**
   * Compares parsed trees, so key order and spacing in object answers do not matter.
   */
  private static void assertJson(String pExpected, String pActual) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    assertEquals(mapper.readTree(pExpected), mapper.readTree(pActual));
  }

  @Test
  public void answersAssociationsDetailsImagesDiscountabilityAndCategories() throws Exception {
    // checkCouponAssociation takes the promotion URI first and the coupon URI second; SHIRT10 is
    // linked to promoShirts and WELCOME is not.
    assertEquals("true", call("checkCouponAssociation", SHIRTS + ", \"atgrep:/ClaimableRepository/DeployablePromotionClaimable/SHIRT10\""));
    assertEquals("false", call("checkCouponAssociation", SHIRTS + ", \"atgrep:/ClaimableRepository/DeployablePromotionClaimable/WELCOME\""));
    assertEquals("true", call("checkSRPromotionAssociation", "\"atgrep:/ProductCatalog/stackingRule/srExclusive\", " + SHIRTS));
    assertEquals("false", call("checkSRPromotionAssociation", "\"atgrep:/ProductCatalog/stackingRule/srSeasonal\", " + SHIRTS));
    assertJson("{\"assetURI\":\"atgrep:/ProductCatalog/product/prodHat\",\"isAssociated\":false}", call("checkCollectionAssociation",
        "\"atgrep:/ProductCatalog/category/catSale\", \"atgrep:/ProductCatalog/product/prodHat\", \"fixedChildProducts\""));
    assertJson("{\"itemType\":\"product\",\"displayName\":\"Oxford Shirt\",\"id\":\"prodShirt\"}",
        call("getAssetDetailsFromUri", "\"atgrep:/ProductCatalog/product/prodShirt\""));
    assertJson("{\"largeImage\":\"/images/shirt-large.jpg\",\"thumbnailImage\":\"/images/shirt-small.jpg\"}",
        call("getImageUrlProperties", "\"atgrep:/ProductCatalog/product/prodShirt\""));
    assertEquals("false", call("getDiscountableProperty", "\"atgrep:/ProductCatalog/sku/skuHat\""));
    assertEquals("true", call("getDiscountableProperty", "\"atgrep:/ProductCatalog/sku/skuShirtS\""));
    // A product, not a SKU, is reported as not discountable here.
    assertEquals("false", call("getDiscountableProperty", "\"atgrep:/ProductCatalog/product/prodHat\""));
    String editor = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
    // The new SKU gets only its ID, skuLoose, set on save, and it then reports true as
    // discountable.
    String key = GatewayCalls.json(mGateway, editor + "createAsset [\"/atg/commerce/catalog/ProductCatalog\", \"sku\"]")
        .get("editorKey").asText();
    mGateway.call(editor + "saveAsset [\"" + key + "\", [{\"id\":\"AmIvmSkuGen\",\"propertyUpdates\":"
        + "[{\"propertyName\":\"$id\",\"propertyValue\":\"skuLoose\"}]}]]");
    assertEquals("true", call("getDiscountableProperty", "\"atgrep:/ProductCatalog/sku/skuLoose\""));
    // Compared as exact text, so the order of the categories and the key order inside each must
    // match.
    assertEquals("[{\"displayName\":\"Apparel\",\"uri\":\"atgrep:/ProductCatalog/category/catApparel\"},"
        + "{\"displayName\":\"Sale\",\"uri\":\"atgrep:/ProductCatalog/category/catSale\"}]",
        call("getParentCategories", "\"atgrep:/ProductCatalog/product/prodShirt\""));
  }
}
