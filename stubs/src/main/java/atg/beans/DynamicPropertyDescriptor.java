// Stand-in for the host platform's class: describes one property of a dynamic bean.
package atg.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/** A property: its name, labels, value type and named attributes. */
public class DynamicPropertyDescriptor {

  private String mName;
  private String mDisplayName;
  private String mShortDescription;
  private Class mPropertyType = String.class;
  private Class mComponentPropertyType;
  private DynamicBeanInfo mPropertyBeanInfo;
  private final Map<String, Object> mAttributes = new LinkedHashMap<>();

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }

  public String getDisplayName() { return mDisplayName != null ? mDisplayName : mName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }

  public String getShortDescription() { return mShortDescription; }
  public void setShortDescription(String pShortDescription) { mShortDescription = pShortDescription; }

  /** The class of the value: a collection or array class for multi-valued properties. */
  public Class getPropertyType() { return mPropertyType; }
  public void setPropertyType(Class pPropertyType) { mPropertyType = pPropertyType; }

  /** The class of the elements of a multi-valued property. */
  public Class getComponentPropertyType() { return mComponentPropertyType; }
  public void setComponentPropertyType(Class pComponentPropertyType) { mComponentPropertyType = pComponentPropertyType; }

  /** The type of the referenced beans (items) of a property that holds them. */
  public DynamicBeanInfo getPropertyBeanInfo() { return mPropertyBeanInfo; }
  public void setPropertyBeanInfo(DynamicBeanInfo pPropertyBeanInfo) { mPropertyBeanInfo = pPropertyBeanInfo; }

  public boolean isMultiValued() {
    return mPropertyType != null && (mPropertyType.isArray() || java.util.Collection.class.isAssignableFrom(mPropertyType)
        || Map.class.isAssignableFrom(mPropertyType));
  }

  /** A named attribute of the property, or null. */
  public Object getValue(String pAttributeName) { return mAttributes.get(pAttributeName); }
  public void setValue(String pAttributeName, Object pValue) { mAttributes.put(pAttributeName, pValue); }
}
