// Stand-in for the host platform's class: tells plain values from beans.
package atg.ui.common.beans;

import atg.beans.DynamicPropertyDescriptor;

import java.util.Date;

public class BeanUtilities {

  /** True for primitives, numbers, strings, characters, booleans, dates and enums. */
  public static boolean isValueType(Class pClass) {
    return pClass != null && (pClass.isPrimitive() || pClass.isEnum() || Number.class.isAssignableFrom(pClass)
        || pClass == String.class || pClass == Character.class || pClass == Boolean.class || Date.class.isAssignableFrom(pClass));
  }

  /** True when the property's values (its elements, when multi-valued) are plain values. */
  public static boolean isValueType(DynamicPropertyDescriptor pDescriptor) {
    return isValueType(pDescriptor.isMultiValued() ? pDescriptor.getComponentPropertyType() : pDescriptor.getPropertyType());
  }
}
