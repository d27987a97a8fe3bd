/*
 * Checks the price-list view of the asset editor and the paged PriceListService. Each test opens a
 * SKU or product, and openLists asserts that view 1 is the price view, so every later "views.1"
 * path points at that grid. The first test reads own, inherited and parent prices, and read-only
 * state for a second user. The second test pages through the lists. The third sends a mix of cell
 * updates in one save, one of them to an unknown list, then reads the error list and checks the
 * reopened grid.
 */
package atg.remote.assetmanager.pricing.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static atg.flex.service.GatewayCalls.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The price grid of products and SKUs, opened, paged and saved through the asset editor. */
public class PriceListServiceTest {

  private static final String EDITOR = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
  private static final String SKU = "atgrep:/ProductCatalog/sku/skuShirtS";

  private final RemoteGateway mGateway = GatewayCalls.start();

  /** The price lists of the price view of an opened asset (the second view). */
  private JsonNode openLists(String pUri) throws Exception {
    JsonNode root = GatewayCalls.json(mGateway, EDITOR + "openAsset [\"" + pUri + "\"]");
    // Later JSON paths use views.1, so this check stops them from silently reading another view.
    assertEquals("AmIvmPriceLists", at(root, "views.1.id").asText());
    return root;
  }

  @Test
  public void gridShowsOwnInheritedAndParentPrices() throws Exception {
    JsonNode sku = openLists(SKU);
    // Lists by name: List Prices, Outlet Prices (based on Sale Prices), Sale Prices (based on List Prices).
    assertEquals("listPrices", at(sku, "views.1.priceLists.0.id").asText());
    // Cell 0 of each list is the SKU's own price; in listPrices it is 30.0.
    assertEquals(30.0, at(sku, "views.1.priceLists.0.cells.0.listPrice").asDouble(), 0);
    // Cell 1 is the parent product's price row, named by parentName.
    assertEquals("Oxford Shirt", at(sku, "views.1.priceLists.0.cells.1.parentName").asText());
    JsonNode outlet = at(sku, "views.1.priceLists.1.cells.0");
    // The outlet list holds no own price for the SKU, so its cell inherits, and the inherited
    // state reports the bulk pricing of its base list.
    assertTrue(outlet.get("inherit").asBoolean());
    assertTrue(at(sku, "views.1.priceLists.1.cells.0.inheritedPriceCellState.volumePrice").asBoolean());
    // The sale list's own bulk price has a second tier priced at 20.0.
    assertEquals(20.0, at(sku, "views.1.priceLists.2.cells.0.priceItemStates.0.volumePricesList.1.price").asDouble(), 0);
    JsonNode product = openLists("atgrep:/ProductCatalog/product/prodShirt");
    assertEquals(31.0, at(product, "views.1.priceLists.0.cells.0.listPrice").asDouble(), 0);
    assertTrue(at(product, "views.1.priceLists.2.cells.0.timeBased").asBoolean());
    assertTrue(at(product, "views.1.priceLists.1.cells.0.inheritedPriceCellState.timeBased").asBoolean());
    // Opened as a product, the list grid holds a single cell.
    assertEquals(1, at(product, "views.1.priceLists.0.cells").size());
    assertFalse(at(product, "views.1.readOnly").asBoolean());
    // After the user changes, the asset is opened again and the new response reports readOnly.
    mGateway.call("/atg/userprofiling/Profile setUserId [\"analyst\"]");
    assertTrue(at(openLists("atgrep:/ProductCatalog/product/prodShirt"), "views.1.readOnly").asBoolean());
  }

