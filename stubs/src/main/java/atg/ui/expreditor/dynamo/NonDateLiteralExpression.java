// Stand-in for the host platform's class: a typed-in value that is not a date.
package atg.ui.expreditor.dynamo;

import atg.ui.expreditor.ClassType;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.LiteralExpression;

import java.util.Date;

public class NonDateLiteralExpression extends LiteralExpression {

  /** Dates are refused. */
  @Override
  public ExpressionType coerceType(ExpressionType pType) {
    if (pType instanceof ClassType && ((ClassType) pType).getTypeClass() != null
        && Date.class.isAssignableFrom(((ClassType) pType).getTypeClass()))
      return null;
    return super.coerceType(pType);
  }
}
