/*
 * Opens and saves promotions through the asset editor service and checks the results both in the
 * editor's answers and straight in the catalog repository through stored. Promotions are opened
 * before they are saved, and saves name a view: AmIvmPrmoGen for general properties,
 * AmIvmPrmoSites for sites and AmIvmPrmoCondOffer for the rule. Some steps change gateway-wide
 * state, such as the current user or the multisite switch, so they come after the checks that need
 * the earlier state. The tests cover icons, default sites of a new promotion, composite properties
 * that pack several values into one, date ranges, site lists, media, payment types, closeness
 * qualifiers and rule saves.
 */
package atg.remote.assetmanager.editor.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import atg.repository.Repository;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static atg.flex.service.GatewayCalls.at;
import static atg.flex.service.GatewayCalls.propertyValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Promotions in the asset editor: the asset service and the property services of their views. */
public class PromotionEditorTest {

  private static final String EDITOR = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
  private static final String SHIRTS = "atgrep:/ProductCatalog/Item Discount/promoShirts";
  private static final String GLOBAL = "atgrep:/ProductCatalog/Item Discount/promoGlobal";

  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode open(String pUri) throws Exception {
    return GatewayCalls.json(mGateway, EDITOR + "openAsset [\"" + pUri + "\"]");
  }

  private JsonNode save(String pKey, String pView, String pUpdates) throws Exception {
    return GatewayCalls.json(mGateway, EDITOR + "saveAsset [\"" + pKey + "\", [{\"id\":\"" + pView
        + "\",\"propertyUpdates\":[" + pUpdates + "]}]]");
  }

  /**
   * pValue is placed raw into the JSON, so callers quote strings themselves and pass numbers,
   * arrays, objects and null as literals.
   */
  private static String update(String pProperty, String pValue) {
    return "{\"propertyName\":\"" + pProperty + "\",\"propertyValue\":" + pValue + "}";
  }

  /** A promotion's stored value, as text. */
  private String stored(String pId, String pProperty) throws Exception {
    Repository catalog = (Repository) mGateway.getNucleus().resolveName("/atg/commerce/catalog/ProductCatalog");
    return String.valueOf(catalog.getItem(pId, "promotion").getPropertyValue(pProperty));
  }

  @Test
  public void assetServiceGivesIconsAndSites() throws Exception {
    assertEquals("/images/icons/promotion.png", at(open(SHIRTS), "asset.smallImageURL").asText());
    JsonNode disabled = open("atgrep:/ProductCatalog/Order Discount/promoDisabled");
    // A disabled promotion gets a different large icon.
    assertEquals("/images/icons/promotionDisabledLarge.png", at(disabled, "asset.largeImageURL").asText());

    JsonNode created = GatewayCalls.json(mGateway, EDITOR + "createAsset [\"/atg/commerce/catalog/ProductCatalog\", \"Order Discount\"]");
    JsonNode saved = save(created.get("editorKey").asText(), "AmIvmPrmoGen", update("displayName", "\"New deal\""));
    assertTrue(saved.get("saved").asBoolean());
    // The new ID is the last path segment of the returned URI.
    String id = saved.get("assetURI").asText().replaceAll(".*/", "");
    // Given only a display name, the new promotion is stored with two sites and one site group.
    assertEquals("[siteConfiguration:siteUS, touchpoint:kioskUS]", stored(id, "sites"));
    assertEquals("[siteGroup:groupNA]", stored(id, "siteGroups"));

    open(SHIRTS);
    // The added site is held by the editor and committed only by the save; reopening then shows
    // two sites in view 1.
    GatewayCalls.json(mGateway, EDITOR + "addCollectionPropertyValue [\"" + SHIRTS + "\", \"sites\", -1, [\"atgrep:/SiteRepository/touchpoint/kioskUS\"]]");
    assertTrue(save(SHIRTS, "AmIvmPrmoSites", update("sites", "2")).get("saved").asBoolean());
    assertEquals(2, propertyValue(open(SHIRTS), 1, "sites").get("originalValue").size());
    // Emptying both sites and site groups at once is refused.
    JsonNode emptied = save(SHIRTS, "AmIvmPrmoSites", update("sites", "[]") + "," + update("siteGroups", "[]"));
    assertFalse(emptied.get("saved").asBoolean());
    assertEquals("Choose a site or a site group, or make the promotion unrestricted.", at(emptied, "errors.0.message").asText());

    // Switches the current user for the rest of this test; the listing for "analyst" omits the
    // promotion just created.
    mGateway.call("/atg/userprofiling/Profile setUserId [\"analyst\"]");
    String listed = mGateway.call("/atg/remote/assetmanager/browse/service/BrowseService listAssets "
        + "[\"/atg/remote/assetmanager/browse/lists/Promotions\", null, 0, -1]");
    assertTrue(listed.contains("20% off everything") && !listed.contains("New deal"));
  }

