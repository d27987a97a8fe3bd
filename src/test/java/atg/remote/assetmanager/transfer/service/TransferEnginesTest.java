/*
 * Exercises the transfer service's export tabs, previews and CSV exports for prices, coupon
 * batches and promotions. Calls pass an engine component path as the tab id, a repository:type
 * name, a JSON array of asset URIs and a $class-typed selection object. Exports assert success and
 * read the written file line by line. Some tests change gateway settings (price lists, multisite)
 * mid-test and then check that the tab list or property set responds.
 */
package atg.remote.assetmanager.transfer.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static atg.flex.service.GatewayCalls.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The export tabs, previews and files of prices, coupon batches and promotions. */
public class TransferEnginesTest {

  private static final String TRANSFER = "/atg/remote/assetmanager/transfer/service/TransferService ";
  /**
   * The prefix of engine component paths, joined with an engine name to form a tab id.
   */
  private static final String ENGINES = "/atg/remote/assetmanager/transfer/service/";

  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode call(String pMethod, String pArgs) throws Exception {
    return GatewayCalls.json(mGateway, TRANSFER + pMethod + " " + pArgs);
  }

  /**
   * Arguments are sent in order: tab id, type, URI array, selection object, file name. pUris and
   * pSelected must be JSON literals.
   */
  private List<String> export(String pTab, String pType, String pUris, String pSelected, String pFile) throws Exception {
    JsonNode result = call("exportAssets", "[\"" + ENGINES + pTab + "\", \"" + pType + "\", " + pUris + ", " + pSelected
        + ", \"" + pFile + "\"]");
    assertTrue(result.get("succeeded").asBoolean());
    // The lines come from the path the service reports in fileName, not from pFile itself.
    return Files.readAllLines(Paths.get(result.get("fileName").asText()));
  }

  private static String names(JsonNode pProperties) {
    StringBuilder names = new StringBuilder();
    for (JsonNode property : pProperties)
      names.append(names.length() == 0 ? "" : ",").append(property.get("name").asText());
    return names.toString();
  }

  @Test
  public void priceExportWritesPriceIgnoreAndComplexRows() throws Exception {
    List<String> lines = export("PricePreviewEngine", "ProductCatalog:product",
        "[\"atgrep:/ProductCatalog/product/prodShirt\", \"atgrep:/ProductCatalog/product/prodHat\"]",
        "{\"$class\":\"atg.remote.assetmanager.transfer.model.PriceExportSelectedInfo\",\"priceListId\":\"salePrices\","
            + "\"properties\":[\"ID\",\"productId\",\"productId.displayName\",\"priceList\",\"listPrice\"]}", "prices-test.csv");
    // The header follows the requested properties. prodShirt yields its own row plus an "ignore"
    // row with listPrice COMPLEX; prodHat yields an "IGNORE" row with an empty price.
    assertEquals(Arrays.asList("ID,productId,productId.displayName,priceList,listPrice",
        "spShirt,prodShirt,Oxford Shirt,salePrices,29.0", "ignore,prodShirt,Oxford Shirt,salePrices,COMPLEX",
        "IGNORE,prodHat,Sun Hat,salePrices,"), lines);
  }

  @Test
  public void pricePreviewShowsWithPriceListsOnAndGivesFirstRows() throws Exception {
    JsonNode tabs = call("getExportTabs", "[\"ProductCatalog:sku\"]");
    // The price engine is the second tab for SKUs.
    assertEquals(ENGINES + "PricePreviewEngine", at(tabs, "1.tabId").asText());
    // The list names are joined in the order the tab reports: listPrices, salePrices,
    // outletPrices.
    assertEquals("listPrices,salePrices,outletPrices", names(at(tabs, "1.info.priceLists")));
    JsonNode preview = call("previewExport", "[\"" + ENGINES + "PricePreviewEngine\", \"ProductCatalog:sku\", "
        + "[\"atgrep:/ProductCatalog/sku/skuShirtM\", \"atgrep:/ProductCatalog/sku/skuShirtS\", \"atgrep:/ProductCatalog/sku/skuHat\"], "
        + "{\"$class\":\"atg.remote.assetmanager.transfer.model.PriceExportSelectedInfo\",\"priceListId\":\"listPrices\","
        + "\"properties\":[\"ID\",\"skuId\",\"listPrice\"]}]");
    // Preview rows follow the URI order given, so row 0 is skuShirtM: ID plShirtM and listPrice
    // 32.0.
    assertEquals("plShirtM", at(preview, "assets.0.properties.0.value").asText());
    assertEquals("32.0", at(preview, "assets.0.properties.2.value").asText());
    JsonNode sale = call("previewExport", "[\"" + ENGINES + "PricePreviewEngine\", \"ProductCatalog:sku\", "
        + "[\"atgrep:/ProductCatalog/sku/skuShirtS\", \"atgrep:/ProductCatalog/sku/skuHat\"], "
        + "{\"$class\":\"atg.remote.assetmanager.transfer.model.PriceExportSelectedInfo\",\"priceListId\":\"salePrices\","
        + "\"properties\":[\"ID\",\"skuId\",\"listPrice\"]}]");
    assertEquals("COMPLEX", at(sale, "assets.0.properties.2.value").asText());
    // skuHat comes second and shows INHERIT in its ID column on the sale list.
    assertEquals("INHERIT", at(sale, "assets.1.properties.0.value").asText());
    mGateway.call("/atg/remote/assetmanager/configuration/AssetManagerConfiguration setUsingPriceLists [false]");
    // With price lists off, the price tab is no longer listed, leaving one tab.
    assertEquals(1, call("getExportTabs", "[\"ProductCatalog:sku\"]").size());
  }

