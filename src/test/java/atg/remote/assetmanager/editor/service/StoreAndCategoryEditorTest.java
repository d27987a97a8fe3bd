/*
 * Opens a store and a category through the asset editor and checks two derived values from the
 * returned JSON. The store's display name joins its name and location id, and a property
 * descriptor carries an icon URL attribute.
 */
package atg.remote.assetmanager.editor.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static atg.flex.service.GatewayCalls.at;
import static org.junit.Assert.assertEquals;

/** A store's name with its location id; a category's fixed child products with their icon. */
public class StoreAndCategoryEditorTest {

  private static final String EDITOR = "/atg/remote/assetmanager/editor/service/AssetEditorService ";

  private final RemoteGateway mGateway = GatewayCalls.start();

  @Test
  public void storeNameCarriesItsLocationAndChildProductsTheirIcon() throws Exception {
    JsonNode store = GatewayCalls.json(mGateway, EDITOR + "openAsset [\"atgrep:/LocationRepository/store/storeBoston\"]");
    // The display name is built from the store name plus its location id, here "Boston" and
    // "BOS-01".
    assertEquals("Boston BOS-01", at(store, "asset.displayName").asText());
    JsonNode category = GatewayCalls.json(mGateway, EDITOR + "openAsset [\"atgrep:/ProductCatalog/category/catSale\"]");
    // The path selects the first view, its second property category, and that category's second
    // property state, then reads the __LT_ICON_URL__ attribute of its descriptor.
    assertEquals("/images/icons/productLarge.png",
        at(category, "views.0.propertyCategoryStates.1.propertyStates.1.descriptor.attributes.__LT_ICON_URL__").asText());
  }
}
