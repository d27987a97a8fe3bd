package atg.remote.promotion.expreditor.psc;

import atg.remote.promotion.expreditor.PromotionProperty;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.PropertyType;
import atg.ui.expreditor.TokenExpression;

/**
 * This class is a customized version of TokenExpression<br>
 * Adds the disabling of choice elements which represent invalid properties.
 */
public class PSCTokenExpression extends TokenExpression
{
  /**
   * CLASS_VERSION
   */
  public static final String CLASS_VERSION = 
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCTokenExpression.java#3 $$Change: 1174377 $";

  private static final long serialVersionUID = 1L;

  /**
   * <p>
   * This method is called whenever the choice needs to be coerced
   * to a new type. Currently the function is to disable those choice
   * elements which represent invalid properties.
   * </p>
   * @param pType  	type to coerce to
   * @return  coerced type
   */
  public ExpressionType coerceType(ExpressionType pType)
  {
    // Called around abstract syntax tree generation by coerce methods
    if (pType instanceof PropertyType) {
      PropertyType propType = (PropertyType) pType;
      // Only promotion properties are checked; other types keep their enabled state.
      if (propType.getPropertyDescriptor() instanceof PromotionProperty) {
        PromotionProperty property = (PromotionProperty) propType.getPropertyDescriptor();   

        if (!property.isValid()) {
          setCoercableEnabled(Boolean.FALSE);                 
        }
        else {
          // A valid property sets the override back to null, undoing an earlier disable.
          setCoercableEnabled(null);
      }
      }
    } 
      
    // The superclass coerceType is not called, and the type is returned unchanged for every input,
    // so this expression never rejects a type.
    return pType;
  }

}
