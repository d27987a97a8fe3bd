// Stand-in for the host platform's rule language: a rule element of the grammar.
package atg.ui.commerce.pricing;

import atg.ui.expreditor.Construct;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.SequenceRule;

/**
 * Makes a rule element (its tag the construct's name) holding, until a rule is read into it, an
 * empty element for each tag of attribute "elements"; an entry "name=tag" there names that element
 * under another name too. Attribute "tags" lists the tags a rule of it may hold. Its rules are the
 * conditions an empty element may take, each for the tag of its attribute "element".
 */
public class PricingModelElementConstruct extends SequenceRule {

  @Override
  protected Class<? extends Expression> getDefaultExpressionClass() {
    return PricingModelElementExpression.class;
  }

  /** The condition an empty element of a tag may take, or null. */
  public Construct getCondition(String pTag) {
    for (Construct condition : getConstructs()) {
      if (pTag.equals(condition.getAttribute("element")))
        return condition;
    }
    return null;
  }

  @Override
  protected void buildChildren(Expression pExpression) {
    PricingModelElementExpression element = (PricingModelElementExpression) pExpression;
    element.setTag(getName());
    Object declared = getAttribute("elements");
    if (declared != null) {
      for (String entry : declared.toString().split(",")) {
        String[] alias = entry.trim().split("\\s*=\\s*");
        if (alias.length == 2)
          element.addAlias(alias[0], alias[1]);
        else
          element.addElement(alias[0]).addCondition();
      }
    }
  }
}
