// Stand-in for the host platform's class: an operator, offered for the types its operator type takes.
package atg.ui.expreditor.dynamo;

import atg.ui.expreditor.ClassType;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.TokenExpression;

import java.util.Date;

/**
 * An operator (its value its name) of an operator type (attribute "operatorType"): "numeric",
 * "date", "numeric-or-date", "string" and "boolean-or-numeric" take those classes, "scalar" and
 * "non-date" single values, "array" and "array-component" many values, "component-array" a
 * single value compared with a list.
 */
public class OperatorExpression extends TokenExpression {

  protected String mOperatorType;
  protected ExpressionType mCoercionTargetType;

  @Override
  public void initialize() {
    super.initialize();
    Object type = getConstruct().getAttribute("operatorType");
    mOperatorType = type == null ? null : type.toString();
  }

  @Override
  public ExpressionType coerceType(ExpressionType pType) {
    if (!(pType instanceof ClassType) || mOperatorType == null) {
      mCoercionTargetType = pType;
      return super.coerceType(pType);
    }
    ClassType type = (ClassType) pType;
    Class cl = type.getTypeClass();
    boolean number = cl != null && Number.class.isAssignableFrom(cl);
    boolean date = cl != null && Date.class.isAssignableFrom(cl);
    boolean takes;
    switch (mOperatorType) {
      case "numeric": takes = number; break;
      case "date": takes = date; break;
      case "numeric-or-date": takes = number || date; break;
      case "string": takes = cl == String.class; break;
      case "boolean-or-numeric": takes = number || cl == Boolean.class; break;
      case "scalar": case "non-date": takes = !type.isMultiValued() && !date; break;
      case "array": case "array-component": case "subquery": takes = type.isMultiValued(); break;
      case "component-array": takes = !type.isMultiValued() && cl != Boolean.class && !date; break;
      default: takes = true;
    }
    if (!takes)
      return null;
    mCoercionTargetType = pType;
    return super.coerceType(pType);
  }
}
