/*
 * Edits closeness qualifiers through the asset editor, with the rule itself changed token by token
 * in the upsell expression editor. Each rule change is committed by a save of pmdlRule with an
 * empty value. Saves take the rule from the expression editor's current state, so each token
 * change must come before the save that stores it. The tests also cover a new qualifier built from
 * an empty condition, a locked qualifier, a stored rule the editor cannot read, and the bounds on
 * priority.
 */
package atg.remote.assetmanager.editor.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;
import atg.repository.MutableRepository;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static atg.flex.service.GatewayCalls.at;
import static atg.flex.service.GatewayCalls.propertyValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Closeness qualifiers in the asset editor, their rules edited in the upsell expression editor. */
public class ClosenessQualifierEditorTest {

  private static final String EDITOR = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
  private static final String EXPRESSIONS = "/atg/remote/expreditor/common/service/ExpressionEditorService ";
  private static final String UPSELL = "/atg/remote/promotion/expreditor/UpsellExpressionService";
  private static final String CQ = "atgrep:/ProductCatalog/closenessQualifier/cqShirts";

  private final RemoteGateway mGateway = GatewayCalls.start();

  private JsonNode call(String pCall) throws Exception {
    return GatewayCalls.json(mGateway, pCall);
  }

  /**
   * Existing assets are saved under their URI as key; new ones are saved under the editorKey from
   * createAsset, or under the URI returned by their first save.
   */
  private JsonNode save(String pKey, String pUpdates) throws Exception {
    return call(EDITOR + "saveAsset [\"" + pKey + "\", [{\"id\":\"AmIvmCloseQualGen\",\"propertyUpdates\":[" + pUpdates + "]}]]");
  }

  /**
   * Finds the amount token at a fixed path in the expression tree and sets it; if the tree changes
   * shape, at returns null and this throws. Because Java evaluates arguments first, save(CQ,
   * setAmount(...)) changes the token before saving.
   */
  private String setAmount(String pAmount) throws Exception {
    JsonNode rule = call("/atg/remote/expreditor/common/service/ExpressionEditorService getExpression [\"" + UPSELL + "\"]");
    String amount = at(rule, "elements.0.elements.0.elements.2.elements.1.elements.0.identifier").asText();
    call("/atg/remote/expreditor/common/service/ExpressionEditorService updateToken [\"" + UPSELL + "\", \"" + amount + "\", \"" + pAmount + "\"]");
    return "{\"propertyName\":\"pmdlRule\",\"propertyValue\":\"\"}";
  }

  /** The aggregate, operator and value of the condition of the qualifier being edited. */
  private JsonNode condition() throws Exception {
    return at(call(EXPRESSIONS + "getExpression [\"" + UPSELL + "\"]"), "elements.0.elements.0.elements");
  }

  /** Chooses, in a part of the qualifier's condition, the option of a text. */
  private void choose(int pPart, String pText) throws Exception {
    // Sends updateChoice with the matching option's identifier and index; if no option text
    // matches, nothing is chosen and no error is raised.
    JsonNode options = at(condition(), pPart + ".options");
    for (int i = 0; i < options.size(); i++) {
      if (pText.equals(options.get(i).get("text").asText()))
        call(EXPRESSIONS + "updateChoice [\"" + UPSELL + "\", \"" + options.get(i).get("identifier").asText() + "\", \"" + i + "\"]");
    }
  }

  private JsonNode savePriority(String pValue) throws Exception {
    return save(CQ, "{\"propertyName\":\"priority\",\"propertyValue\":\"" + pValue + "\"}");
  }