  @Test
  public void pricesComeAPageOfListsAtATime() throws Exception {
    String getPrices = "/atg/remote/assetmanager/pricing/service/PriceListService getPrices ";
    // Arguments are the start index, then the asset URI.
    JsonNode first = GatewayCalls.json(mGateway, getPrices + "[0, \"" + SKU + "\"]");
    // The SKU has three lists. A start of 0 returns two of them, with outletPrices second.
    assertEquals(2, first.get("items").size());
    assertEquals("outletPrices", first.get("items").get(1).get("id").asText());
    JsonNode last = GatewayCalls.json(mGateway, getPrices + "[2, \"" + SKU + "\"]");
    // From index 2 only the third list is left, and the response echoes startIndex 2.
    assertEquals(1, last.get("items").size());
    assertEquals(2, last.get("startIndex").asInt());
  }

  @Test
  public void savedPricesShowWhenOpenedAgain() throws Exception {
    // The SKU is opened before the save that names it as the editor key.
    openLists(SKU);
    // Four cells: one for an unknown list "nope", an own 22.5 price on outletPrices, a two-tier
    // bulk price on salePrices with listPrice "NaN", and listPrices set back to inherit.
    String cells = "{\"skuId\":\"skuShirtS\",\"priceList\":{\"id\":\"nope\"},\"inherit\":false,\"listPrice\":9.0,"
        + "\"priceItemStates\":[{\"repositoryItemId\":\"NEW2\",\"scheme\":\"listPrice\",\"listPrice\":9.0}]},"
        + "{\"skuId\":\"skuShirtS\",\"priceList\":{\"id\":\"outletPrices\"},\"inherit\":false,\"listPrice\":22.5,"
        + "\"priceItemStates\":[{\"repositoryItemId\":\"NEW1\",\"scheme\":\"listPrice\",\"listPrice\":22.5}]},"
        + "{\"skuId\":\"skuShirtS\",\"productId\":\"prodShirt\",\"priceList\":{\"id\":\"salePrices\"},\"inherit\":false,"
        + "\"listPrice\":\"NaN\",\"priceItemStates\":[{\"repositoryItemId\":\"spShirtS\",\"scheme\":\"bulkPrice\","
        + "\"volumePricesList\":[{\"quantity\":1,\"price\":24.0},{\"quantity\":5,\"price\":21.0}]}]},"
        + "{\"skuId\":\"skuShirtS\",\"priceList\":{\"id\":\"listPrices\"},\"inherit\":true,"
        + "\"priceItemStates\":[{\"repositoryItemId\":\"plShirtS\",\"scheme\":\"listPrice\"}]}";

    // $class picks the price-list update type for the AmIvmPriceLists view.
    JsonNode saved = GatewayCalls.json(mGateway, EDITOR + "saveAsset [\"" + SKU + "\", [{\"$class\":"
        + "\"atg.remote.assetmanager.pricing.model.PriceListViewUpdate\",\"id\":\"AmIvmPriceLists\",\"cellsToUpdate\":[" + cells + "]}]]");
    // The save reports saved even though the "nope" cell failed; that failure is listed by
    // getErrors below instead.
    assertTrue(saved.get("saved").asBoolean());
    assertEquals("[{\"message\":\"The asset could not be updated.\",\"messageKey\":null,\"messageKeyDisplayName\":null}]",
        mGateway.call("/atg/remote/assetmanager/pricing/service/PriceListService getErrors []"));

    JsonNode sku = openLists(SKU);
    JsonNode list = at(sku, "views.1.priceLists.0.cells.0");
    assertTrue(list.get("inherit").asBoolean());
    // Once inheriting, the listPrices cell holds no array of its own price items.
    assertFalse(list.get("priceItemStates").isArray());
    assertEquals(22.5, at(sku, "views.1.priceLists.1.cells.0.listPrice").asDouble(), 0);
    // The bulk tiers written above come back: two tiers, the second at 21.0.
    assertEquals(2, at(sku, "views.1.priceLists.2.cells.0.priceItemStates.0.volumePricesList").size());
    assertEquals(21.0, at(sku, "views.1.priceLists.2.cells.0.priceItemStates.0.volumePricesList.1.price").asDouble(), 0);
  }
}
