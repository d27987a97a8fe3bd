// Stand-in for the host platform's class: the type of a property chosen in an expression.
package atg.ui.expreditor;

import atg.beans.DynamicPropertyDescriptor;

import java.beans.PropertyEditor;
import java.util.Objects;

/** The property's value class (its element class when multi-valued) and the property. */
public class PropertyType extends ClassType {

  private final DynamicPropertyDescriptor mPropertyDescriptor;

  public PropertyType(DynamicPropertyDescriptor pPropertyDescriptor) {
    super(pPropertyDescriptor.isMultiValued() && pPropertyDescriptor.getComponentPropertyType() != null
        ? pPropertyDescriptor.getComponentPropertyType() : pPropertyDescriptor.getPropertyType(), pPropertyDescriptor.isMultiValued());
    mPropertyDescriptor = pPropertyDescriptor;
  }

  public DynamicPropertyDescriptor getPropertyDescriptor() { return mPropertyDescriptor; }

  /** The editor of the property's values in the user's locale. */
  public PropertyEditor getLocalePropertyEditor() {
    return mPropertyDescriptor.createLocalePropertyEditor(atg.servlet.ServletUtil.getUserLocale());
  }

  @Override
  public boolean equals(Object pOther) {
    return super.equals(pOther) && Objects.equals(((PropertyType) pOther).mPropertyDescriptor, mPropertyDescriptor);
  }

  @Override
  public int hashCode() { return Objects.hashCode(mPropertyDescriptor); }
}