  @Test
  public void compositeEditorsShowAndSaveTheirValues() throws Exception {
    JsonNode global = open(GLOBAL);
    // uses is shown as an object pairing the count with the global flag; evaluationLimit is -1 for
    // promoGlobal and is not shown at all for promoShirts, so propertyValue returns null.
    assertEquals("{\"uses\":-1,\"global\":true}", propertyValue(global, 0, "uses").toString());
    assertEquals(-1, propertyValue(global, 0, "evaluationLimit").asInt());
    assertNull(propertyValue(open(SHIRTS), 0, "evaluationLimit"));
    open(GLOBAL);
    // One save sets five properties; afterwards filterForTargetDiscountedByAny is read back inside
    // the value of filterForQualifierDiscountedByAny, and template inside its own object.
    assertTrue(save(GLOBAL, "AmIvmPrmoGen", update("uses", "3") + "," + update("allowMultiple", "true") + ","
        + update("global", "{\"global\":false,\"giveToAnonymousProfiles\":false}") + ","
        + update("filterForTargetDiscountedByAny", "true") + "," + update("template", "\"itemDiscount\"")).get("saved").asBoolean());
    global = open(GLOBAL);
    assertEquals("{\"uses\":3,\"global\":false}", propertyValue(global, 0, "uses").toString());
    assertEquals("{\"allowMultiple\":true,\"global\":false}", propertyValue(global, 0, "allowMultiple").toString());
    assertEquals("{\"global\":false,\"giveToAnonymousProfiles\":false}", propertyValue(global, 0, "global").toString());
    assertTrue(propertyValue(global, 0, "filterForQualifierDiscountedByAny").get("filterForTargetDiscountedByAny").asBoolean());
    assertEquals("itemDiscount", propertyValue(global, 0, "template").get("template").asText());
    // A non-boolean global flag fails the save.
    assertFalse(save(GLOBAL, "AmIvmPrmoGen", update("global", "{\"global\":\"no\",\"giveToAnonymousProfiles\":false}"))
        .get("saved").asBoolean());

    JsonNode sites = open(SHIRTS);
    assertTrue(propertyValue(sites, 1, "isSiteRestricted").asBoolean());
    // In view 1, the third property of the first category is read-only.
    assertTrue(at(sites, "views.1.propertyCategoryStates.0.propertyStates.2.descriptor.readOnly").asBoolean());
    JsonNode store = open("atgrep:/LocationRepository/store/storeBoston");
    assertEquals("atgrep:/SiteRepository/siteConfiguration/siteUS", propertyValue(store, 0, "site").asText());
    // Turning multisite off hides the store's site property, so this has to come after the check
    // above.
    mGateway.call("/atg/multisite/SiteManager setMultisiteEnabled [false]");
    assertNull(propertyValue(open("atgrep:/LocationRepository/store/storeBoston"), 0, "site"));
  }

  @Test
  public void datesSaveAndKeepTheirOrder() throws Exception {
    open(SHIRTS);
    JsonNode backwards = save(SHIRTS, "AmIvmPrmoGen",
        update("startDate", "{\"startDate\":\"2026-02-01 00:00:00\",\"endDate\":\"2026-01-01 00:00:00\"}"));
    assertEquals("The end date must be later than the start date.", at(backwards, "errors.0.message").asText());
    // A fraction of .250 is stored and printed as .25.
    save(SHIRTS, "AmIvmPrmoGen", update("startDate", "{\"startDate\":\"2026-01-01 08:00:00.250\",\"endDate\":\"2026-02-01 00:00:00\"}"));
    assertEquals("2026-01-01 08:00:00.25", stored("promoShirts", "startDate"));

    // An absolute usable window is stored as given, with endUsable printed with a .0 fraction.
    save(SHIRTS, "AmIvmPrmoGen", update("beginUsable", "{\"relativeExpiration\":false,\"beginUsable\":\"2026-01-01 00:00:00\","
        + "\"endUsable\":\"2026-06-01 00:00:00\",\"timeUntilExpire\":null}"));
    assertEquals("2026-06-01 00:00:00.0", stored("promoShirts", "endUsable"));
    // With relativeExpiration true and no timeUntilExpire the save is refused; with 30 it stores
    // 30 and clears endUsable.
    JsonNode noDuration = save(SHIRTS, "AmIvmPrmoGen", update("beginUsable", "{\"relativeExpiration\":true,\"beginUsable\":\"\","
        + "\"endUsable\":\"\",\"timeUntilExpire\":null}"));
    assertEquals("Enter the time until the promotion expires.", at(noDuration, "errors.0.message").asText());
    save(SHIRTS, "AmIvmPrmoGen", update("beginUsable", "{\"relativeExpiration\":true,\"beginUsable\":\"\",\"endUsable\":\"\",\"timeUntilExpire\":30}"));
    assertEquals("null,30", stored("promoShirts", "endUsable") + "," + stored("promoShirts", "timeUntilExpire"));
  }

