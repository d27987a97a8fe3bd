// Stand-in for the host platform's class: describes one property of a dynamic bean.
package atg.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** A property: its value type, the type of its elements, its editor and the type of the beans it holds. */
public class DynamicPropertyDescriptor extends SerializableFeatureDescriptor {

  private Class mPropertyType = String.class;
  private Class mComponentPropertyType;
  private DynamicBeanInfo mPropertyBeanInfo;
  private Class mPropertyEditorClass;
  private Object mUIPropertyEditor;
  private boolean mReadable = true;
  private boolean mWritable = true;

  public DynamicPropertyDescriptor() {
  }

  public DynamicPropertyDescriptor(String pName) {
    setName(pName);
  }

  /** A copy of another descriptor. */
  public DynamicPropertyDescriptor(DynamicPropertyDescriptor pOther) {
    setName(pOther.getName());
    setDisplayName(pOther.getDisplayName());
    setDisplayNameResource(pOther.getDisplayNameResource());
    setShortDescription(pOther.getShortDescription());
    setExpert(pOther.isExpert());
    setHidden(pOther.isHidden());
    values().putAll(pOther.values());
    mPropertyType = pOther.mPropertyType;
    mComponentPropertyType = pOther.mComponentPropertyType;
    mPropertyBeanInfo = pOther.mPropertyBeanInfo;
    mPropertyEditorClass = pOther.mPropertyEditorClass;
    mUIPropertyEditor = pOther.mUIPropertyEditor;
    mReadable = pOther.mReadable;
    mWritable = pOther.mWritable;
  }

  /** The class of the value: a collection or array class for multi-valued properties. */
  public Class getPropertyType() { return mPropertyType; }
  public void setPropertyType(Class pPropertyType) { mPropertyType = pPropertyType; }

  /** The class of the elements of a multi-valued property. */
  public Class getComponentPropertyType() { return mComponentPropertyType; }
  public void setComponentPropertyType(Class pComponentPropertyType) { mComponentPropertyType = pComponentPropertyType; }

  /** The type of the beans (items) the property holds, or null. */
  public DynamicBeanInfo getPropertyBeanInfo() throws IntrospectionException { return mPropertyBeanInfo; }

  /** The class of the editor of the property's values, or null. */
  public Class getPropertyEditorClass() { return mPropertyEditorClass; }
  public void setPropertyEditorClass(Class pPropertyEditorClass) { mPropertyEditorClass = pPropertyEditorClass; }

  public Object getUIPropertyEditor() { return mUIPropertyEditor; }

  public void setReadable(boolean pReadable) { mReadable = pReadable; }
  public boolean isWritable() { return mWritable; }
  public void setWritable(boolean pWritable) { mWritable = pWritable; }

  public boolean isMultiValued() {
    return mPropertyType != null && (mPropertyType.isArray() || Collection.class.isAssignableFrom(mPropertyType)
        || Map.class.isAssignableFrom(mPropertyType));
  }

  /** An editor of the property's values: the property's editor class, else the editor of its type. */
  public PropertyEditor createLocalePropertyEditor(Locale pLocale) {
    try {
      if (mPropertyEditorClass != null && PropertyEditor.class.isAssignableFrom(mPropertyEditorClass))
        return (PropertyEditor) mPropertyEditorClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
    return mPropertyType == null ? null : PropertyEditorManager.findEditor(mPropertyType);
  }
}
