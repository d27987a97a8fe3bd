/*
 * Reads promoShirts' stored pmdlRule text into PromotionExpressionService and checks the
 * expression model. The rule text must survive a round trip, the qualifier must parse into a DOM,
 * and target and qualifier text can be set separately, with their error maps reporting bad input.
 * Setup must call createExpression with the pmdlRule descriptor before any test uses the service.
 */
package atg.remote.promotion.expreditor;

import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.ui.expreditor.dom.DOMUtils;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The promotion rule model: a promotion's rule read into the expression and written back. */
public class PromotionExpressionServiceTest {

  private PromotionExpressionService mService;
  private String mRule;

  @Before
  public void openRule() throws Exception {
    Nucleus nucleus = new Nucleus("stubs/config", "config");
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(nucleus, Locale.US));
    Repository catalog = (Repository) nucleus.resolveName("/atg/commerce/catalog/ProductCatalog");
    RepositoryItem promotion = catalog.getItem("promoShirts", "promotion");
    // The raw rule text is kept to compare against the service's output.
    mRule = (String) promotion.getPropertyValue("pmdlRule");
    mService = (PromotionExpressionService) nucleus.resolveName("/atg/remote/promotion/expreditor/PromotionExpressionService");
    // Builds the expression for the pmdlRule property, which the tests below then read and write.
    mService.createExpression(promotion.getItemDescriptor().getPropertyDescriptor("pmdlRule"));
  }

  private static String normal(String pRule) {
    // Whitespace runs become single spaces, and spaces between tags are dropped. For example,
    // "<a>\n  <b/> " becomes "<a><b/>", so layout differences don't fail the round trip.
    return pRule.replaceAll("\\s+", " ").replace("> <", "><").trim();
  }

  @Test
  public void ruleComesBackWithItsQualifierAndTarget() throws Exception {
    mService.setPricingModelText(mRule);
    // Setting the text and reading it back must give the same rule, ignoring layout.
    assertEquals(normal(mRule), normal(mService.getPricingModelText()));

    Document qualifier = mService.getQualiferDocument();
    Element comparator = DOMUtils.getChildElement(DOMUtils.getChildElement(qualifier.getDocumentElement(), "qualifier"), "comparator");
    // The qualifier's comparator is greater-than-or-equals.
    assertEquals("greater-than-or-equals", comparator.getAttribute("name"));

    // Target text is set under the name "group-target"; an empty error map means it was accepted.
    Map errors = mService.setPricingModelTargetText("<target><iterator name=\"next\" number=\"2\"/></target>", "group-target");
    assertTrue(errors.isEmpty());
    // The target is written into a document made by the service's tools factory, then read back
    // under the same name.
    Document target = mService.getToolsFactory().createDocument();
    mService.getTargetDocument(target, "group-target");
    assertEquals("next", DOMUtils.getChildElement(target.getDocumentElement(), "iterator").getAttribute("name"));

    // An unknown element in the qualifier yields a non-empty error map.
    assertFalse(mService.setPricingModelQualifierText("<qualifier><bogus/></qualifier>").isEmpty());
  }
}
