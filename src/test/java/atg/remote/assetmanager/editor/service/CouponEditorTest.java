/*
 * Exercises coupons, coupon batches and a promotion's coupon list through the asset editor
 * service, each test on its own gateway. Saves send one view id with a list of property updates
 * and answer with saved, errors, warnings or messages. The tests read those answers and reopen
 * assets to see what was stored. Collection edits on a promotion are held by the editor until a
 * save of that property commits them, which the merchandising service then confirms.
 */
package atg.remote.assetmanager.editor.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static atg.flex.service.GatewayCalls.at;
import static atg.flex.service.GatewayCalls.propertyValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Coupons, coupon batches and a promotion's coupons in the asset editor. */
public class CouponEditorTest {

  private static final String EDITOR = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
  private static final String GIFT = "atgrep:/ClaimableRepository/DeployablePromotionClaimable/GIFT5";

  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode call(String pMethod, String pArgs) throws Exception {
    return GatewayCalls.json(mGateway, EDITOR + pMethod + " " + pArgs);
  }

  /**
   * pView names the editor view the updates belong to: coupons use AmIvmCoupGen, batches
   * AmIvmCoupBatchGen and promotions AmIvmPrmoGen.
   */
  private JsonNode save(String pKey, String pView, String pUpdates) throws Exception {
    return call("saveAsset", "[\"" + pKey + "\", [{\"id\":\"" + pView + "\",\"propertyUpdates\":[" + pUpdates + "]}]]");
  }

  /**
   * Both dates travel as one object under the startDate property.
   */
  private static String dates(String pStart, String pEnd) {
    return "{\"propertyName\":\"startDate\",\"propertyValue\":{\"startDate\":\"" + pStart + "\",\"endDate\":\"" + pEnd + "\"}}";
  }

  @Test
  public void couponShowsItsNameAndCodeAndKeepsItsRules() throws Exception {
    JsonNode coupon = call("openAsset", "[\"" + GIFT + "\"]");
    assertEquals("Coupon code", at(coupon, "views.0.propertyCategoryStates.0.propertyStates.0.descriptor.displayName").asText());
    assertEquals("GIFT5", propertyValue(coupon, 0, "displayName").asText());

    // The start time has a fraction of .500 and reads back as 10:00:00.5, so trailing zeros in the
    // fraction are dropped.
    JsonNode saved = save(GIFT, "AmIvmCoupGen", dates("2026-01-10 10:00:00.500", "2027-01-01 00:00:00"));
    assertTrue(saved.get("saved").asBoolean());
    coupon = call("openAsset", "[\"" + GIFT + "\"]");
    assertEquals("2026-01-10 10:00:00.5", propertyValue(coupon, 0, "startDate").get("startDate").asText());

    // An expiration date in the past gives a warning, not an error.
    assertEquals("The expiration date is in the past.",
        at(save(GIFT, "AmIvmCoupGen", dates("2024-01-10 10:00:00", "2025-01-01 00:00:00")), "warnings.0.message").asText());
    JsonNode backwards = save(GIFT, "AmIvmCoupGen", dates("2027-01-10 10:00:00", "2026-01-01 00:00:00"));
    assertFalse(backwards.get("saved").asBoolean());
    assertEquals("The end date must be later than the start date.", at(backwards, "errors.0.message").asText());

    // -2 is refused, keyed by the property name, while -1 on the next line is accepted.
    JsonNode perOrder = save(GIFT, "AmIvmCoupGen", "{\"propertyName\":\"maxCouponsPerOrder\",\"propertyValue\":\"-2\"}");
    assertEquals("maxCouponsPerOrder", at(perOrder, "errors.0.messageKey").asText());
    assertTrue(save(GIFT, "AmIvmCoupGen", "{\"propertyName\":\"maxCouponsPerOrder\",\"propertyValue\":\"-1\"}").get("saved").asBoolean());
    assertEquals("redeemableOnPromotionSites cannot be changed.", at(save(GIFT, "AmIvmCoupGen",
        "{\"propertyName\":\"redeemableOnPromotionSites\",\"propertyValue\":true}"), "errors.0.message").asText());
  }

  @Test
  public void newCouponTakesTheCodeTyped() throws Exception {
    String key = call("createAsset", "[\"/atg/commerce/claimable/ClaimableRepository\", \"DeployablePromotionClaimable\"]").get("editorKey").asText();
    String code = "{\"propertyName\":\"$id\",\"propertyValue\":\"%s\"}";
    // A single space counts as no ID, and an existing code is refused; the new code SPRING20 is
    // then accepted and becomes the last segment of the asset's URI.
    assertEquals("Enter an ID.", at(save(key, "AmIvmCoupGen", String.format(code, " ")), "errors.0.message").asText());
    assertEquals("Another asset has the ID GIFT5.", at(save(key, "AmIvmCoupGen", String.format(code, "GIFT5")), "errors.0.message").asText());
    assertTrue(save(key, "AmIvmCoupGen", String.format(code, "SPRING20")).get("saved").asBoolean());
    assertEquals("SPRING20", propertyValue(call("openAsset", "[\"atgrep:/ClaimableRepository/DeployablePromotionClaimable/SPRING20\"]"), 0, "$id").asText());
  }

