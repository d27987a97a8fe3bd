/*
 * Exercises the product, SKU and category criteria editor through components that start() resolves
 * from a Nucleus. The model service makes models keyed by context id, and the expression editor
 * service edits each model's tree by choice and token updates. The translator turns lists of
 * context ids into a criteriaPMDL rule and back, and the event handler puts picked catalog items
 * into criteria. The helpers find, choose and criterion fill a criterion by walking the editor's
 * tree, and property, operator and ids read one back.
 */
package atg.remote.promotion.expreditor.psc;

import atg.nucleus.Nucleus;
import atg.remote.expreditor.common.service.ExpressionEditorService;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.ElementStates;
import atg.remote.promotion.template.validators.Validator;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionParserService;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Product, SKU and category criteria: their models, edits, rule and the items picked for them. */
public class PSCCriteriaTest {

  /**
   * Chosen value of the "Product Id" property, and the path the rule compares for it.
   */
  private static final String PRODUCT_IDS = "item.auxiliaryData.productRef.id";
  /**
   * Chosen value of the "SKU Id" property, and the path the rule compares for it.
   */
  private static final String SKU_IDS = "item.auxiliaryData.catalogRef.id";
  /**
   * Prefix of the keys in a picked-items map; the item type follows it, as in CATALOG + "sku".
   */
  private static final String CATALOG = "/atg/commerce/catalog/ProductCatalog:";
  /**
   * Error text the handler returns when picked items cannot go into the criteria.
   */
  private static final String NOT_ADDED = "The items could not be added to the criteria.";

  private Nucleus mNucleus;
  private PSCExpressionModelService mModels;
  private ExpressionEditorService mEditor;
  private PSCExpressionTranslator mTranslator;

