package atg.remote.promotion.expreditor.psc;

import atg.core.util.StringUtils;
import atg.remote.promotion.expreditor.PromotionProperty;
import atg.ui.expreditor.ClassType;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.LiteralExpression;
import atg.ui.expreditor.PropertyType;

/**
 * <p>
 * This class is a customized version of LiteralExpression<br>
 * Adds two pieces of logic to the basic class.<br>
 * 1. It disables elements which represent invalid properties.<br>
 * 2. It coerces the value of the expression if its type is a number
 * </p>
 */
public class PSCLiteralExpression extends LiteralExpression
{
  /**
   * CLASS_VERSION
   */
  public static final String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCLiteralExpression.java#4 $$Change: 1179550 $";
    
  /**
   * serialVersion id for java serialization
   */
  private static final long serialVersionUID = 1L;

  /**
   * <p>
   * This method is called whenever the choice needs to be coerced
   * to a new type. Currently the function is to disable those choice
   * elements which represent invalid properties.
   * </p>
   * @param pType type to coerce to
   * @return coerced type
   */
  @Override
  public ExpressionType coerceType(ExpressionType pType)
  {
      if (pType instanceof PropertyType) {
          PropertyType propType = (PropertyType) pType;
          if (propType.getPropertyDescriptor() instanceof PromotionProperty) {
              PromotionProperty property = (PromotionProperty)propType.getPropertyDescriptor();

              if (!property.isValid()) {
                  setCoercableEnabled(Boolean.FALSE);
                  
                  // An invalid property disables the literal and gives it a single space as text,
                  // while re-enabling below sets an empty string.
                  setValueAsText(" ");
              }
              else if (!isEnabled()) {
                  setCoercableEnabled(null);
                  setValueAsText("");
              }
          }
      }
      if (pType instanceof ClassType) {
          ClassType classType = (ClassType) pType;
          Class cl = classType.getTypeClass();
          Object tempValueHolder = getValue();
          // Change the type only if the type was set by the user.
          if(null != tempValueHolder &&
              String.class.isAssignableFrom(tempValueHolder.getClass())) {
              String tempValueString = (String) tempValueHolder;
              // Whitespace-only text skips the type comparison.
              if (!StringUtils.removeWhiteSpace(tempValueString).trim().equals("")) {
                  //check if the propertyType is same as this ClassType
                  setValue(null);
                  // This cast assumes getType returns a PropertyType or null.
                  PropertyType t = (PropertyType) getType();//retreive the oldType
                  setValue(tempValueHolder); //set the old Value to avoid resetting the value.
                  if (null != t && PropertyType.class.isAssignableFrom(t.getClass())) {
                      // When the new type differs from the stored property type, the user's text
                      // is replaced by the default value for the new class.
                      if(!pType.equals(t)) {
                          setValue(defaultForType(cl));
                      }
                  }
              }
          }

                    
          Object value = getValue();

          // Text is converted to the numeric class by assigning mValue directly, which bypasses
          // setValue. For example, "42" becomes Long 42 when the class is Long. Unparseable text
          // such as "4x" stays a string because the exception is ignored, and non-numeric classes
          // keep the string too.
          if (null != value && !value.equals("") && String.class.isAssignableFrom(value.getClass())) {
              try {
                if (cl == Long.class) {
                  mValue = Long.parseLong((String)value);
                } 
                else if (cl == Float.class) {
                  mValue = Float.parseFloat((String)value);
                }
                else if (cl == Double.class) {
                  mValue = Double.parseDouble((String)value);
                }
                else if (cl == Integer.class) {
                  mValue = Integer.parseInt((String)value);
                }
              } 
              catch (NumberFormatException nfe) {
              }
          } 
      }
      
    
      // Superclass coercion always runs last, on the converted value.
      return super.coerceType(pType);
  }
}