  @Test
  public void couponBatchesGetOneUseUniquePrefixesAndBoundedCounts() throws Exception {
    JsonNode batch = call("createAsset", "[\"/atg/commerce/claimable/ClaimableRepository\", \"CouponBatch\"]");
    String key = batch.get("editorKey").asText();
    assertEquals(1, propertyValue(batch, 0, "uses").asInt());
    // 10000 coupons is one too many and SUMMER is already the prefix of batchSummer, so two errors
    // come back, ordered numberOfCoupons then prefix; 9999 with SPRING is accepted.
    JsonNode refused = save(key, "AmIvmCoupBatchGen", "{\"propertyName\":\"prefix\",\"propertyValue\":\"SUMMER\"},"
        + "{\"propertyName\":\"numberOfCoupons\",\"propertyValue\":\"10000\"}");
    assertFalse(refused.get("saved").asBoolean());
    assertEquals("numberOfCoupons,prefix", at(refused, "errors.0.messageKey").asText() + "," + at(refused, "errors.1.messageKey").asText());
    JsonNode saved = save(key, "AmIvmCoupBatchGen", "{\"propertyName\":\"prefix\",\"propertyValue\":\"SPRING\"},"
        + "{\"propertyName\":\"numberOfCoupons\",\"propertyValue\":\"9999\"},{\"propertyName\":\"uses\",\"propertyValue\":1}");
    assertTrue(saved.get("saved").asBoolean());
    JsonNode spring = call("openAsset", "[\"" + saved.get("assetURI").asText() + "\"]");
    // The saved batch reports one use in both maxUses and uses.
    assertEquals(1, propertyValue(spring, 0, "maxUses").asInt());
    assertEquals(1, propertyValue(spring, 0, "uses").asInt());

    JsonNode summer = call("openAsset", "[\"atgrep:/ClaimableRepository/CouponBatch/batchSummer\"]");
    // The redemption rate of an existing batch is formatted as a percentage with three decimals.
    assertEquals("33.333%", at(summer, "views.0.redemptionRate").asText());
    assertEquals("1", at(summer, "views.0.redemptionNumber").asText());
    assertTrue(at(summer, "views.0.lockInitialProperties").asBoolean());
  }

  @Test
  public void promotionCouponsAreListedAddedOnceAndLinkedOnSave() throws Exception {
    String promotion = "atgrep:/ProductCatalog/Item Discount/promoShirts";
    JsonNode opened = call("openAsset", "[\"" + promotion + "\"]");
    // coupons holds couponRepositoryItems mixing single coupons and batches; item 1 is the SUMMER
    // batch and item 0's start date is shown in a short form beginning 1/1/2026.
    JsonNode coupons = propertyValue(opened, 0, "coupons");
    assertEquals("SUMMER", at(coupons, "couponRepositoryItems.1.id").asText());
    assertEquals("CouponBatch", at(coupons, "couponRepositoryItems.1.itemType").asText());
    assertTrue(at(coupons, "couponRepositoryItems.0.startDate").asText().startsWith("1/1/2026"));
    // The list starts with two items and SHIRT10 is already one of them, so only WELCOME is added:
    // 2 + 1 = 3, with a message counting the one duplicate.
    JsonNode added = call("addCollectionPropertyValue", "[\"" + promotion + "\", \"coupons\", -1, "
        + "[\"atgrep:/ClaimableRepository/DeployablePromotionClaimable/WELCOME\", \"atgrep:/ClaimableRepository/DeployablePromotionClaimable/SHIRT10\"]]");
    assertEquals(3, added.get("size").asInt());
    assertEquals("1 of the assets were already in the list.", at(added, "messages.0.message").asText());
    // Index 0 is SHIRT10, as the association check after the save shows.
    call("removeCollectionPropertyValue", "[\"" + promotion + "\", \"coupons\", 0]");
    // The update carries no value; the save commits the list as edited by the add and remove
    // calls.
    assertTrue(save(promotion, "AmIvmPrmoGen", "{\"propertyName\":\"coupons\"}").get("saved").asBoolean());
    String check = "/atg/remote/assetmanager/commerce/service/MerchandisingService checkCouponAssociation [\"" + promotion + "\", ";
    assertEquals("true", mGateway.call(check + "\"atgrep:/ClaimableRepository/DeployablePromotionClaimable/WELCOME\"]"));
    assertEquals("false", mGateway.call(check + "\"atgrep:/ClaimableRepository/DeployablePromotionClaimable/SHIRT10\"]"));
  }
}
