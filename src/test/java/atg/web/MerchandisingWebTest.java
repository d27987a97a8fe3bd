/*
 * JUnit tests that call components through a gateway using the text command "component-path method
 * [JSON arguments]" and compare the JSON text it returns. They check that the icon registry gives
 * the disabled icon for a disabled promotion and the normal icon otherwise. They also check that
 * the promotions mapper drops the sites view and the redeemableOnPromotionSites property once
 * multisite is switched off.
 */
package atg.web;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The icon registry and the promotions item mapper. */
public class MerchandisingWebTest {

  /**
   * JUnit 4 makes a new instance for each test method, so each test starts its own gateway.
   */
  private final RemoteGateway mGateway = GatewayCalls.start();

  @Test
  public void disabledPromotionGetsItsIcon() {
    String registry = "/atg/web/service/MerchandisingIconRegistry getIconUrlForAsset ";
    assertEquals("{\"relativeUrl\":\"/images/icons/promotionDisabled.png\"}",
        mGateway.call(registry + "[\"atgrep:/ProductCatalog/Order Discount/promoDisabled\"]"));
    assertEquals("{\"relativeUrl\":\"/images/icons/promotion.png\"}",
        mGateway.call(registry + "[\"atgrep:/ProductCatalog/Item Discount/promoShirts\"]"));
  }

  @Test
  public void mapperShowsSiteViewsOnlyWithMultisite() {
    String mapper = "/atg/web/viewmapping/PromotionsRepositoryItemMapper ";
    String views = mapper + "getPopulatedItemViewMappings [\"/atg/web/viewmapping/mappings/Promotion\"]";
    String couponProperties = mapper + "getPopulatedPropertyViews [\"/atg/web/viewmapping/mappings/AmIvmCoupGen\", \"edit\"]";
    assertEquals("[\"/atg/web/viewmapping/mappings/AmIvmPrmoGen\",\"/atg/web/viewmapping/mappings/AmIvmPrmoSites\","
        + "\"/atg/web/viewmapping/mappings/AmIvmPrmoCondOffer\"]", mGateway.call(views));
    assertTrue(mGateway.call(couponProperties).contains("\"redeemableOnPromotionSites\""));
    // Order matters: the earlier checks ran with multisite on, and the same calls repeated below
    // must now lose the sites entries.
    mGateway.call("/atg/multisite/SiteManager setMultisiteEnabled [false]");
    assertEquals("[\"/atg/web/viewmapping/mappings/AmIvmPrmoGen\",\"/atg/web/viewmapping/mappings/AmIvmPrmoCondOffer\"]", mGateway.call(views));
    assertFalse(mGateway.call(couponProperties).contains("\"redeemableOnPromotionSites\""));
    // The mapper accepts CouponBatch items of the claimable repository but not product items of
    // the catalog.
    assertEquals("true", mGateway.call(mapper + "canMap [\"/\", \"/atg/commerce/claimable/ClaimableRepository\", \"CouponBatch\"]"));
    assertEquals("false", mGateway.call(mapper + "canMap [\"/\", \"/atg/commerce/catalog/ProductCatalog\", \"product\"]"));
  }
}
