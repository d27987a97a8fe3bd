/*
 * Runs custom repository operations and the delete-confirmation text through the remote operation
 * service. Enable and disable act on a fixed pair of promotions, and the test checks per-item
 * messages, the overall success flag and the changed-property list. The delete test checks that
 * each item-type warning appears once in the combined message.
 */
package atg.remote.assetmanager.operations.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enabling and disabling promotions, and the warnings of deleting catalog items. */
public class RepositoryOperationsTest {

  private static final String OPERATIONS = "/atg/remote/assetmanager/operations/service/RepositoryOperationService ";

  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode operate(String pOperation) throws Exception {
    // Both operations act on the same two promotions in this order: promoDisabled, then
    // promoShirts. Only the operation name changes.
    return GatewayCalls.json(mGateway, OPERATIONS + "performCustomOperation [{\"subjectAssetURIs\":["
        + "\"atgrep:/ProductCatalog/Order Discount/promoDisabled\",\"atgrep:/ProductCatalog/Item Discount/promoShirts\"],"
        + "\"additionalParameters\":{\"operationName\":\"" + pOperation + "\"}}]");
  }

  @Test
  public void enableAndDisableSetEnabledAndReportNoChange() throws Exception {
    JsonNode enabled = operate("enable");
    // Success is false when any subject was already enabled, even though promoDisabled did change.
    assertFalse(enabled.get("success").asBoolean());
    assertEquals("[\"Enabled: Old order discount\",\"Already enabled: 10% off shirts\"]", enabled.get("messages").toString());
    // Only the changed item appears, as its URI joined to the property with '#'.
    assertEquals("[\"atgrep:/ProductCatalog/Order Discount/promoDisabled#enabled\"]",
        enabled.get("refreshInfo").get("changedProperties").toString());
    // Enable has just run, so both promotions are enabled; disabling both succeeds and yields one
    // combined message.
    JsonNode disabled = operate("disable");
    assertTrue(disabled.get("success").asBoolean());
    assertEquals("[\"Disabled: Old order discount, 10% off shirts\"]", disabled.get("messages").toString());
  }

  @Test
  public void deleteConfirmationCarriesEachTypeWarningOnce() throws Exception {
    // Four items of three types are passed. Both products must share one product warning.
    String message = mGateway.call(OPERATIONS + "getDeleteConfirmationMessage [[\"atgrep:/ProductCatalog/product/prodShirt\","
        + "\"atgrep:/ProductCatalog/product/prodHat\",\"atgrep:/ProductCatalog/sku/skuHat\",\"atgrep:/ProductCatalog/category/catSale\"]]");
    for (String warning : new String[] {"a Product also removes it from its categories", "a SKU also removes it from its products",
        "a Category also removes it from its parent categories"})
      assertEquals(warning, 1, message.split(warning, -1).length - 1);
    assertFalse(message.contains("catalog"));
  }
}
