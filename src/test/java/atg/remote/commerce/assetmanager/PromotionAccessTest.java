/*
 * Checks the promotion and coupon access retrievers and the browse list filters for a user limited
 * to some sites. Each call sends one asset URI and compares the raw text answer. One test switches
 * to an all-sites user, and the filter test turns multisite off to show the fuller list.
 */
package atg.remote.commerce.assetmanager;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The access rules and the asset filter of promotions and coupons, for a user with some sites only. */
public class PromotionAccessTest {

  private static final String PROMOTIONS = "/atg/remote/commerce/assetmanager/PromotionAccessRetriever ";
  private static final String COUPONS = "/atg/remote/commerce/assetmanager/CouponAccessRetriever ";
  private static final String BROWSE = "/atg/remote/assetmanager/browse/service/BrowseService listAssets ";

  private RemoteGateway mGateway;

  @Before
  public void start() {
    // Runs before each test, so each test starts with a new gateway and the default user.
    mGateway = GatewayCalls.start();
  }

  private String call(String pTarget, String pMethod, String pUri) {
    // Wraps a single URI as the one-element JSON argument array.
    return mGateway.call(pTarget + pMethod + " [\"" + pUri + "\"]");
  }

  @Test
  public void promotionAccessFollowsLevelSitesAndGroups() {
    String locked = "atgrep:/ProductCatalog/Item Discount/promoLocked";
    // The locked promotion is read-only and cannot be deleted or duplicated.
    assertEquals("true", call(PROMOTIONS, "isReadonlyAsset", locked));
    assertEquals("false", call(PROMOTIONS, "isDeletableAsset", locked));
    assertEquals("false", call(PROMOTIONS, "isDuplicatableAsset", locked));
    assertEquals("false", call(PROMOTIONS, "isReadonlyAsset", "atgrep:/ProductCatalog/Item Discount/promoShirts"));
    // Promotions on sites outside the user's reach show as read-only, and promoOrderDE is hidden
    // entirely.
    assertEquals("true", call(PROMOTIONS, "isReadonlyItem", "atgrep:/ProductCatalog/Shipping Discount/promoShipUK"));
    assertEquals("true", call(PROMOTIONS, "isReadonlyItem", "atgrep:/ProductCatalog/Item Discount/promoEurope"));
    assertEquals("true", call(PROMOTIONS, "isInvisibleItem", "atgrep:/ProductCatalog/Order Discount/promoOrderDE"));
    assertEquals("false", call(PROMOTIONS, "isInvisibleItem", "atgrep:/ProductCatalog/Item Discount/promoGlobal"));
    // The method takes a property name as a second argument; isSiteRestricted is read-only even on
    // the editable promoShirts.
    assertEquals("true", mGateway.call(PROMOTIONS + "isReadonlyProperty [\"atgrep:/ProductCatalog/Item Discount/promoShirts\", \"isSiteRestricted\"]"));
  }

  @Test
  public void couponAccessFollowsItsPromotions() {
    // Coupon answers track their promotions: ORDERDE is hidden, SHIPUK is read-only and not
    // deletable, SHIRT10 is deletable.
    assertEquals("true", call(COUPONS, "isInvisibleAsset", "atgrep:/ClaimableRepository/DeployablePromotionClaimable/ORDERDE"));
    assertEquals("true", call(COUPONS, "isReadonlyAsset", "atgrep:/ClaimableRepository/DeployablePromotionClaimable/SHIPUK"));
    assertEquals("false", call(COUPONS, "isDeletableAsset", "atgrep:/ClaimableRepository/DeployablePromotionClaimable/SHIPUK"));
    assertEquals("true", call(COUPONS, "isDeletableAsset", "atgrep:/ClaimableRepository/DeployablePromotionClaimable/SHIRT10"));
    assertEquals("false", call(COUPONS, "isInvisibleAsset", "atgrep:/ClaimableRepository/DeployablePromotionClaimable/WELCOME"));
  }

  @Test
  public void allSitesUserSeesAndChangesEverySitePromotion() {
    mGateway.call("/atg/userprofiling/Profile setUserId [\"admin\"]");
    // For admin, promoOrderDE and promoShipUK become visible and editable.
    assertEquals("false", call(PROMOTIONS, "isInvisibleItem", "atgrep:/ProductCatalog/Order Discount/promoOrderDE"));
    assertEquals("false", call(PROMOTIONS, "isReadonlyItem", "atgrep:/ProductCatalog/Shipping Discount/promoShipUK"));
    // promoLocked stays read-only even for admin.
    assertEquals("true", call(PROMOTIONS, "isReadonlyItem", "atgrep:/ProductCatalog/Item Discount/promoLocked"));
  }

  private String labels(String pList) {
    // Arguments are the list path, null, start 0 and count -1.
    return mGateway.call(BROWSE + "[\"/atg/remote/assetmanager/browse/lists/" + pList + "\", null, 0, -1]")
        .replaceAll("\\{[^}]*\"label\":\"([^\"]*)\"[^}]*\\}", "$1");
  }

  @Test
  public void filterListsOnlyAssetsOfTheUsersSitesAndGroups() {
    // Six promotions are listed, including read-only ones such as Free shipping UK, while
    // promoOrderDE is absent.
    assertEquals("[10% off shirts,Free shipping UK,20% off everything,Old order discount,Locked hat offer,Europe hats]",
        labels("Promotions"));
    // The full-access list drops the read-only promotions, leaving four.
    assertEquals("[10% off shirts,20% off everything,Old order discount,Locked hat offer]", labels("FullAccessPromotions"));
    assertEquals("[Shirt coupon,UK shipping coupon,Welcome coupon,GIFT5,Winter batch,Summer batch]", labels("Coupons"));
    mGateway.call("/atg/multisite/SiteManager setMultisiteEnabled [false]");
    // With multisite off the list grows to seven. Counting by splitting on commas works because no
    // label here contains one.
    assertEquals(7, labels("Promotions").split(",").length);
  }
}
