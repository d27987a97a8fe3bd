// Stand-in for the host platform's class: a property offered in a property choice.
package atg.ui.expreditor;

import atg.beans.DynamicPropertyDescriptor;

/** A property: its value is the property's name, its type the property's. */
public class PropertyTokenExpression extends TokenExpression {

  private DynamicPropertyDescriptor mPropertyDescriptor;

  public DynamicPropertyDescriptor getPropertyDescriptor() { return mPropertyDescriptor; }
  public void setPropertyDescriptor(DynamicPropertyDescriptor pDescriptor) { mPropertyDescriptor = pDescriptor; }

  @Override
  public Object getValue() { return mPropertyDescriptor.getName(); }

  @Override
  public ExpressionType getType() { return new PropertyType(mPropertyDescriptor); }

  @Override
  public String getText() { return mPropertyDescriptor.getDisplayName(); }

  @Override
  public String getDescription() { return mPropertyDescriptor.getDisplayName(); }
}