  @Before
  public void start() {
    // Components come from the "stubs/config" and "config" paths given here, so every test gets
    // fresh instances.
    mNucleus = new Nucleus("stubs/config", "config");
    // A current US-locale request is in place before any component is resolved, and the English
    // texts compared below depend on it.
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(mNucleus, Locale.US));
    mModels = (PSCExpressionModelService) mNucleus.resolveName("/atg/remote/promotion/expreditor/psc/PSCExpressionModelService");
    mEditor = (ExpressionEditorService) mNucleus.resolveName("/atg/remote/expreditor/common/service/ExpressionEditorService");
    mTranslator = (PSCExpressionTranslator) mNucleus.resolveName("/atg/remote/promotion/expreditor/psc/PSCExpressionTranslator");
  }

  /** The node of a tree the editor shows whose name (or, for an option, text) is given, depth first. */
  private static Map<String, Object> find(Map<String, Object> pNode, String pName) {
    // A match is returned before its children are looked at, so the outermost node of a name wins
    // over nested ones.
    if (pName.equals(pNode.get("name")))
      return pNode;
    // Children are the "elements" list followed by the "chosen" node, so a node with neither is a
    // leaf.
    List<Map<String, Object>> children = new ArrayList<>();
    if (pNode.get("elements") != null)
      children.addAll((List<Map<String, Object>>) pNode.get("elements"));
    if (pNode.get("chosen") != null)
      children.add((Map<String, Object>) pNode.get("chosen"));
    // Depth first and in order: the first match among earlier elements beats any match under the
    // chosen node.
    for (Map<String, Object> child : children) {
      Map<String, Object> found = find(child, pName);
      if (found != null)
        return found;
    }
    // Callers call get on the result straight away, so a missing name ends in a
    // NullPointerException.
    return null;
  }

  /** Chooses in a choice the shown option whose identifier or text is given. */
  private void choose(String pContextId, String pChoice, String pOption) throws Exception {
    // The tree is fetched anew on each call, so choices made by earlier calls are seen.
    List<Map<String, Object>> options = (List<Map<String, Object>>) find(mEditor.getExpression(pContextId), pChoice).get("options");
    for (int i = 0; i < options.size(); i++) {
      // Options are matched by shown text, and the list position goes as the index; the third
      // option sends "2".
      if (pOption.equals(options.get(i).get("text"))) {
        mEditor.updateChoice(pContextId, (String) options.get(i).get("identifier"), String.valueOf(i));
        return;
      }
    }
    // Fails the test and names the choice when no option has that text.
    throw new AssertionError("No option " + pOption + " in " + pChoice);
  }

  /** A new criterion: a property (by its shown name), an operator and the ids of its items. */
  private String criterion(String pProperty, String pOperator, String pIds) throws Exception {
    // getModel(null) creates a model, and its context id is the handle for every later editor
    // call.
    String id = ((PSCExpressionModel) mModels.getModel(null)).getContextId();
    // Order matters: the id token node is only searched for after "Items" has been chosen as the
    // value expression.
    choose(id, "psc-property", pProperty);
    choose(id, "binary-comparison-op", pOperator);
    choose(id, "value-expr", "Items");
    mEditor.updateToken(id, (String) find(mEditor.getExpression(id), "repository-id-value-expr").get("identifier"), pIds);
    return id;
  }

  private static ElementState state(String pId, Object pValue) {
    ElementState state = new ElementState();
    state.setElementID(pId);
    state.setValue(pValue);
    return state;
  }

  @Test
  public void modelsAreRegisteredAndEdited() throws Exception {
    // A model created with a null id is registered, so a later lookup by its context id finds the
    // same instance.
    PSCExpressionModel model = (PSCExpressionModel) mModels.getModel(null);
    String id = model.getContextId();
    assertTrue(mModels.getModel(id) == model);
    assertEquals("psc-comparison", mEditor.getExpression(id).get("name"));
    String criterion = criterion("Product Id", "is one of", "prodShirt,prodHat");
    Map<String, Object> tree = mEditor.getExpression(criterion);
    // The chosen node carries shown text ("Product Id") as well as a value, which property()
    // reads.
    assertEquals("Product Id", ((Map) find(tree, "psc-property").get("chosen")).get("text"));
    assertEquals("prodShirt,prodHat", find(tree, "repository-id-value-expr").get("value"));
  }

  private String property(String pContextId) throws Exception {
    // Returns the chosen value, not the text; for "Product Id" that is PRODUCT_IDS.
    return (String) ((Map) find(mEditor.getExpression(pContextId), "psc-property").get("chosen")).get("value");
  }

  private String operator(String pContextId) throws Exception {
    return (String) ((Map) find(mEditor.getExpression(pContextId), "binary-comparison-op").get("chosen")).get("value");
  }

  private String ids(String pContextId) throws Exception {
    return (String) find(mEditor.getExpression(pContextId), "repository-id-value-expr").get("value");
  }

  /** The context ids an element state holds after a reverse translation of a rule; the errors first. */
  private Object reverse(ElementState pState, String pRule) throws Exception {
    // Both sides are passed, with an empty excludes state. The translator writes context ids into
    // pState's value, and the rule goes in a mutable map under criteriaPMDL. Null means no errors;
    // otherwise a map keyed by element id is returned.
    return mTranslator.reverseTranslateOutputValues(Map.of("includesPSC", pState, "excludesPSC", state("excludesPSC", null)),
        new HashMap<>(Map.of("criteriaPMDL", pRule)), null, null);
  }

  @Test
  public void criteriaTranslateToTheRuleAndBack() throws Exception {
    String products = criterion("Product Id", "is one of", "prodShirt,prodHat");
    String skus = criterion("SKU Id", "is not one of", "skuShirtS,skuHat");
    String hats = criterion("Product Id", "is one of", "prodHat");
    Map<String, String> out = new HashMap<>();
    // A null return means success, and the rule is written into out under criteriaPMDL.
    assertNull(mTranslator.translateInputValues(Map.of("includesPSC", state("includesPSC",
        new HashMap<>(Map.of("operator", "or", "contextIds", List.of(products, skus)))),
        "excludesPSC", state("excludesPSC", new HashMap<>(Map.of("contextIds", List.of(hats))))), out, null, null));
    String rule = out.get("criteriaPMDL");
    // Both sides are joined by "and", the includes "or" group comes first, and "is one of" appears
    // as isoneof on the product path.
    assertTrue(rule, rule.startsWith("<operator name=\"and\"><operator name=\"or\"><comparator name=\"isoneof\"><value>" + PRODUCT_IDS + "</value>"));

    // The value starts as null and is filled by reverse().
    ElementState back = state("includesPSC", null);
    assertNull(reverse(back, rule));
    assertEquals("or", ((Map) back.getValue()).get("operator"));
    List<String> models = (List<String>) ((Map) back.getValue()).get("contextIds");
    // Only the includes side is checked; each criterion comes back with its property path,
    // operator identifier and ids in the original order.
    assertEquals(List.of(PRODUCT_IDS, "isoneof", "prodShirt,prodHat", SKU_IDS, "isnotoneof", "skuShirtS,skuHat"),
        List.of(property(models.get(0)), operator(models.get(0)), ids(models.get(0)),
            property(models.get(1)), operator(models.get(1)), ids(models.get(1))));

    // Content group ids keep their comma and space as one value.
    String groups = criterion("Content group", "is in any of", "SummerProducts, ShirtSkus");
    // No operator is given, and the same out map is reused, so criteriaPMDL is overwritten.
    mTranslator.translateInputValues(Map.of("includesPSC", state("includesPSC", new HashMap<>(Map.of("contextIds", List.of(groups))))), out, null, null);
    assertNull(reverse(back, out.get("criteriaPMDL")));
    models = (List<String>) ((Map) back.getValue()).get("contextIds");
    assertEquals(1, models.size());
    // The content group property reads back as "contentGroup".
    assertEquals(List.of("contentGroup", "SummerProducts, ShirtSkus"), List.of(property(models.get(0)), ids(models.get(0))));
  }

  @Test
  public void contentGroupsKeepTheirPlaceAmongTheCriteriaOnEachSide() throws Exception {
    // Ten criteria, five per side, each side in the order product, group, SKU, group, product.
    List<String> criteria = new ArrayList<>();
    for (int side = 0; side < 2; side++)
      criteria.addAll(List.of(criterion("Product Id", "is one of", "prodShirt"),
          criterion("Content group", "is in any of", "SummerProducts, ShirtSkus"), criterion("SKU Id", "is one of", "skuHat"),
          criterion("Content group", "is in any of", "ShirtSkus"), criterion("Product Id", "is one of", "prodHat")));
    Map<String, String> out = new HashMap<>();
    // Indexes 0 to 4 go to includes and 5 to 9 to excludes.
    assertNull(mTranslator.translateInputValues(Map.of(
        "includesPSC", state("includesPSC", new HashMap<>(Map.of("operator", "or", "contextIds", criteria.subList(0, 5)))),
        "excludesPSC", state("excludesPSC", new HashMap<>(Map.of("operator", "or", "contextIds", criteria.subList(5, 10))))), out, null, null));
    ElementState includes = state("includesPSC", null);
    ElementState excludes = state("excludesPSC", null);
    assertNull(mTranslator.reverseTranslateOutputValues(Map.of("includesPSC", includes, "excludesPSC", excludes), new HashMap<>(out), null, null));
    for (ElementState side : new ElementState[] {includes, excludes}) {
      List<String> values = new ArrayList<>();
      for (String id : (List<String>) ((Map) side.getValue()).get("contextIds"))
        values.add(ids(id));
      // Groups come back in their place between the product and SKU criteria on both sides.
      assertEquals(List.of("prodShirt", "SummerProducts, ShirtSkus", "skuHat", "ShirtSkus", "prodHat"), values);
    }
  }

  @Test
  public void invalidCriteriaAndRulesGiveErrors() throws Exception {
    // A model with nothing chosen.
    String none = ((PSCExpressionModel) mModels.getModel(null)).getContextId();
    Map<String, String> out = new HashMap<>();
    Map<String, List<Object>> errors = mTranslator.translateInputValues(Map.of("includesPSC",
        state("includesPSC", new HashMap<>(Map.of("contextIds", List.of(none))))), out, null, null);
    // Errors are listed per element id, each as a map from the failing context id to its message.
    assertEquals(List.of(Map.of(none, "Enter a value for the criterion.")), errors.get("includesPSC"));
    // On error the rule is written as an empty string.
    assertEquals("", out.get("criteriaPMDL"));

    // A truncated rule cannot be parsed, and the message is listed under includesPSC.
    assertEquals(List.of("The criteria rule could not be read."), ((Map) reverse(state("includesPSC", null), "<operator")).get("includesPSC"));
  }

  @Test
  public void pickedItemsGoIntoTheCriteria() throws Exception {
    PSCEventHandler handler = (PSCEventHandler) mNucleus.resolveName("/atg/remote/promotion/expreditor/psc/PSCEventHandler");
    String empty = ((PSCExpressionModel) mModels.getModel(null)).getContextId();
    // contextIds must be mutable, because the handler appends new models to it.
    ElementState psc = state("includesPSC", new HashMap<>(Map.of("operator", "or", "contextIds", new ArrayList<>(List.of(empty)))));
    // validateNonDiscountable makes the handler warn about picked items that cannot be discounted.
    psc.setElementXML(((DescriptionParserService) mNucleus.resolveName("/atg/ui/commerce/pricing/DescriptionParserService"))
        .convertStringToDOM("<psc validateNonDiscountable=\"true\"/>"));
    // One pick holds two products and one SKU.
    ElementStates states = handler.processEvent(psc, Map.of(CATALOG + "product", "prodShirt,prodHat", CATALOG + "sku", "sku10"));
    List<String> models = (List<String>) ((Map) psc.getValue()).get("contextIds");
    // The SKU fills the existing empty model, and a new model is appended for the products.
    assertEquals(List.of(empty, SKU_IDS, "sku10", PRODUCT_IDS, "prodShirt,prodHat"),
        List.of(models.get(0), property(models.get(0)), ids(models.get(0)), property(models.get(1)), ids(models.get(1))));
    // The warning is keyed by the product criterion's context id and names the item with its
    // display name, as in "Sun Hat(prodHat)".
    Map<String, String> warning = Map.of(models.get(1), "These items cannot be discounted: Sun Hat(prodHat)");
    assertEquals(List.of(Map.of("warnings", List.of(warning))), ((Map) states.getWarnings()).get("includesPSC"));

    // A second SKU pick of sku1,sku10 merges into the SKU criterion.
    states = handler.processEvent(psc, Map.of(CATALOG + "sku", "sku1,sku10"));
    // The existing sku10 stays first and sku1 is appended without a duplicate, giving
    // "sku10,sku1".
    assertEquals("sku10,sku1", ids(models.get(0)));
    assertEquals(List.of(Map.of("warnings", List.of(warning))), ((Map) states.getWarnings()).get("includesPSC"));
    // processContextIds recomputes the same warning from contextIds alone.
    assertEquals(List.of(Map.of("warnings", List.of(warning))), ((Map) handler.processContextIds(psc).getWarnings()).get("includesPSC"));
    assertEquals("or", ((Map) psc.getValue()).get("operator"));
  }

  @Test
  public void itemsTheCriteriaCannotTakeLeaveThemAsTheyWere() throws Exception {
    PSCEventHandler handler = (PSCEventHandler) mNucleus.resolveName("/atg/remote/promotion/expreditor/psc/PSCEventHandler");
    String empty = ((PSCExpressionModel) mModels.getModel(null)).getContextId();
    String shirts = criterion("Product Id", "is one of", "prodShirt");
    ElementState psc = state("includesPSC", new HashMap<>(Map.of("contextIds", new ArrayList<>(List.of(empty, shirts)))));
    // A category pick is refused with NOT_ADDED.
    assertEquals(NOT_ADDED, handler.processEvent(psc, Map.of(CATALOG + "category", "catApparel")).getErrors());
    // The list is left exactly as it was: no model is appended.
    assertEquals(List.of(empty, shirts), ((Map) psc.getValue()).get("contextIds"));
  }

  @Test(timeout = 30000)
  public void aProductAndACategoryPickedTogetherGiveTheProductAndTheError() throws Exception {
    // A test with a timeout runs in a thread of its own.
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(mNucleus, Locale.US));
    PSCEventHandler handler = (PSCEventHandler) mNucleus.resolveName("/atg/remote/promotion/expreditor/psc/PSCEventHandler");
    String empty = ((PSCExpressionModel) mModels.getModel(null)).getContextId();
    ElementState psc = state("includesPSC", new HashMap<>(Map.of("contextIds", new ArrayList<>(List.of(empty)))));
    // Product and category picked together: the error comes back all the same.
    assertEquals(NOT_ADDED, handler.processEvent(psc, Map.of(CATALOG + "product", "prodShirt", CATALOG + "category", "catApparel")).getErrors());
    assertEquals(List.of(empty), ((Map) psc.getValue()).get("contextIds"));
    // The product still went into the empty criterion, although no model was added.
    assertEquals("prodShirt", ids(empty));
  }

  @Test
  public void validatorsRefuseCriteriaWithNoPropertyOrBadQuantity() throws Exception {
    String none = ((PSCExpressionModel) mModels.getModel(null)).getContextId();
    String products = criterion("Product Id", "is one of", "prodShirt");
    Validator psc = (Validator) mNucleus.resolveName("/atg/remote/promotion/template/validators/PSCValidator");
    for (String id : new String[] {none, products}) {
      // The state value holds a single context id.
      ElementState state = state("includesPSC", Map.of("contextIds", List.of(id)));
      state.setElementType("includesProductSetCriteria");
      // Only the filled criterion passes; the model with nothing chosen makes validate return
      // false.
      assertEquals(id == products, psc.validate("includesPSC", new HashMap(), "includesProductSetCriteria", null, new ArrayList<>(List.of(state)), null));
    }
    Validator group = (Validator) mNucleus.resolveName("/atg/remote/promotion/template/validators/GroupPSCValidator");
    Map<String, List> errors = new HashMap<>();
    for (String quantity : new String[] {"abc", "0", "2"}) {
      // A group row holds criteria context ids and a quantity string.
      ElementState state = state("groups", new ArrayList<>(List.of(new HashMap<>(Map.of("contextIds", List.of(products), "quantity", quantity)))));
      state.setElementType("groupProductSetCriteria");
      // Only "2" passes; errors is shared, so messages from each run pile up.
      assertEquals(quantity.equals("2"), group.validate("groups", errors, "groupProductSetCriteria", null, new ArrayList<>(List.of(state)), null));
    }
    // After "abc", "0" and "2", the shared map holds two messages, and the number message comes
    // first.
    assertEquals(List.of("abc is not a valid number.", "Choose a property, and a quantity above zero where one is asked for."), errors.get("groups"));
  }
}
