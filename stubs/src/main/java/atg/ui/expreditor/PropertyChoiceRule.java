// Stand-in for the host platform's class: a choice among the properties the context offers.
package atg.ui.expreditor;

import atg.beans.DynamicPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Options: its own rules first (e.g. a "nothing chosen" token), then a property token for each
 * property of the context's bean info at the path of attribute "beanPath", by property name.
 */
public class PropertyChoiceRule extends ChoiceRule {

  @Override
  protected List<Expression> createOptions(ExpressionContext pContext, ChoiceExpression pChoice) {
    List<Expression> options = super.createOptions(pContext, pChoice);
    try {
      DynamicPropertyDescriptor[] properties = pContext.getBeanInfo((String) getAttribute("beanPath")).getPropertyDescriptors();
      properties = properties.clone();
      Arrays.sort(properties, new Comparator<DynamicPropertyDescriptor>() {
        @Override
        public int compare(DynamicPropertyDescriptor pLeft, DynamicPropertyDescriptor pRight) {
          return pLeft.getName().compareTo(pRight.getName());
        }
      });
      for (DynamicPropertyDescriptor property : properties) {
        TokenConstruct construct = new TokenConstruct(property.getName());
        construct.setName(property.getName());
        construct.setExpressionClass(getAttribute("propertyClass") != null ? getAttribute("propertyClass").toString()
            : PropertyTokenExpression.class.getName());
        PropertyTokenExpression token = new PropertyTokenExpression();
        token.setPropertyDescriptor(property);
        token.link(construct, pContext, pChoice, pChoice.getIdentifier() + "." + options.size());
        options.add(token);
      }
    }
    catch (IntrospectionException | RuntimeException e) {
      throw new IllegalStateException("Cannot list the properties of " + getAttribute("beanPath"), e);
    }
    return new ArrayList<>(options);
  }
}
