/*
 * Exercises PromotionTemplateService, both by direct calls and by string calls through a
 * RemoteGateway whose JSON results are read with GatewayCalls helpers. Promotions are built from
 * element values with TemplateForms.states and getPromotionProperties. The stored properties then
 * go back through getUIPopulationInfo to fill the form again. Item criteria are made through the
 * PSC event handler, gifts as AssetModel objects, and banded grids as UserInputData rows. After
 * every gateway call, call() sets a fresh US-locale current request again.
 */
package atg.remote.promotion.template.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;
import atg.remote.promotion.expreditor.psc.PSCExpressionModel;
import atg.remote.promotion.expreditor.psc.PSCExpressionModelService;
import atg.remote.promotion.template.model.AssetModel;
import atg.remote.promotion.template.model.DataItem;
import atg.remote.promotion.template.model.DataItemListHolder;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.ElementStates;
import atg.remote.promotion.template.model.PropertyState;
import atg.remote.promotion.template.model.UserInputData;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static atg.flex.service.GatewayCalls.at;
import static atg.flex.service.GatewayCalls.propertyValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Promotion templates: listing them, their content, building a promotion from input and filling the editor from one. */
public class PromotionTemplateServiceTest {

  /**
   * The trailing space lets a method name and JSON arguments be appended; resolving the component
   * trims it.
   */
  private static final String SERVICE = "/atg/remote/promotion/template/service/PromotionTemplateService ";
  private static final String CONTENT = "/atg/remote/promotion/template/contentSource/";
  private static final String ITEM = "item/itemDiscount.xml";
  private static final String GIFT = "order/giftWithPurchase.xml";

  private RemoteGateway mGateway;
  private PromotionTemplateService mService;

