/*
 * Drives the preview pricing service with a sample promotion-analysis document and checks the
 * order summary, the grouped promotion rows and the stage messages, including variants made by
 * text replacement in that document. It also checks that the preview widget's visibility follows
 * the current profile. It then checks that the promotion preview view of the asset editor shows
 * coupons and the stacking rule. Results are navigated with GatewayCalls.at, which follows the
 * $ref links the gateway prints for objects met again.
 */
package atg.remote.assetmanager.commerce.preview.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static atg.flex.service.GatewayCalls.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Preview pricing: how the promotions fared on a sample order, and the promotion preview view. */
public class PreviewPricingServiceTest {

  private static final String PREVIEW = "/atg/remote/assetmanager/commerce/preview/service/PreviewPricingService ";

  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode call(String pCall) throws Exception {
    return GatewayCalls.json(mGateway, pCall);
  }

  @Test
  public void analysisGivesTheOrderAndTheGroupedPromotions() throws Exception {
    // The path is relative, so the working directory must be the project root.
    String analysis = new String(Files.readAllBytes(Path.of("src/test/resources/promotion-analysis.json")));
    // writeValueAsString on a String quotes and escapes it, so the service receives the whole
    // analysis as one JSON string argument rather than as an object.
    JsonNode preview = call(PREVIEW + "processPromotionAnalysisInfo [" + new ObjectMapper().writeValueAsString(analysis) + "]");
    assertEquals(List.of("$1,080.50", "2.0", "1"), List.of(preview.get("formattedOrderTotal").asText(),
        preview.get("orderItemsNumber").asText(), preview.get("appliedPromotionsNumber").asText()));
    List<String> rows = new ArrayList<>();
    for (JsonNode row : preview.get("items"))
      rows.add(row.get("groupMark").asText() + ":" + row.get("displayName").asText());
    // Each group starts with a header row whose display name is the group's label, followed by its
    // promotions.
    assertEquals(List.of("applied:Applied", "applied:10% off shirts", "notApplied:Not applied", "notApplied:20% off everything",
        "ineligible:Ineligible", "ineligible:Old order discount"), rows);
    // items.1 is the applied promotion "10% off shirts"; the second nested stage of its fourth
    // stage carries the qualifying and filtered items.
    JsonNode offer = at(preview, "items.1.evaluationStageStates.3.nestedStages.1");
    assertEquals(List.of("Oxford Shirt S", "The item cannot be discounted"),
        List.of(at(offer, "qualifyingItems.0.displayName").asText(), at(offer, "filteredItems.0.message").asText()));
    assertEquals("10% off shirts excludes 20% off everything.", at(preview, "items.3.evaluationStageStates.1.message").asText());
    assertEquals("The order total is below the promotion's condition.", at(preview, "items.5.evaluationStageStates.0.message").asText());
    // Pointing the exclusion at promoOrderDE instead of promoShirts keeps the row but leaves its
    // stage message as JSON null. toString gives "null" only because the field is present; a
    // missing field would make at return null and this line would throw.
    JsonNode hidden = call(PREVIEW + "processPromotionAnalysisInfo [" + new ObjectMapper().writeValueAsString(
        analysis.replace("\"excludingPromotion\": \"promoShirts\"", "\"excludingPromotion\": \"promoOrderDE\"")) + "]");
    assertEquals(List.of("20% off everything", "null"), List.of(at(hidden, "items.3.displayName").asText(),
        at(hidden, "items.3.evaluationStageStates.1.message").toString()));
    JsonNode limited = call(PREVIEW + "processPromotionAnalysisInfo [" + new ObjectMapper().writeValueAsString(analysis.replace(
        "\"StackingRuleMessages\", \"id\": \"SRPromotionExcluded\", \"excludedPromotion\": \"promoGlobal\"",
        "\"MaxCouponsPerOrderMessages\", \"id\": \"MCPOLimitReached\", \"excludedPromotion\": \"promoNoSuch\"")) + "]");
    assertEquals(List.of("Limits", "null"), List.of(at(limited, "items.3.evaluationStageStates.1.name").asText(),
        at(limited, "items.3.evaluationStageStates.1.message").toString()));
    assertEquals("null", call(PREVIEW + "processPromotionAnalysisInfo [\"{}\"]").get("items").toString());
    assertEquals("true", call(PREVIEW + "isPreviewPromotionsWidgetVisible []").asText());
    // Visibility depends on the current profile, so this must come after the first check; as user
    // "pricer" the widget is hidden.
    mGateway.call("/atg/userprofiling/Profile setUserId [\"pricer\"]");
    assertEquals("false", call(PREVIEW + "isPreviewPromotionsWidgetVisible []").asText());
  }

  @Test
  public void previewShowsCouponsAndTheStackingRule() throws Exception {
    String open = "/atg/remote/assetmanager/editor/service/AssetEditorService openAsset [\"atgrep:/ProductCatalog/Item Discount/%s\", \"AssetManager.promotionPreview\"]";
    JsonNode shirts = call(String.format(open, "promoShirts"));
    assertEquals("SHIRT10", at(shirts, "views.0.propertyCategoryStates.0.propertyStates.1.value.0.id").asText());
    JsonNode rule = at(shirts, "views.0.propertyCategoryStates.2.propertyStates");
    assertEquals(List.of("stackingRule", "srExclusive"), List.of(at(rule, "0.descriptor.propertyName").asText(), at(rule, "1.value").asText()));
    assertTrue(at(shirts, "views.0.propertyCategoryStates").toString().contains("Exclusive offers"));
    // promoEurope has no stacking rule, yet its third category is still shown, with a null value.
    JsonNode europe = at(call(String.format(open, "promoEurope")), "views.0.propertyCategoryStates.2");
    assertEquals(List.of("Stacking rule", "null"), List.of(europe.get("displayName").asText(), at(europe, "propertyStates.0.value").toString()));
  }
}
