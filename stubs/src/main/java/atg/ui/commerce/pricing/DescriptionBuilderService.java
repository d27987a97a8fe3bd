// Stand-in for the host platform's rule language: writes rule expressions as rule XML.
package atg.ui.commerce.pricing;

import atg.commerce.pricing.definition.DiscountDetail;
import atg.commerce.pricing.definition.DiscountStructure;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemGroup;
import atg.repository.content.ContentRepositoryItem;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.LiteralExpression;
import atg.ui.expreditor.TokenExpression;
import atg.xml.tools.DocumentFormatter;
import atg.xml.tools.XMLToDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the rule elements of expressions into documents, and XML as text without a declaration;
 * writes the parts of criteria (operators, comparators, values, constants) from their expressions;
 * writes conditions made by choices as comparators; finds the catalog's content groups (files of
 * properties naming their item type) by name.
 */
public class DescriptionBuilderService extends GenericService {

  private static final Pattern AGGREGATE = Pattern.compile("aggregatorOperation\\[([^\\]]*)\\]aggregatorInfo\\[(.*)\\]");

  private Repository mContentGroupRepository;
  private String mContentGroupItemType;
  private Map mItemMap = new HashMap();

  /** Asset type to the rule's path of an item's asset of that type (e.g. product to item.auxiliaryData.productRef). */
  public Map getItemMap() { return mItemMap; }
  public void setItemMap(Map pItemMap) { mItemMap = pItemMap; }

  public Repository getContentGroupRepository() { return mContentGroupRepository; }
  public void setContentGroupRepository(Repository pRepository) { mContentGroupRepository = pRepository; }
  public String getContentGroupItemType() { return mContentGroupItemType; }
  public void setContentGroupItemType(String pItemType) { mContentGroupItemType = pItemType; }