  @Before
  public void start() {
    mGateway = GatewayCalls.start();
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(mGateway.getNucleus(), Locale.US));
    mService = (PromotionTemplateService) mGateway.getNucleus().resolveName(SERVICE.trim());
  }

  /**
   * Runs a gateway call given as one string of component path, method and JSON arguments.
   */
  private JsonNode call(String pCall) throws Exception {
    JsonNode result = GatewayCalls.json(mGateway, pCall);
    // A fresh request is set after each gateway call, so direct service calls that follow have a
    // current request.
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(mGateway.getNucleus(), Locale.US));
    return result;
  }

  private static String param(String pName, String pValue) {
    // Builds a one-element JSON array holding a DataItem; name and value go in unescaped, so
    // neither may hold a quote or backslash.
    return "[{\"$class\": \"atg.remote.promotion.template.model.DataItem\", \"name\": \"" + pName + "\", \"value\": \"" + pValue + "\"}]";
  }

  private JsonNode content(String pSource, String pPromotionType, String pParams) throws Exception {
    // getContent takes four arguments, and getContentWithObjectParam takes pParams as a fifth. For
    // example, content("DiscountLevel", "Order Discount", null) sends getContent with the
    // DiscountLevel source path, "e", "select" and "Order Discount".
    return call(SERVICE + (pParams == null ? "getContent" : "getContentWithObjectParam") + " [\"" + CONTENT + pSource
        + "\", \"e\", \"select\", \"" + pPromotionType + "\"" + (pParams == null ? "" : ", " + pParams) + "]");
  }

  /** A criterion of the products picked for it, as the asset picker fills it. */
  private Map<String, Object> criteria(String pType, String pIds) throws Exception {
    // A new, empty criterion model to receive the picked items.
    String id = ((PSCExpressionModel) ((PSCExpressionModelService) mGateway.getNucleus().resolveName(
        "/atg/remote/promotion/expreditor/psc/PSCExpressionModelService")).getModel(null)).getContextId();
    ElementState psc = new ElementState();
    psc.setValue(new HashMap<>(Map.of("contextIds", new ArrayList<>(List.of(id)))));
    // The service passes the event to the handler at this path, and the handler puts the picked
    // ids into the empty model.
    mService.handleElementEvent(psc, "/atg/remote/promotion/expreditor/psc/PSCEventHandler",
        Map.of("/atg/commerce/catalog/ProductCatalog:" + pType, pIds));
    // The state's value map, with its contextIds, is what the includesPSC element takes.
    return (Map<String, Object>) psc.getValue();
  }

  private Map<String, Object> itemDiscount(String pAdjuster) throws Exception {
    // Ten percent off, with itemNumber "2" and an evaluation limit of "1" from the checkbox and
    // text input; only pAdjuster varies.
    return new HashMap<>(Map.of("includesPSC", criteria("product", "prodShirt"), "discountType", "percentOff", "adjuster", pAdjuster,
        "itemNumber", "2", "limit_checkBox", "true", "limit_textInput", "1", "startDate", "2027-01-01 00:00:00", "endDate", "2027-02-01 00:00:00"));
  }

  private static AssetModel gift(String pQuantity) {
    AssetModel gift = new AssetModel();
    gift.setAssetId("prodHat");
    gift.setAssetType("product");
    gift.setQuantity(pQuantity);
    return gift;
  }

  private PropertyState build(String pTemplate, Map<String, Object> pValues, String pPromotionType) throws Exception {
    DataItem type = new DataItem();
    type.setName("itemType");
    type.setValue(pPromotionType);
    // The itemType DataItem is passed as item property information, so the service builds for that
    // promotion type.
    return mService.getPromotionProperties(TemplateForms.states(mService, pTemplate, pValues, null, new ArrayList<>(List.of(type))));
  }

  @Test
  public void templatesAreListedWithTheirDescriptionsAndBundles() throws Exception {
    JsonNode list = call(SERVICE + "getTemplateList [\"Item Discount\"]");
    // The list is keyed by template path and holds resource keys; templateResourceList holds the
    // texts they resolve to.
    assertEquals("template.itemDiscount.name", list.get("templateListInfo").get(ITEM).get("display-name-resource").asText());
    assertEquals("Discount on chosen items", at(list, "templateResourceList.0.content").get("template.itemDiscount.name").asText());
    assertTrue(call(SERVICE + "getTemplate [\"" + ITEM + "\"]").get("templateUIDescription").asText().contains("id=\"includesPSC\""));
    assertEquals("The template gave no properties.", call(SERVICE + "getResourceBundle [\"atg.commerce.promotion.template.TemplateResources\"]")
        .get("content").get("template.error.noTemplateProperties").asText());
  }

  @Test
  public void elementsGetTheirContent() throws Exception {
    // Dotted paths in at() step into objects by name and into arrays by index.
    assertEquals("bulk", at(content("DiscountLevel", "Order Discount", null), "data.1.valueName").asText());
    assertEquals("Fixed shipping price", at(content("DiscountList", "Shipping Discount", null), "data.3.displayName").asText());
    assertEquals("Fixed item price", at(content("DiscountListContent", "Item Discount", param("calculatorType", "bulk")), "data.3.displayName").asText());
    JsonNode grid = content("BandedDiscountDataGridContent", "Order Discount", null);
    assertEquals(List.of("band", "Order total at least"), List.of(at(grid, "columnModels.0.columnName").asText(), at(grid, "columnModels.0.columnHeading").asText()));
    assertEquals("/atg/commerce/catalog/ProductCatalog:promotion", content("AssetParentChildInfo", "Order Discount",
        param("assetBaseTypes", "/atg/commerce/catalog/ProductCatalog:promotion")).get("data").get("/atg/commerce/catalog/ProductCatalog:Item Discount").asText());
    assertEquals("giftTable", at(content("SwitchableDiscountViewInfo", "Order Discount", param("bulk", "bandGrid, giftTable")), "data.bulk.1").asText());
    // An unknown calculator gives a message row, with the promotion type appended after a space.
    assertEquals("No calculator was found for the promotion type. Item Discount",
        at(content("DiscountListContent", "Item Discount", param("calculatorType", "nosuch")), "data.0.displayName").asText());
  }

  @Test
  public void promotionsAreBuiltFromInputAndFillTheFormAgain() throws Exception {
    PropertyState built = build(ITEM, itemDiscount("10"), "Item Discount");
    Map<String, Object> properties = (Map<String, Object>) built.getProperties();
    String rule = (String) properties.get("pmdlRule");
    assertTrue(rule, rule.contains("discount-type=\"percentOff\" adjuster=\"10\"") && rule.contains("number=\"2\"")
        && rule.contains("<value>item.auxiliaryData.productRef.id</value><constant><string-value>prodShirt</string-value>"));
    // evaluationLimit comes from limit_textInput, pmdlVersion is the integer 2, and templateValues
    // keeps the raw input.
    assertEquals(List.of(ITEM, "1", 2, "10"), List.of(properties.get("template"), properties.get("evaluationLimit"),
        properties.get("pmdlVersion"), ((Map) properties.get("templateValues")).get("adjuster")));

    // Copies the properties as a saved item would hold them, with itemType added.
    Map<String, Object> stored = new HashMap<>(properties);
    stored.put("itemType", "Item Discount");
    ElementStates form = mService.getUIPopulationInfo(TemplateForms.states(mService, ITEM, null, (Map) properties.get("templateValues"), stored));
    Map<String, Object> values = new HashMap<>();
    // Flattens the filled form into a map from element id to value.
    for (ElementState element : (List<ElementState>) form.getElementStateList())
      values.put(element.getElementID(), element.getValue());
    assertEquals(List.of("percentOff", "10", "2", "true", "1"), List.of(values.get("discountType"), values.get("adjuster"),
        values.get("itemNumber"), values.get("limit_checkBox"), values.get("limit_textInput")));
    // includesPSC comes back as a new criterion model, whose token text holds the product id.
    String criterion = (String) ((List) ((Map) values.get("includesPSC")).get("contextIds")).get(0);
    assertEquals("prodShirt", ((PSCExpressionModel) ((PSCExpressionModelService) mGateway.getNucleus().resolveName(
        "/atg/remote/promotion/expreditor/psc/PSCExpressionModelService")).getModel(criterion)).getRootExpression()
        .getElement("comparison-rhs").getElement("value-expr").getElement("repository-id-value-expr").getText());

    PropertyState bad = build(ITEM, itemDiscount("abc"), "Item Discount");
    // A non-numeric adjuster gives an error under its element id and no properties.
    assertEquals(Map.of("adjuster", List.of("abc is not a valid number.")), bad.getErrors());
    assertNull(bad.getProperties());
    // An unknown template path, sent through the gateway, gives a general error.
    assertEquals("There was a problem building the promotion's properties.", at(call(SERVICE + "getPromotionProperties [{\"$class\": "
        + "\"atg.remote.promotion.template.model.ElementStates\", \"templateID\": \"item/noSuch.xml\", \"elementStateList\": [], "
        + "\"multiElementTranslatorStateList\": [], \"itemPropertyInfo\": " + param("itemType", "Item Discount") + "}]"), "errors.general_error.0").asText());
  }

  /** Band and adjuster rows of a banded discount's grid. */
  private static UserInputData grid(String[][] pRows) {
    // Each row must have at least two cells: the first is the band and the second the adjuster.
    UserInputData grid = new UserInputData();
    for (String[] cells : pRows) {
      DataItemListHolder row = new DataItemListHolder();
      for (int i = 0; i < 2; i++) {
        DataItem cell = new DataItem();
        cell.setName(i == 0 ? "band" : "adjuster");
        cell.setValue(cells[i]);
        row.addDataItemToList(cell);
      }
      grid.getUserInput().add(row);
    }
    return grid;
  }

  @Test
  public void bandedOrderDiscountHoldsItsBandsAndGift() throws Exception {
    Map<String, Object> values = new HashMap<>(Map.of("calculatorType", "bulk", "discountType", "amountOff",
        "discountDataGrid", grid(new String[][] {{"100", "10"}, {"200", "25"}}), "assetTableData", new ArrayList<>(List.of(gift("1"))), "autoRemoveFromCartRBG", "true", "sortOrder", "lowest"));
    Map<String, Object> properties = (Map<String, Object>) build("order/bandedOrderDiscount.xml", values, "Order Discount").getProperties();
    String rule = (String) properties.get("pmdlRule");
    assertTrue(rule, rule.contains("<attribute name=\"band\" value=\"200\"/><attribute name=\"adjuster\" value=\"25\"/>")
        && rule.contains("<discount-detail name=\"gift\"><attribute name=\"giftDetail\" value=\"prodHat\"/>")
        && rule.contains("<union><iterator name=\"up-to-and-including\" number=\"1\""));

    // The gift type attribute is removed from the templateValues and from the rule, to check that
    // a form without it still fills.
    String giftType = "<attribute name=\"giftType\" value=\"product\"/>";
    Map<String, String> stored = new HashMap<>((Map<String, String>) properties.get("templateValues"));
    for (Map.Entry<String, String> entry : stored.entrySet()) {
      // Replaces each value in place through its map entry.
      entry.setValue(entry.getValue().replace(giftType, ""));
    }
    Map<String, Object> untyped = new HashMap<>(Map.of("itemType", "Order Discount", "pmdlRule", rule.replace(giftType, "")));
    ElementStates form = mService.getUIPopulationInfo(TemplateForms.states(mService, "order/bandedOrderDiscount.xml", null, stored, untyped));
    assertEquals(Map.of(), form.getErrors());
    // The element state at index 4 holds the gift list.
    assertEquals("prodHat", ((List<AssetModel>) ((List<ElementState>) form.getElementStateList()).get(4).getValue()).get(0).getAssetId());

    // Two rows with the same negative band give both the negative-band and the duplicate-band
    // messages.
    values.put("discountDataGrid", grid(new String[][] {{"-10.5", "10"}, {"-10.5", "25"}}));
    assertEquals(Map.of("discountDataGrid", List.of("Band \"-10.5\" is less than 0.", "The band -10.5 is entered more than once.")),
        build("order/bandedOrderDiscount.xml", values, "Order Discount").getErrors());
    values.put("discountDataGrid", grid(new String[][] {{"100", "10"}, {"200", "25"}}));
    // Without the auto-remove option, neither this rule nor the gift-with-purchase rule may hold
    // the text "null".
    values.remove("autoRemoveFromCartRBG");
    rule = (String) ((Map) build("order/bandedOrderDiscount.xml", values, "Order Discount").getProperties()).get("pmdlRule");
    String giftRule = (String) ((Map) build(GIFT, new HashMap<>(Map.of("gwpItem", gift("1"))), "Order Discount").getProperties()).get("pmdlRule");
    assertTrue(rule + giftRule, !rule.contains("null") && rule.contains("discount-type=\"amountOff\"") && !giftRule.contains("null"));
  }

  @Test
  public void giftWithPurchaseOpensWithItsGiftAndQuantity() throws Exception {
    // The quantity "1,200" has a thousands comma, and it reads back as "1,200.00".
    Map<String, Object> properties = (Map<String, Object>) build(GIFT, new HashMap<>(Map.of("gwpItem", gift("1,200"),
        "AutoRemoveFromCartInfo", "true")), "Order Discount").getProperties();
    Map<String, Object> stored = new HashMap<>(properties);
    stored.put("itemType", "Order Discount");
    ElementStates form = mService.getUIPopulationInfo(TemplateForms.states(mService, GIFT, null, (Map) properties.get("templateValues"), stored));
    // The first element state holds the gift as an AssetModel.
    AssetModel gift = (AssetModel) ((List<ElementState>) form.getElementStateList()).get(0).getValue();
    assertEquals(List.of("prodHat", "1,200.00"), List.of(gift.getAssetId(), gift.getQuantity()));
  }

  @Test
  public void shippingDiscountListsThePickedStores() throws Exception {
    String element = "{\"$class\": \"atg.remote.promotion.template.model.ElementState\", \"elementID\": ";
    // Raw JSON through the gateway. The stores element uses AssetCollectorTranslator with an
    // Object array of ids. GroupPSCTranslator maps the groupPSC and rbg elements to its inputs and
    // its groupPSCPMDL output to the groupCriteria placeholder.
    JsonNode built = call(SERVICE + "getPromotionProperties [{\"templateID\": \"shipping/shippingDiscount.xml\", \"elementStateList\": ["
        + element + "\"groupPSC\", \"value\": []}, " + element + "\"rbg\"}, " + element + "\"stores\", \"placeholderName\": \"stores\", "
        + "\"translatorPath\": \"/atg/remote/promotion/template/translators/AssetCollectorTranslator\", \"enabled\": true, \"value\": "
        + "{\"selectedItemIds\": {\"$class\": \"[Ljava.lang.Object;\", \"$items\": [\"storeBoston\", \"storeLondon\"]}}}], "
        + "\"multiElementTranslatorStateList\": [{\"$class\": \"atg.remote.promotion.template.model.MultiElementTranslatorState\", "
        + "\"path\": \"/atg/remote/promotion/template/translators/GroupPSCTranslator\", \"elementIDInputNameMap\": "
        + "{\"groupPSC\": \"groupPSC\", \"rbg\": \"applyDiscountToRBG\"}, \"outputNamePlaceholderNameMap\": {\"groupPSCPMDL\": \"groupCriteria\"}}]}]");
    // The picked stores appear as constant string values compared with
    // order.shippingGroups.storeId.
    assertTrue(built.toString(), at(built, "properties.pmdlRule").asText().contains("<value>order.shippingGroups.storeId</value>"
        + "<constant><string-value>storeBoston</string-value><string-value>storeLondon</string-value></constant>"));
  }

  @Test
  public void editorSavesTheConditionAndOfferAndShowsTheTemplate() throws Exception {
    String editor = "/atg/remote/assetmanager/editor/service/AssetEditorService ";
    // createAsset returns an editor key, which the first save uses in place of a URI.
    String key = call(editor + "createAsset [\"/atg/commerce/catalog/ProductCatalog\", \"Item Discount\"]").get("editorKey").asText();
    String offer = "{\"displayName\": \"Shirts\", \"pmdlRule\": \"<pricing-model/>\", \"template\": \"" + ITEM
        + "\", \"templateValues\": {\"adjuster\": \"10\"}, \"pmdlVersion\": 2, \"evaluationLimit\": \"1\", \"startDate\": \"2027-01-01 00:00:00\"}";
    // Fills the asset key or URI and a JSON object value; the object's fields are saved through
    // the pmdlRule property update.
    String save = editor + "saveAsset [\"%s\", [{\"id\": \"AmIvmPrmoCondOffer\", \"propertyUpdates\": [{\"propertyName\": \"pmdlRule\", \"propertyValue\": %s}]}]]";
    String uri = call(String.format(save, key, offer)).get("assetURI").asText();
    JsonNode saved = propertyValue(call(editor + "openAsset [\"" + uri + "\"]"), 2, "pmdlRule");
    // The start date reads back with a trailing ".0".
    assertEquals(List.of("Shirts", "10", "1", "2027-01-01 00:00:00.0"), List.of(saved.get("displayName").asText(),
        saved.get("templateValues").get("adjuster").asText(), saved.get("evaluationLimit").asText(), saved.get("startDate").asText()));
    // The promotionPreview view shows the template's display name.
    assertEquals("Discount on chosen items", propertyValue(call(editor + "openAsset [\"" + uri + "\", \"AssetManager.promotionPreview\"]"), 0, "template").asText());
    call(editor + "openAsset [\"" + uri + "\"]");
    // This save changes only the template, and the preview then shows the advanced template's
    // name.
    call(String.format(save, uri, "{\"template\": \"advanced/advancedPromotion.xml\"}"));
    assertEquals("Advanced promotion", propertyValue(call(editor + "openAsset [\"" + uri + "\", \"AssetManager.promotionPreview\"]"), 0, "template").asText());
  }

  @Test
  public void qualifiersAndRulesGoThroughTheService() throws Exception {
    JsonNode created = call(SERVICE + "createClosenessQualifiers [\"promoShirts\", [{\"name\": \"Almost there\", \"pmdlRule\": \"<pricing-model/>\"}]]");
    // The created qualifier's URI is read from refreshInfo.addedAssets.
    String qualifier = at(created, "refreshInfo.addedAssets.0").asText();
    assertEquals("Almost there", propertyValue(call("/atg/remote/assetmanager/editor/service/AssetEditorService openAsset [\"" + qualifier + "\"]"), 0, "name").asText());

    // The escaped quotes in the Java text become \" inside the JSON string.
    String rule = "<pricing-model><qualifier><comparator name=\\\"equals\\\"><value>order.state</value></comparator></qualifier></pricing-model>";
    // The second rule has a JSON newline and indent between tags, and it still matches the first.
    assertEquals("true", call(SERVICE + "isMatchingPmdlRules [\"Item Discount\", \"" + rule + "\", \"" + rule.replace("><", ">\\n  <") + "\"]").asText());
  }
}
