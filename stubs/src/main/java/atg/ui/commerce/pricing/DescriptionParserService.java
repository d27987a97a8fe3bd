// Stand-in for the host platform's rule language: reads rule XML into rule expressions.
package atg.ui.commerce.pricing;

import atg.commerce.pricing.definition.DiscountDetail;
import atg.commerce.pricing.definition.DiscountStructure;
import atg.nucleus.GenericService;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.LiteralExpression;
import atg.ui.expreditor.TokenExpression;
import atg.ui.expreditor.dom.DOMUtils;
import atg.web.expreditor.targeting.RepositoryItemSetExpression;
import atg.xml.tools.XMLToDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Set;
import org.xml.sax.InputSource;

/**
 * Reads rule XML (its DTD never fetched) into the rule elements of expressions. A rule may hold
 * only the tags of the rule construct's attribute "tags"; others are reported. Reads the parts of
 * criteria (comparators, values, constants), and comparators of conditions made by choices, into
 * the choices of their expressions.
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

  /** The comparators of a document, in document order. */
  public NodeList getAllComparatorTags(Document pDocument) {
    return pDocument.getElementsByTagName("comparator");
  }

  /** The name of an operator element; null for any other element. */
  public String getOperatorName(Element pElement) {
    return "operator".equals(pElement.getTagName()) ? pElement.getAttribute("name") : null;
  }

  /** Chooses the first option (available for the type, when one is given) whose value is the name; false when none is. */
  private static boolean choose(ChoiceExpression pChoice, String pName, ExpressionType pType) {
    for (int i = 0; i < pChoice.getNumElements(); i++) {
      Expression option = pChoice.getElement(i);
      if (option instanceof TokenExpression && pName.equals(String.valueOf(((TokenExpression) option).getValue()))
          && (pType == null || pChoice.isAvailable(i))) {
        pChoice.setChoiceIndex(i);
        return true;
      }
    }
    return false;
  }

  private static Element comparator(Node pParent) throws DescriptionParserException {
    Element comparator = DOMUtils.getChildElement(pParent, "comparator");
    if (comparator == null)
      throw new DescriptionParserException("No comparator");
    return comparator;
  }

  private static List<String> tags(Element pElement) {
    List<String> tags = new ArrayList<>();
    for (Node child = pElement.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element)
        tags.add(((Element) child).getTagName());
    }
    return tags;
  }

  /**
   * Reads a comparator of an aggregator and a constant into a condition made by choices: the
   * aggregate of the aggregator's operation and value, the operator (among those the aggregate's
   * type takes) and the value (of the class the aggregate gives it); false when the comparator
   * has another shape or names what the choices do not offer.
   */
  static boolean readCondition(Expression pCondition, Element pComparator) {
    List<Expression> parts = pCondition.children();
    ChoiceExpression aggregate = (ChoiceExpression) parts.get(0);
    LiteralExpression value = (LiteralExpression) parts.get(2);
    if (!List.of("aggregator", "constant").equals(tags(pComparator)) || pComparator.getAttributes().getLength() != 1)
      return false;
    Element aggregator = DOMUtils.getChildElement(pComparator, "aggregator");
    Element constant = DOMUtils.getChildElement(pComparator, "constant");
    if (!List.of("value").equals(tags(aggregator)) || aggregator.getAttributes().getLength() != 1
        || !choose(aggregate, "aggregatorOperation[" + aggregator.getAttribute("operation") + "]aggregatorInfo["
            + DOMUtils.getElementText(DOMUtils.getChildElement(aggregator, "value")).trim() + "]", null)
        || !choose((ChoiceExpression) parts.get(1), pComparator.getAttribute("name"), aggregate.getCurrentChoice().getType()))
      return false;
    String valueTag = DescriptionBuilderService.valueTag(value.getValueClass());
    if (!List.of("data-type", valueTag).equals(tags(constant))
        || !value.getValueClass().getName().equals(DOMUtils.getElementText(DOMUtils.getChildElement(constant, "data-type")).trim()))
      return false;
    value.setValueAsText(DOMUtils.getElementText(DOMUtils.getChildElement(constant, valueTag)).trim());
    return true;
  }

  /** Chooses the operator of the parent's comparator; the comparator. */
  public Element parseComparatorTag(ChoiceExpression pOperator, Node pParent) throws DescriptionParserException {
    return parseComparatorTag(pOperator, pParent, null);
  }

  /** Chooses the operator of the parent's comparator among those the type takes; the comparator. */
  public Element parseComparatorTag(ChoiceExpression pOperator, Node pParent, ExpressionType pType) throws DescriptionParserException {
    Element comparator = comparator(pParent);
    if (!choose(pOperator, comparator.getAttribute("name"), pType))
      throw new DescriptionParserException("No operator " + comparator.getAttribute("name"));
    return comparator;
  }

  /** Chooses the property the comparator's value names; a DescriptionElementNotFoundException when none is offered. */
  public void parseValueTag(ChoiceExpression pProperty, Element pComparator) throws DescriptionParserException {
    String name = DOMUtils.getElementText(DOMUtils.getChildElement(pComparator, "value"));
    if (name == null || !choose(pProperty, name.trim(), null))
      throw new DescriptionElementNotFoundException(name);
  }

  /**
   * Sets the comparator's constant (its string values joined by commas) into the value choice:
   * into an item set when one is offered, else into the chosen option.
   */
  public void parseConstantTag(ChoiceExpression pValue, Element pComparator) throws DescriptionParserException {
    Element constant = DOMUtils.getChildElement(pComparator, "constant");
    if (constant == null)
      throw new DescriptionParserException("No constant");
    List<String> values = new ArrayList<>();
    for (Node child = constant.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && ((Element) child).getTagName().endsWith("-value"))
        values.add(child.getTextContent().trim());
    }
    String text = String.join(",", values);
    for (int i = 0; i < pValue.getNumElements(); i++) {
      if (pValue.getElement(i) instanceof RepositoryItemSetExpression && pValue.isAvailable(i))
        pValue.setChoiceIndex(i);
    }
    Expression chosen = pValue.getCurrentChoice();
    if (chosen instanceof RepositoryItemSetExpression)
      ((RepositoryItemSetExpression) chosen).setValue(text);
    else if (chosen instanceof LiteralExpression)
      ((LiteralExpression) chosen).setValueAsText(text);
    else if (chosen instanceof ChoiceExpression)
      choose((ChoiceExpression) chosen, text, null);
    else
      throw new DescriptionParserException("No value to set " + text + " into");
  }

  /** The iterators of a document, in document order. */
  public NodeList getAllIteratorTags(Document pDocument) {
    return pDocument.getElementsByTagName("iterator");
  }

  /** The attributes of a discount detail element, by name, in order. */
  public Map<String, Object> getAttributeElementsDetails(Element pDetail) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    for (Node child = pDetail.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && "attribute".equals(((Element) child).getTagName()))
        attributes.put(((Element) child).getAttribute("name"), ((Element) child).getAttribute("value"));
    }
    return attributes;
  }

  /** The discount structure of its element, with its details. */
  public DiscountStructure getDiscountStructure(Element pStructure) {
    DiscountStructure structure = new DiscountStructure(pStructure.getAttribute("calculator-type"));
    if (pStructure.hasAttribute("discount-type"))
      structure.setDiscountType(pStructure.getAttribute("discount-type"));
    if (pStructure.hasAttribute("adjuster"))
      structure.setAdjuster(Double.valueOf(pStructure.getAttribute("adjuster")));
    for (Node child = pStructure.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && "discount-detail".equals(((Element) child).getTagName())) {
        DiscountDetail detail = new DiscountDetail();
        if (((Element) child).hasAttribute("name"))
          detail.setName(((Element) child).getAttribute("name"));
        for (Map.Entry<String, Object> attribute : getAttributeElementsDetails((Element) child).entrySet())
          detail.addAttribute(attribute.getKey(), attribute.getValue());
        structure.getDiscountDetails().add(detail);
      }
    }
    return structure;
  }
}
