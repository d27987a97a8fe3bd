// Stand-in for the host platform's class: a date chosen in an expression.
package atg.ui.expreditor.dynamo;

import atg.ui.expreditor.ClassType;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.TokenExpression;

import java.sql.Timestamp;
import java.util.Date;

/** A date value (set from timestamp text), offered for date types only. */
public class DateTokenExpression extends TokenExpression {

  private Date mDate;

  @Override
  public Object getValue() { return mDate; }

  public void setValue(Object pValue) {
    mDate = pValue instanceof Date ? (Date) pValue : pValue == null || pValue.toString().trim().isEmpty() ? null
        : Timestamp.valueOf(pValue.toString().trim().length() == 10 ? pValue.toString().trim() + " 00:00:00" : pValue.toString().trim());
  }

  @Override
  public ExpressionType coerceType(ExpressionType pType) {
    if (pType instanceof ClassType && (((ClassType) pType).getTypeClass() == null
        || !Date.class.isAssignableFrom(((ClassType) pType).getTypeClass())))
      return null;
    return super.coerceType(pType);
  }
}
