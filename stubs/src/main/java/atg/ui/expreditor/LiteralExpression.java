// Stand-in for the host platform's class: a value typed into an expression.
package atg.ui.expreditor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/** A value of the class of its type (text when untyped); text that does not convert is kept as text and invalid. */
public class LiteralExpression extends TerminalExpression {

  protected Object mValue;
  private Class mValueClass;

  @Override
  public Object getValue() { return mValue; }
  public void setValue(Object pValue) { mValue = pValue; }

  /** Sets the class of the value where no type was coerced onto it. */
  public void setValueClass(Class pValueClass) { mValueClass = pValueClass; }

  /** The class the value should have. */
  public Class getValueClass() {
    if (mType instanceof ClassType && ((ClassType) mType).getTypeClass() != null)
      return ((ClassType) mType).getTypeClass();
    return mValueClass != null ? mValueClass : String.class;
  }

  public String getValueAsText() {
    if (mValue == null)
      return "";
    if (mValue instanceof Date && !(mValue instanceof Timestamp))
      return new Timestamp(((Date) mValue).getTime()).toString();
    return mValue.toString();
  }

  /** Sets the value from text, converted to the value's class; text that does not convert stays text. */
  public void setValueAsText(String pText) {
    mValue = pText;
    Object converted = convert(pText, getValueClass());
    if (converted != null)
      mValue = converted;
  }

  private static Object convert(String pText, Class pClass) {
    if (pText == null || pClass == null || pClass == String.class || pText.trim().isEmpty())
      return null;
    try {
      String text = pText.trim();
      if (pClass == Boolean.class || pClass == boolean.class)
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? Boolean.valueOf(text) : null;
      if (Date.class.isAssignableFrom(pClass))
        return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
      if (Number.class.isAssignableFrom(pClass) || pClass.isPrimitive()) {
        BigDecimal number = new BigDecimal(text);
        if (pClass == Integer.class || pClass == int.class) return number.intValueExact();
        if (pClass == Long.class || pClass == long.class) return number.longValueExact();
        if (pClass == Short.class || pClass == short.class) return number.shortValueExact();
        if (pClass == Float.class || pClass == float.class) return number.floatValue();
        return number.doubleValue();
      }
    }
    catch (IllegalArgumentException | ArithmeticException e) {
      return null;
    }
    return null;
  }

  /** Sets the value to the default of its class. */
  public void setDefaults(Object pDefaults) {
    mValue = pDefaults != null ? pDefaults : defaultForType(getValueClass());
  }

  /** The default value of a class: zero, false or empty text. */
  public Object defaultForType(Class pClass) {
    if (pClass == Integer.class) return 0;
    if (pClass == Long.class) return 0L;
    if (pClass == Double.class) return 0d;
    if (pClass == Float.class) return 0f;
    if (pClass == Short.class) return (short) 0;
    if (pClass == Boolean.class) return Boolean.FALSE;
    if (pClass == String.class) return "";
    return null;
  }

  /** A literal holds one value: a type of many values is refused. */
  @Override
  public ExpressionType coerceType(ExpressionType pType) {
    if (pType instanceof ClassType && ((ClassType) pType).isMultiValued())
      return null;
    return super.coerceType(pType);
  }

  @Override
  public String getText() { return getValueAsText(); }

  /** Invalid when enabled and holding text that is not of its class. */
  @Override
  public void validate(List<ExpressionValidationException> pProblems) {
    Class valueClass = getValueClass();
    if (isEnabled() && mValue instanceof String && valueClass != String.class && !((String) mValue).trim().isEmpty()
        && convert((String) mValue, valueClass) == null)
      pProblems.add(new ExpressionValidationException(mValue + " is not a " + valueClass.getSimpleName()));
  }
}
