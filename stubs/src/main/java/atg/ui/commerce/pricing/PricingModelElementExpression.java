// Stand-in for the host platform's rule language: a rule element as an editable expression.
package atg.ui.commerce.pricing;

import atg.ui.expreditor.Construct;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.LiteralExpression;
import atg.ui.expreditor.SequenceExpression;
import atg.ui.expreditor.TokenConstruct;
import atg.ui.expreditor.dom.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An element of a rule: its attributes and text are literal children (named "@name" and "#text"),
 * its elements are element children. The literal of a constant's value takes the class its
 * sibling data type names, so a value that is not of it is invalid. An empty element of a tag the
 * rule construct has a condition for holds that condition instead, made by choices; so does one
 * holding only a comparator that reads back into those choices.
 */
public class PricingModelElementExpression extends SequenceExpression {

  private String mTag;
  private final Map<String, String> mAliases = new HashMap<>();

  public String getTag() { return mTag; }
  void setTag(String pTag) { mTag = pTag; }

  private <T extends Expression> T adopt(T pChild, String pName) {
    TokenConstruct construct = new TokenConstruct(pName);
    construct.setName(pName);
    mElements.add(pChild);
    pChild.link(construct, getContext(), this, getIdentifier() + "." + mElements.size());
    return pChild;
  }

  /** Adds an empty element child. */
  PricingModelElementExpression addElement(String pTag) {
    PricingModelElementExpression element = adopt(new PricingModelElementExpression(), pTag);
    element.setTag(pTag);
    return element;
  }

  private void addLiteral(String pName, String pText) {
    adopt(new LiteralExpression(), pName).setValueAsText(pText);
  }

  /** Adds the condition the rule construct has for this element's tag, if any; the condition or null. */
  Expression addCondition() {
    Expression root = this;
    while (root.getParent() != null)
      root = root.getParent();
    Construct condition = root.getConstruct() instanceof PricingModelElementConstruct
        ? ((PricingModelElementConstruct) root.getConstruct()).getCondition(mTag) : null;
    if (condition == null)
      return null;
    Expression expression = condition.createExpression(getContext(), this);
    mElements.add(expression);
    return expression;
  }

  /** The first element of a tag in this subtree, this one included, or null. */
  public PricingModelElementExpression findElement(String pTag) {
    if (pTag.equals(mTag))
      return this;
    for (Expression child : mElements) {
      if (child instanceof PricingModelElementExpression) {
        PricingModelElementExpression found = ((PricingModelElementExpression) child).findElement(pTag);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** Names an element below this one under another name too. */
  void addAlias(String pName, String pTag) { mAliases.put(pName, pTag); }

  /** The element of a tag (or of a name standing for one) below this one. */
  @Override
  public Expression getElement(String pName) {
    String tag = mAliases.getOrDefault(pName, pName);
    for (Expression child : mElements) {
      if (child instanceof PricingModelElementExpression) {
        PricingModelElementExpression found = ((PricingModelElementExpression) child).findElement(tag);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** Takes the content of an XML element (its tag stays); the tags outside pAllowed are returned. */
  public Set<String> load(Element pElement, Set<String> pAllowed) {
    Set<String> unknown = new LinkedHashSet<>();
    mElements.clear();
    NamedNodeMap attributes = pElement.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      addLiteral("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    for (Node child = pElement.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        String tag = ((Element) child).getTagName();
        if (pAllowed != null && !pAllowed.contains(tag))
          unknown.add(tag);
        unknown.addAll(addElement(tag).load((Element) child, pAllowed));
      }
      else if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
          && !child.getNodeValue().trim().isEmpty())
        addLiteral("#text", child.getNodeValue().trim());
    }
    typeConstantValues();
    if (mElements.isEmpty())
      addCondition();
    else if (mElements.size() == 1 && mElements.get(0) instanceof PricingModelElementExpression
        && "comparator".equals(((PricingModelElementExpression) mElements.get(0)).mTag)) {
      Expression comparator = mElements.get(0);
      Expression condition = addCondition();
      if (condition != null && DescriptionParserService.readCondition(condition, DOMUtils.getChildElement(pElement, "comparator")))
        mElements.remove(comparator);
      else
        mElements.remove(condition);
    }
    return unknown;
  }

  /** Gives the value of a constant the class of its data type. */
  private void typeConstantValues() {
    if (!"constant".equals(mTag))
      return;
    PricingModelElementExpression dataType = (PricingModelElementExpression) getElement("data-type");
    String className = dataType == null ? null : dataType.text();
    for (Expression child : mElements) {
      if (child instanceof PricingModelElementExpression && !"data-type".equals(((PricingModelElementExpression) child).mTag)) {
        for (Expression value : child.children()) {
          if (value instanceof LiteralExpression && className != null) {
            try {
              ((LiteralExpression) value).setValueClass(Class.forName(className));
            }
            catch (ClassNotFoundException e) {
              ((LiteralExpression) value).setValueClass(String.class);
            }
          }
        }
      }
    }
  }

  /** The element's text. */
  public String text() {
    StringBuilder text = new StringBuilder();
    for (Expression child : mElements) {
      if (child instanceof LiteralExpression && "#text".equals(child.getConstruct().getName()))
        text.append(((LiteralExpression) child).getValueAsText());
    }
    return text.toString();
  }

  /** The element as XML of a document. */
  public Element toElement(Document pDocument) {
    Element element = pDocument.createElement(mTag);
    for (Expression child : mElements) {
      String name = child.getConstruct().getName();
      if (child instanceof PricingModelElementExpression)
        element.appendChild(((PricingModelElementExpression) child).toElement(pDocument));
      else if (!(child instanceof LiteralExpression))
        DescriptionBuilderService.appendCondition(child, element);
      else if (name.startsWith("@"))
        element.setAttribute(name.substring(1), ((LiteralExpression) child).getValueAsText());
      else
        element.appendChild(pDocument.createTextNode(((LiteralExpression) child).getValueAsText()));
    }
    return element;
  }

  /** Whether it holds anything. */
  public boolean isEmpty() { return mElements.isEmpty(); }
}
