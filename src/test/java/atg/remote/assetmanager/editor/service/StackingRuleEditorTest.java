/*
 * Drives the stacking-rule editors through the remote gateway and checks the results from both
 * ends. Edits are sent as JSON argument strings to the asset editor, and each result is read back
 * with a second service: the merchandising association check, or a fresh open of the other rule. A
 * promotion's rule is changed first, and a bad rule URI is refused. Then an exclusion set on one
 * rule must show on its partner as well. A last test moves promotions in and out of a rule's
 * collection before a save.
 */
package atg.remote.assetmanager.editor.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static atg.flex.service.GatewayCalls.at;
import static atg.flex.service.GatewayCalls.propertyValue;
import static org.junit.Assert.assertEquals;

/** Stacking rules: a promotion's rule, exclusions on both sides, and a rule's promotions. */
public class StackingRuleEditorTest {

  /**
   * The trailing space lets a method name follow directly, giving the "component method args" form
   * that the gateway call takes.
   */
  private static final String EDITOR = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
  private static final String MERCHANDISING = "/atg/remote/assetmanager/commerce/service/MerchandisingService ";
  private static final String EXCLUSIVE = "atgrep:/ProductCatalog/stackingRule/srExclusive";
  private static final String SEASONAL = "atgrep:/ProductCatalog/stackingRule/srSeasonal";
  private static final String SHIRTS = "atgrep:/ProductCatalog/Item Discount/promoShirts";

  /**
   * JUnit 4 builds a new instance for each test method, so each test gets its own gateway from
   * start().
   */
  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode call(String pMethod, String pArgs) throws Exception {
    // pArgs must already be a JSON array literal; only a space separates it from the method name.
    return GatewayCalls.json(mGateway, EDITOR + pMethod + " " + pArgs);
  }

  /**
   * pValue goes in raw, so callers pass a JSON literal: a quoted URI, an object, or null. For
   * example, a value of "\"srSeasonal-URI\"" yields [key,
   * [{"id":view,"propertyUpdates":[{"propertyName":prop,"propertyValue":"srSeasonal-URI"}]}]].
   */
  private JsonNode save(String pKey, String pView, String pProperty, String pValue) throws Exception {
    return call("saveAsset", "[\"" + pKey + "\", [{\"id\":\"" + pView + "\",\"propertyUpdates\":[{\"propertyName\":\""
        + pProperty + "\",\"propertyValue\":" + pValue + "}]}]]");
  }

  private String inRule(String pRule, String pPromotion) {
    // Returns the gateway's raw text, which the tests compare with "true" or "false".
    return mGateway.call(MERCHANDISING + "checkSRPromotionAssociation [\"" + pRule + "\", \"" + pPromotion + "\"]");
  }

  private String excluded(String pRule) throws Exception {
    // Opens the rule again and reads excludedStackingRuleIds from the excludedStackingRules value
    // in view 0, as JSON text such as ["srSeasonal"].
    return propertyValue(call("openAsset", "[\"" + pRule + "\"]"), 0, "excludedStackingRules").get("excludedStackingRuleIds").toString();
  }

  @Test
  public void promotionRuleChangesAndExclusionsHoldOnBothSides() throws Exception {
    // The promotion is opened before any save, and save then passes the same URI as the editor
    // key.
    call("openAsset", "[\"" + SHIRTS + "\"]");
    save(SHIRTS, "AmIvmPrmoGen", "stackingRule", "\"" + SEASONAL + "\"");
    assertEquals("true", inRule(SEASONAL, SHIRTS));
    // A URI that names no stacking rule item is refused, and the message is read from the first
    // entry of the save result's errors.
    assertEquals("stackingRule must be a repository item.",
        at(save(SHIRTS, "AmIvmPrmoGen", "stackingRule", "\"atgrep:/ProductCatalog/stackingRule/none\""), "errors.0.message").asText());
    // The refused save leaves the promotion out of the other rule too.
    assertEquals("false", inRule(EXCLUSIVE, SHIRTS));

    call("openAsset", "[\"" + EXCLUSIVE + "\"]");
    // The map is keyed by rule id. With false, the asserts show srSeasonal excluded from
    // srExclusive, and the reverse link also appears on srSeasonal.
    save(EXCLUSIVE, "AmIvmSRGen", "excludedStackingRules", "{\"srSeasonal\":false}");
    assertEquals("[\"srSeasonal\"]", excluded(EXCLUSIVE));
    assertEquals("[\"srExclusive\"]", excluded(SEASONAL));
    // With true, the asserts show the exclusion cleared on both rules.
    save(EXCLUSIVE, "AmIvmSRGen", "excludedStackingRules", "{\"srSeasonal\":true}");
    assertEquals("[]", excluded(EXCLUSIVE));
    assertEquals("[]", excluded(SEASONAL));
  }

  @Test
  public void rulePromotionsEditorMovesPromotionsInAndOut() throws Exception {
    JsonNode rule = call("openAsset", "[\"" + EXCLUSIVE + "\"]");
    // The rule's promotions sit in view 1, and at the start promoShirts is their first entry.
    assertEquals("promoShirts", at(propertyValue(rule, 1, "promotions"), "0.id").asText());
    String disabled = "atgrep:/ProductCatalog/Order Discount/promoDisabled";
    // Index -1 and a one-element URI list add promoDisabled to the rule's promotions.
    call("addCollectionPropertyValue", "[\"" + EXCLUSIVE + "\", \"promotions\", -1, [\"" + disabled + "\"]]");
    // Index 0 names promoShirts here, as the final assert shows it removed while promoDisabled
    // stays.
    call("removeCollectionPropertyValue", "[\"" + EXCLUSIVE + "\", \"promotions\", 0]");
    // The null value saves the promotions view. Both collection edits above only show in the
    // association checks after this save.
    save(EXCLUSIVE, "AmIvmSRPromos", "promotions", "null");
    assertEquals("true", inRule(EXCLUSIVE, disabled));
    assertEquals("false", inRule(EXCLUSIVE, SHIRTS));
  }
}