  @Test
  public void couponBatchExportWritesARowACode() throws Exception {
    List<String> lines = export("CouponBatchPreviewEngine", "ClaimableRepository:CouponBatch",
        "[\"atgrep:/ClaimableRepository/CouponBatch/batchSummer\"]",
        "{\"$class\":\"atg.remote.assetmanager.transfer.model.AssetExportPropertyInfo\",\"assetExportProperties\":[\"prefix\"]}",
        "codes-test.csv");
    // One row per generated code, each with the batch's prefix.
    assertEquals(Arrays.asList("code,prefix", "SUMMER1,SUMMER", "SUMMER2,SUMMER", "SUMMER3,SUMMER"), lines);
  }

  @Test
  public void couponBatchPreviewGivesAtMostFiveCodesAndHidesTheCount() throws Exception {
    JsonNode tabs = call("getExportTabs", "[\"ClaimableRepository:CouponBatch\"]");
    assertTrue(names(at(tabs, "0.info")).contains("prefix"));
    // The tab's properties offer prefix but not numberOfCoupons.
    assertFalse(names(at(tabs, "0.info")).contains("numberOfCoupons"));
    JsonNode preview = call("previewExport", "[\"" + ENGINES + "CouponBatchPreviewEngine\", \"ClaimableRepository:CouponBatch\", "
        + "[\"atgrep:/ClaimableRepository/CouponBatch/batchWinter\"], {\"$class\":"
        + "\"atg.remote.assetmanager.transfer.model.AssetExportPropertyInfo\",\"assetExportProperties\":[]}]");
    // The preview returns five rows, the fifth being code WINTER05.
    assertEquals(5, preview.get("assets").size());
    assertEquals("WINTER05", at(preview, "assets.4.properties.0.value").asText());
  }

  @Test
  public void couponBatchWhoseCodesCannotBeMadeFailsExportAndPreview() throws Exception {
    String editor = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
    // A new batch is created and saved with only a display name; the save result gives its URI.
    String key = GatewayCalls.json(mGateway, editor + "createAsset [\"/atg/commerce/claimable/ClaimableRepository\", \"CouponBatch\"]")
        .get("editorKey").asText();
    String uri = GatewayCalls.json(mGateway, editor + "saveAsset [\"" + key + "\", [{\"id\":\"AmIvmCoupBatchGen\","
        + "\"propertyUpdates\":[{\"propertyName\":\"displayName\",\"propertyValue\":\"No prefix\"}]}]]").get("assetURI").asText();
    // args is left without its closing bracket so each call below can append its own tail: the
    // file name for export, and nothing for preview.
    String args = "[\"" + ENGINES + "CouponBatchPreviewEngine\", \"ClaimableRepository:CouponBatch\", [\"" + uri + "\"], {\"$class\":"
        + "\"atg.remote.assetmanager.transfer.model.AssetExportPropertyInfo\",\"assetExportProperties\":[\"prefix\"]}";
    // The raw gateway call is used because the failure comes back as text starting with ERROR, not
    // as JSON.
    assertTrue(mGateway.call(TRANSFER + "exportAssets " + args + ", \"noprefix-test.csv\"]").startsWith("ERROR"));
    assertTrue(mGateway.call(TRANSFER + "previewExport " + args + "]").startsWith("ERROR"));
  }

  @Test
  public void promotionPropertiesFollowMultisiteAndLabelExcludedRules() throws Exception {
    // With multisite on, promotion properties include siteGroups.
    assertTrue(names(at(call("getExportTabs", "[\"ProductCatalog:Item Discount\"]"), "0.info")).contains("siteGroups"));
    mGateway.call("/atg/multisite/SiteManager setMultisiteEnabled [false]");
    String promotion = names(at(call("getExportTabs", "[\"ProductCatalog:Item Discount\"]"), "0.info"));
    // With multisite off, no site-related property stays.
    assertFalse(promotion.contains("sites") || promotion.contains("siteGroups") || promotion.contains("isSiteRestricted"));
    // The stacking rule tab's second property is labeled from its excluded rules.
    assertEquals("Excluded stacking rules",
        at(call("getExportTabs", "[\"ProductCatalog:stackingRule\"]"), "0.info.1.displayName").asText());
  }
}
