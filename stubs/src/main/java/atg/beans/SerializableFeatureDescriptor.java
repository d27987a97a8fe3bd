// Stand-in for the host platform's class: the name, labels, flags and named values of a feature.
package atg.beans;

import java.util.LinkedHashMap;
import java.util.Map;

public class SerializableFeatureDescriptor {

  private String mName;
  private String mDisplayName;
  private String mDisplayNameResource;
  private String mShortDescription;
  private boolean mExpert;
  private boolean mHidden;
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }

  public String getDisplayName() { return mDisplayName != null ? mDisplayName : getName(); }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }

  /** The key of the display name in the bundle named by the value "resourceBundle". */
  public String getDisplayNameResource() { return mDisplayNameResource; }
  public void setDisplayNameResource(String pKey) { mDisplayNameResource = pKey; }

  public String getShortDescription() { return mShortDescription; }
  public void setShortDescription(String pShortDescription) { mShortDescription = pShortDescription; }

  public boolean isExpert() { return mExpert; }
  public void setExpert(boolean pExpert) { mExpert = pExpert; }

  public boolean isHidden() { return mHidden; }
  public void setHidden(boolean pHidden) { mHidden = pHidden; }

  /** A named value (attribute) of the feature, or null. */
  public Object getValue(String pAttributeName) { return mValues.get(pAttributeName); }
  public void setValue(String pAttributeName, Object pValue) { mValues.put(pAttributeName, pValue); }

  /** The names of the feature's named values. */
  protected Map<String, Object> values() { return mValues; }
}
