// Stand-in for the host platform's rule language: reads rule XML into rule expressions.
package atg.ui.commerce.pricing;

import atg.nucleus.GenericService;
import atg.ui.expreditor.Expression;
import atg.xml.tools.XMLToDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Set;
import org.xml.sax.InputSource;

/**
 * Reads rule XML (its DTD never fetched) into the rule elements of expressions. A rule may hold
 * only the tags of the rule construct's attribute "tags"; others are reported.
 */
public class DescriptionParserService extends GenericService {

  /** The document of XML text: a rule, or an element. */
  public Document convertStringToDOM(String pText) throws DescriptionParserException {
    try {
      return XMLToDOMParser.newBuilder().parse(new InputSource(new StringReader(pText)));
    }
    catch (Exception e) {
      throw new DescriptionParserException("Cannot read the rule: " + e.getMessage(), e);
    }
  }

  public Document createPMDLDocument(String pText) throws DescriptionParserException {
    return convertStringToDOM(pText);
  }

  private static Set<String> allowedTags(Expression pExpression) {
    Expression root = pExpression;
    while (root.getParent() != null)
      root = root.getParent();
    Object tags = root.getConstruct() == null ? null : root.getConstruct().getAttribute("tags");
    return tags == null ? null : new LinkedHashSet<>(Arrays.asList(tags.toString().split("\\s*,\\s*")));
  }

  /** The element of a tag: the document's element or the first one below it; null when none. */
  private static Element find(Document pDocument, String pTag) {
    Element root = pDocument == null ? null : pDocument.getDocumentElement();
    if (root == null || pTag.equals(root.getTagName()))
      return root;
    NodeList elements = root.getElementsByTagName(pTag);
    return elements.getLength() == 0 ? null : (Element) elements.item(0);
  }

  /** Reads a rule into its element expression; the problems by element name (empty when none). */
  private Map<String, List<String>> parse(Expression pExpression, Document pDocument) {
    Map<String, List<String>> errors = new HashMap<>();
    if (!(pExpression instanceof PricingModelElementExpression)) {
      errors.put("general_error", new ArrayList<>(List.of("The rule has no part to read into.")));
      return errors;
    }
    PricingModelElementExpression expression = (PricingModelElementExpression) pExpression;
    Element element = find(pDocument, expression.getTag());
    if (element == null) {
      errors.put(expression.getTag(), new ArrayList<>(List.of("The rule has no " + expression.getTag() + ".")));
      return errors;
    }
    Set<String> unknown = expression.load(element, allowedTags(expression));
    if (!unknown.isEmpty())
      errors.put(expression.getTag(), new ArrayList<>(List.of("The rule holds unknown elements " + unknown + ".")));
    return errors;
  }

  /** Reads a whole rule into the root expression. */
  public void parseDescription(Expression pRoot, Document pDocument) throws DescriptionParserException {
    Map<String, List<String>> errors = parse(pRoot, pDocument);
    if (!errors.isEmpty())
      throw new DescriptionParserException(errors.toString());
  }

  /** Reads a rule's qualifier into the qualifier expression; the problems (empty when none). */
  public Map parseQualifierExpression(Expression pQualifier, Document pDocument) {
    return parse(pQualifier, pDocument);
  }

  /** Reads a rule's target into a target expression; the problems (empty when none). */
  public Map parseTargetExpression(Expression pTarget, Document pDocument) {
    return parse(pTarget, pDocument);
  }
}
