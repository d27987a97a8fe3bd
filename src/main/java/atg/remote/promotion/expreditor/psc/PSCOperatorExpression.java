package atg.remote.promotion.expreditor.psc;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.remote.promotion.expreditor.PromotionProperty;
import atg.ui.expreditor.ClassType;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.PropertyType;
import atg.ui.expreditor.dynamo.OperatorExpression;

import java.util.Date;
import java.util.List;

/**
 * This class is a customized version of OperatOrExpression<br>
 * Adds logic to disable elements of the choice which are not valid for
 * a given property type.
 */
public class PSCOperatorExpression extends OperatorExpression
{

  /**
   * CLASS_VERSION
   */
  public static final String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCOperatorExpression.java#3 $$Change: 1174377 $";

  /**
   * serial_version_uid for java serialization
   */
  private static final long serialVersionUID = 1L;
  
  
  /**
   * <p>
   * This method is called whenever the choice needs to be coerced
   * to a new type. It disables those choice elements which represent
   * invalid properties and rejects operators that do not fit the type.
   * </p>
   * @param pType  	type to coerce to
   * @return  coerced type
   */
  @Override
  public ExpressionType coerceType(ExpressionType pType)
  {
    // The superclass decides first. A null result is returned unchanged, without the operator
    // checks below.
    ExpressionType type = super.coerceType(pType);

    boolean isEnumeratedType = false;
    if (type != null) {
        if (pType instanceof PropertyType) {
            PropertyType propType = (PropertyType) pType;
            if (propType.getPropertyDescriptor() instanceof PromotionProperty) {
                PromotionProperty property = (PromotionProperty)propType.getPropertyDescriptor();   

                // The enabled state tracks validity, but an invalid property still goes through
                // the type checks below.
                if (!property.isValid()) {
                    setCoercableEnabled(Boolean.FALSE);                                 
                }
                else {
                    setCoercableEnabled(null);
                }
                DynamicPropertyDescriptor desc = property.getPropertyDescriptor();

                // Enumerated properties reject component-array. They are also exempt from the
                // String and List boolean-or-numeric rule further down.
                if (desc != null && desc instanceof EnumPropertyDescriptor) {
                    isEnumeratedType = true;
                    if ("component-array".equals(mOperatorType)) {
                        return null;
                    }
                }

                // For a lists of scalars, we will have an asset picker type set.
                // Check if the operator type is consistent
                // Make sure the choice field is disabled if there is any inconsistency
                if (property.getAssetPickerType() != null) {
                    // Properties with an asset picker type accept only these four operator types.
                    boolean validOperator = ("scalar".equals(mOperatorType) || 
                                             "array".equals(mOperatorType) ||
                                             "array-component".equals(mOperatorType) ||
                                             "component-array".equals(mOperatorType));

                    if (!validOperator) {
                        return null;
                    }
                }
            }
        }
        // Reaching this cast requires pType to be a ClassType; the PropertyType checks above rely
        // on that.
        ClassType ct = (ClassType) pType;
        Class<?> cl = ct.getTypeClass();

        // Date types reject scalar, boolean-or-numeric and component-array operators.
        if (Date.class.isAssignableFrom(cl) &&
            ("scalar".equals(mOperatorType) || "boolean-or-numeric".equals(mOperatorType) || "component-array".equals(mOperatorType))) {
            return null;
        }
        
        if (Number.class.isAssignableFrom(cl) && "component-array".equals(mOperatorType)
                ) {
            return null;
        }

        // String and List types reject boolean-or-numeric unless the property is enumerated.
        if ((String.class.isAssignableFrom(cl) || List.class.isAssignableFrom(cl)) && "boolean-or-numeric".equals(mOperatorType) &&
                !isEnumeratedType) {
            return null;
        }

        // array-component is rejected for every type that is not multi-valued.
        if (!ct.isMultiValued() && "array-component".equals(mOperatorType)) {
            return null;
        }
    }

    // A null return means this operator is not offered for the type.
    return type;
  }

  public String getOperatorType() {
      return mOperatorType;
  }


  /**
   * array and component-array take several right-hand values; PSCRepositoryItemSetExpression uses
   * this to decide whether to allow multiple items.
   */
  public boolean isRHSMultiValued(){
      String operatorType = getOperatorType();
      if ( ("array".equals(operatorType) || "component-array".equals(operatorType))) {
          return true;
      }
      return false;
  }
}
