/*
 * Decides which operand types an operator expression accepts in the promotion expression editor,
 * based on the operator category string in mOperatorType. coerceType hands non-ClassType operands
 * to the superclass. For class types it notes whether the property is a value type, derived, or
 * enumerated, then applies the rule for the category. An accepted type is stored in
 * mCoercionTargetType and returned, and a rejected one gives null. With no category, or an
 * unrecognized one, every ClassType is accepted.
 */
package atg.remote.promotion.expreditor;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.dp.DerivedPropertyDescriptor;
import atg.ui.common.beans.BeanUtilities;
import atg.ui.expreditor.ClassType;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.LocalizedContext;
import atg.ui.expreditor.PropertyType;
import atg.ui.expreditor.dynamo.OperatorExpression;

import java.beans.PropertyEditor;
import java.util.Date;

/**
 * Used by the Promotion ExpressionEditor, tailors the ExpressionType coerceType method so that multi-valued
 * properties are treated differently depending on the operator type.
 * 
 */
public class PromotionOperatorExpression extends OperatorExpression {

	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionOperatorExpression.java#3 $$Change: 1174377 $";

	/**
	 * Coerces the operand to this type. Returns null if the type cannot be coerced.
	 * 
	 */
	@Override
	public ExpressionType coerceType(ExpressionType pType) {
		if (!(pType instanceof ClassType)) {
			return super.coerceType(pType);
		}
		ClassType ct = (ClassType) pType;
		Class cl = ct.getTypeClass();
		boolean isValueType = false;
		boolean isDerived = false;
		boolean isEnumerated = false;
		boolean coerced = true;
		if (mOperatorType != null) {
			if (pType instanceof PropertyType) {
				DynamicPropertyDescriptor dpd = ((PropertyType) pType).getPropertyDescriptor();
				isValueType = BeanUtilities.isValueType(dpd);
				isDerived = dpd instanceof DerivedPropertyDescriptor;
				PropertyEditor editor = null;
				// The context's localized editor is preferred, and the property's own locale
				// editor is the fallback.
				if (getContext() instanceof LocalizedContext) {
					editor = ((LocalizedContext) getContext()).getLocalizedPropertyEditor((PropertyType) pType);
				}
				else {
					editor = ((PropertyType) pType).getLocalePropertyEditor();
				}
				if (editor != null) {
					String[] tags = editor.getTags();
					// A non-empty tag list marks the property as a pick-list, so the numeric,
					// numeric-or-date and string categories reject it.
					if (tags != null && tags.length > 0) {
						isEnumerated = true;
					}
				}
			}
			else {
				// A plain class type has no descriptor, so it can't be marked derived or
				// enumerated.
				isValueType = BeanUtilities.isValueType(cl);
			}
			if ("numeric".equals(mOperatorType)) {
				coerced = !isEnumerated && Number.class.isAssignableFrom(cl);
			}
			else if ("date".equals(mOperatorType)) {
				coerced = Date.class.isAssignableFrom(cl);
			}
			else if ("non-date".equals(mOperatorType)) {
				// Any property that is not a Date, whether single-valued or multi-valued.
				coerced = !Date.class.isAssignableFrom(cl);
			}
			else if ("numeric-or-date".equals(mOperatorType)) {
				coerced = !isEnumerated && (Number.class.isAssignableFrom(cl) || Date.class.isAssignableFrom(cl));
			}
			else if ("string".equals(mOperatorType)) {
				coerced = !isEnumerated && String.class.isAssignableFrom(cl);
			}
			else if ("scalar".equals(mOperatorType)) {
				// For example, a single-valued String passes, but a Date or any multi-valued type
				// is rejected.
				coerced = !ct.isMultiValued() && !Date.class.isAssignableFrom(cl);
			}
			else if ("array".equals(mOperatorType) || "array-component".equals(mOperatorType)) {
				// Multi-valued object properties pass only if the context supports object
				// properties.
				coerced = ct.isMultiValued() && (isValueType || getContext().supportsObjectProperties());
			}
			else if ("subquery".equals(mOperatorType)) {
				// Only multi-valued properties of non-value elements can feed a subquery.
				coerced = ct.isMultiValued() && !isValueType;
			}
			else if ("component-array".equals(mOperatorType)) {
				coerced = !ct.isMultiValued() && !isDerived && !Boolean.class.isAssignableFrom(cl)
						&& !Date.class.isAssignableFrom(cl);
			}
		}
		// The accepted type is recorded on this expression before it is returned.
		if (coerced) {
			mCoercionTargetType = pType;
			return pType;
		}
		return null;
	}
}