  @Test
  public void ruleIsEditedInTheUpsellEditorAndSaved() throws Exception {
    JsonNode qualifier = call(EDITOR + "openAsset [\"" + CQ + "\"]");
    assertEquals("Closeness qualifier", at(qualifier, "asset.typeDisplayName").asText());
    assertTrue(save(CQ, setAmount("45")).get("saved").asBoolean());
    String rule = propertyValue(call(EDITOR + "openAsset [\"" + CQ + "\"]"), 0, "pmdlRule").asText();
    assertTrue(rule, rule.contains("<number-value>45") && rule.contains("<pricing-model>"));

    // A non-numeric amount fails validation and the save reports saved as false.
    JsonNode invalid = save(CQ, setAmount("lots"));
    assertFalse(invalid.get("saved").asBoolean());
    assertEquals("The rule is not valid.", at(invalid, "errors.0.message").asText());

    String key = at(call(EDITOR + "createAsset [\"/atg/commerce/catalog/ProductCatalog\", \"closenessQualifier\"]"), "editorKey").asText();
    // Saving with no updates stores the new qualifier with an empty condition, shown as
    // <qualifier/>.
    JsonNode added = call(EDITOR + "saveAsset [\"" + key + "\", []]");
    assertTrue(added.get("saved").asBoolean());
    String newRule = propertyValue(call(EDITOR + "openAsset [\"" + added.get("assetURI").asText() + "\"]"), 0, "pmdlRule").asText();
    assertTrue(newRule, newRule.contains("<qualifier/>"));
    // Parts 0 and 1 of the condition are choices and part 2 is a typed value, so the first two go
    // through choose and the last through updateToken.
    choose(0, "Total Amount of items");
    choose(1, "is greater than or equals");
    call(EXPRESSIONS + "updateToken [\"" + UPSELL + "\", \"" + at(condition(), "2.identifier").asText() + "\", \"100\"]");
    assertTrue(save(added.get("assetURI").asText(), "{\"propertyName\":\"pmdlRule\",\"propertyValue\":\"\"}").get("saved").asBoolean());
    newRule = propertyValue(call(EDITOR + "openAsset [\"" + added.get("assetURI").asText() + "\"]"), 0, "pmdlRule").asText();
    // The typed 100 is stored as a java.lang.Double, so it reads back as 100.0.
    assertTrue(newRule, newRule.contains("<qualifier><comparator name=\"greater-than-or-equals\"><aggregator operation=\"total\">"
        + "<value>amount</value></aggregator><constant><data-type>java.lang.Double</data-type><number-value>100.0</number-value>"));
    JsonNode condition = condition();
    assertEquals("Total Amount of items is greater than or equals 100.0", at(condition, "0.chosen.text").asText() + " "
        + at(condition, "1.chosen.text").asText() + " " + at(condition, "2.text").asText());

    assertTrue(at(call(EDITOR + "openAsset [\"atgrep:/ProductCatalog/closenessQualifier/cqLocked\"]"), "asset.locked").asBoolean());

    // Writes a malformed rule straight into the repository, past the editor, to see that opening
    // reports an error message instead of failing.
    MutableRepository catalog = (MutableRepository) mGateway.getNucleus().resolveName("/atg/commerce/catalog/ProductCatalog");
    catalog.getItemForUpdate("cqShirts", "closenessQualifier").setPropertyValue("pmdlRule", "<pricing-model><qualifier><comparator></qualifier></pricing-model>");
    String unread = at(call(EDITOR + "openAsset [\"" + CQ + "\"]"), "errors.0.message").asText();
    assertTrue(unread, unread.startsWith("The rule could not be read into the editor:"));
  }

  @Test
  public void priorityIsAWholeNumberAboveZero() throws Exception {
    call(EDITOR + "openAsset [\"" + CQ + "\"]");
    // The empty string, letters and a negative number all get the whole-number message; zero has
    // its own message, and 5 saves.
    for (String bad : new String[] {"", "abc", "-3"})
      assertEquals(bad, "The value must be a whole number.", at(savePriority(bad), "errors.0.message").asText());
    assertEquals("The value cannot be zero.", at(savePriority("0"), "errors.0.message").asText());
    assertTrue(savePriority("5").get("saved").asBoolean());
  }
}
