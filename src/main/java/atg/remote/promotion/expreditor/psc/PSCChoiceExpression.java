package atg.remote.promotion.expreditor.psc;

import atg.remote.promotion.expreditor.PromotionProperty;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.PropertyType;

/**
 * This class controls the enabling and disabling of the choice elements that allow
 * you to set properties on promotions.
 */
public class PSCChoiceExpression
extends ChoiceExpression
{
  /**
   * CLASS_VERSION
   */
  public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCChoiceExpression.java#3 $$Change: 1174377 $";

  /**
   * serialVersionUID for java serialization
   */
  private static final long serialVersionUID = 1L;

  /**
   * <p>
   * This method is called whenever the choice needs to be coerced to a new type. Currently 
   * the function is to disable those choice elements which represent invalid properties.
   * </p>
   * @param pType  	type to coerce to
   * @return  coerced type
   */
  @Override
  public ExpressionType coerceType(ExpressionType pType)
  {
      if (pType instanceof PropertyType) {
          PropertyType propType = (PropertyType) pType;
          // Only promotion properties are checked; other types keep their current enabled state.
          if (propType.getPropertyDescriptor() instanceof PromotionProperty) {
            PromotionProperty property = (PromotionProperty) propType.getPropertyDescriptor();   

            if (!property.isValid()) {
              // An invalid property disables the choice and resets the selection to the first
              // element.
              setCoercableEnabled(Boolean.FALSE);
              setChoiceIndex(0);
          }
          else {
              // A valid property sets the override back to null, undoing an earlier disable.
              setCoercableEnabled(null);
          }
          }
      }
    // Superclass coercion always runs, after the enabled state is updated.
    return super.coerceType(pType);
  }
}