  public Document createDocument() {
    try {
      return XMLToDOMParser.newBuilder().newDocument();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String write(Node pNode) throws DescriptionBuilderException {
    try {
      return DocumentFormatter.toText(pNode);
    }
    catch (Exception e) {
      throw new DescriptionBuilderException(e.getMessage(), e);
    }
  }

  /** A document as text, with no declaration and no added white space. */
  public String createPMDLString(Document pDocument) throws DescriptionBuilderException {
    return write(pDocument);
  }

  /** An element as text, with no declaration and no added white space. */
  public String convertElementToString(Element pElement) throws DescriptionBuilderException {
    return write(pElement);
  }

  private static PricingModelElementExpression element(Expression pExpression) throws DescriptionBuilderException {
    if (!(pExpression instanceof PricingModelElementExpression))
      throw new DescriptionBuilderException("Not a rule element: " + pExpression);
    return (PricingModelElementExpression) pExpression;
  }

  /** Writes a whole rule (the root expression) as the document's element. */
  public void buildDescription(Expression pRoot, Document pDocument) throws DescriptionBuilderException {
    pDocument.appendChild(element(pRoot).toElement(pDocument));
  }

  /** Writes a rule holding the qualifier as the document's element. */
  public void buildQualifierCondition(Expression pQualifier, Document pDocument) throws DescriptionBuilderException {
    Element rule = pDocument.createElement(PMDLConstants.PRICING_MODEL);
    rule.appendChild(element(pQualifier).toElement(pDocument));
    pDocument.appendChild(rule);
  }

  /** Writes a target element into a node (as the element of a document). */
  public void buildTargetCondition(Expression pTarget, Node pNode) throws DescriptionBuilderException {
    Document document = pNode instanceof Document ? (Document) pNode : pNode.getOwnerDocument();
    pNode.appendChild(element(pTarget).toElement(document));
  }

  private static Element append(Element pParent, String pTag, String pText) {
    Element element = pParent.getOwnerDocument().createElement(pTag);
    if (pText != null)
      element.appendChild(pParent.getOwnerDocument().createTextNode(pText));
    pParent.appendChild(element);
    return element;
  }

  /** The tag of a constant's value of a class. */
  static String valueTag(Class pClass) {
    return Number.class.isAssignableFrom(pClass) ? "number-value" : "string-value";
  }

  /**
   * Adds a condition made by choices (what to add up, "aggregatorOperation[operation]aggregatorInfo[property]";
   * an operator; a typed value) to a parent as a comparator of an aggregator and a constant;
   * nothing until an aggregate is chosen and a value typed.
   */
  static void appendCondition(Expression pCondition, Element pParent) {
    List<Expression> parts = pCondition.children();
    Expression aggregate = ((ChoiceExpression) parts.get(0)).getCurrentChoice();
    Expression operator = ((ChoiceExpression) parts.get(1)).getCurrentChoice();
    LiteralExpression value = (LiteralExpression) parts.get(2);
    Matcher key = AGGREGATE.matcher(aggregate == null ? "" : String.valueOf(((TokenExpression) aggregate).getValue()));
    if (!key.matches() || operator == null || value.getValueAsText().trim().isEmpty())
      return;
    Element comparator = append(pParent, "comparator", null);
    comparator.setAttribute("name", String.valueOf(((TokenExpression) operator).getValue()));
    Element aggregator = append(comparator, "aggregator", null);
    aggregator.setAttribute("operation", key.group(1));
    append(aggregator, "value", key.group(2));
    Element constant = append(comparator, "constant", null);
    append(constant, "data-type", value.getValueClass().getName());
    append(constant, valueTag(value.getValueClass()), value.getValueAsText().trim());
  }

  /** Adds an operator of a name (and, or, not) to a parent. */
  public Element createOperatorTag(String pName, Element pParent) {
    Element operator = append(pParent, "operator", null);
    operator.setAttribute("name", pName);
    return operator;
  }

  /** Adds a comparator named by the chosen operator. */
  public Element createComparatorTag(ChoiceExpression pOperator, Element pParent) {
    Element comparator = append(pParent, "comparator", null);
    comparator.setAttribute("name", String.valueOf(((TokenExpression) pOperator.getCurrentChoice()).getValue()));
    return comparator;
  }

  /** Adds the chosen property's name as the comparator's value. */
  public void createValueTag(ChoiceExpression pProperty, Element pComparator) {
    append(pComparator, "value", String.valueOf(((TokenExpression) pProperty.getCurrentChoice()).getValue()));
  }

  public Element createConstantTag(Element pComparator) {
    return append(pComparator, "constant", null);
  }

  /** Adds a string value for each entry of a comma-separated list. */
  public Element[] createStringValueTags(String pValues, Element pConstant) {
    List<Element> values = new ArrayList<>();
    for (String value : ListSupportUtils.delimitedListToStringArray(pValues))
      values.add(append(pConstant, "string-value", value));
    return values.toArray(new Element[0]);
  }

  /** Adds the class of the constant's values; nothing when there is none. */
  public void createDataTypeTag(String pClassName, Element pConstant) {
    if (pClassName != null)
      append(pConstant, "data-type", pClassName);
  }

  /** The content group of a name, or null. */
  public RepositoryItemGroup getCatalogContentGroup(String pName) throws RepositoryException {
    RepositoryItem group = mContentGroupRepository.getItem(pName, mContentGroupItemType);
    if (!(group instanceof ContentRepositoryItem))
      return null;
    Properties properties = new Properties();
    try (InputStream content = ((ContentRepositoryItem) group).getContentByKey("default")) {
      properties.load(content);
    }
    catch (IOException e) {
      throw new RepositoryException(e.getMessage());
    }
    return new RepositoryItemGroup(pName, properties.getProperty("repositoryViewName"));
  }

  /** A string value element, in the parent's document, for each value (not appended). */
  public List<Element> createStringValueElements(Element pParent, String[] pValues) {
    List<Element> values = new ArrayList<>();
    for (String value : pValues) {
      Element element = pParent.getOwnerDocument().createElement("string-value");
      element.appendChild(pParent.getOwnerDocument().createTextNode(value));
      values.add(element);
    }
    return values;
  }

  /** A discount detail: its name (when it has one) and an attribute element for each attribute. */
  public Element createDiscountDetail(Document pDocument, DiscountDetail pDetail) {
    Element detail = pDocument.createElement("discount-detail");
    if (pDetail.getName() != null)
      detail.setAttribute("name", pDetail.getName());
    for (Map.Entry<String, Object> attribute : pDetail.getAttributes().entrySet()) {
      Element element = pDocument.createElement("attribute");
      element.setAttribute("name", attribute.getKey());
      element.setAttribute("value", String.valueOf(attribute.getValue()));
      detail.appendChild(element);
    }
    return detail;
  }

  /** A discount structure: its calculator, discount type and adjuster, and its details. */
  public Element createDiscountStructure(Document pDocument, DiscountStructure pStructure) {
    Element structure = pDocument.createElement("discount-structure");
    structure.setAttribute("calculator-type", pStructure.getCalculatorType());
    if (pStructure.getDiscountType() != null)
      structure.setAttribute("discount-type", pStructure.getDiscountType());
    if (pStructure.getAdjuster() != null)
      structure.setAttribute("adjuster", pStructure.getAdjuster().toString());
    for (DiscountDetail detail : pStructure.getDiscountDetails())
      structure.appendChild(createDiscountDetail(pDocument, detail));
    return structure;
  }
}