  @Test
  public void sitesOfferTheUsersAndKeepOthersSites() throws Exception {
    JsonNode europe = open("atgrep:/ProductCatalog/Item Discount/promoEurope");
    // The offered lists hold only siteUS and groupNA, while promoEurope keeps a site group named
    // Europe.
    assertEquals("[\"atgrep:/SiteRepository/siteConfiguration/siteUS\"]", propertyValue(europe, 1, "sites").get("allUserSites").toString());
    assertEquals("[\"atgrep:/SiteRepository/siteGroup/groupNA\"]", propertyValue(europe, 1, "sites").get("allUserSiteGroups").toString());
    // Removing that group is refused: the list size stays 1 and a message names the group.
    JsonNode removed = GatewayCalls.json(mGateway, EDITOR + "removeCollectionPropertyValue "
        + "[\"atgrep:/ProductCatalog/Item Discount/promoEurope\", \"siteGroups\", 0]");
    assertEquals(1, removed.get("size").asInt());
    assertEquals("You cannot remove the site group Europe.", at(removed, "messages.0.message").asText());
  }

  @Test
  public void mediaPaymentTypesAndClosenessQualifiersSave() throws Exception {
    open(SHIRTS);
    // media-thumbnail writes the thumbnail key of the media map; null removes it, leaving an empty
    // map.
    save(SHIRTS, "AmIvmPrmoGen", update("media-thumbnail", "\"atgrep:/ProductCatalog/media/mediaShirtThumb\""));
    assertEquals("{thumbnail=media:mediaShirtThumb}", stored("promoShirts", "media"));
    save(SHIRTS, "AmIvmPrmoGen", update("media-thumbnail", "null"));
    assertEquals("{}", stored("promoShirts", "media"));

    // promoGlobal shows three payment types; null is refused, one type is stored as a list, and
    // choosing all three stores null.
    assertEquals(3, propertyValue(open(GLOBAL), 0, "paymentTypes").size());
    assertEquals("Choose at least one payment type.", at(save(GLOBAL, "AmIvmPrmoGen", update("paymentTypes", "null")), "errors.0.message").asText());
    save(SHIRTS, "AmIvmPrmoGen", update("paymentTypes", "[\"giftCard\"]"));
    assertEquals("[giftCard]", stored("promoShirts", "paymentTypes"));
    save(SHIRTS, "AmIvmPrmoGen", update("paymentTypes", "[\"creditCard\",\"giftCard\",\"storeCredit\"]"));
    assertEquals("null", stored("promoShirts", "paymentTypes"));

    // An empty qualifier list reads back as JSON null beside upsell true.
    save(SHIRTS, "AmIvmPrmoGen", update("closenessQualifiers", "{\"upsell\":true,\"closenessQualifiers\":[]}"));
    JsonNode cq = propertyValue(open(SHIRTS), 0, "closenessQualifiers");
    assertTrue(cq.get("upsell").asBoolean());
    assertTrue(cq.get("closenessQualifiers").isNull());
  }

  @Test
  public void conditionAndOfferSaveSkipsAnUnknownCouponAndUncachedExclusions() throws Exception {
    open(SHIRTS);
    // The rule save succeeds both with a coupon URI that names no coupon and with promoGlobal as
    // an excluded promotion.
    assertTrue(save(SHIRTS, "AmIvmPrmoCondOffer", update("pmdlRule",
        "{\"coupons\":\"atgrep:/ClaimableRepository/DeployablePromotionClaimable/NOSUCH\"}")).get("saved").asBoolean());
    assertTrue(save(SHIRTS, "AmIvmPrmoCondOffer", update("pmdlRule", "{\"excludedPromotions\":\"" + GLOBAL + "\"}")).get("saved").asBoolean());
  }
}
