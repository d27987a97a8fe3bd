// Stand-in for the host platform's class: how the editor shows and edits one property.
package atg.remote.assetmanager.editor.model;

import java.util.HashMap;
import java.util.Map;

/** A property's name, label, type, access, editor (view class), help and attributes. */
public class PropertyDescriptorState {

  private String mPropertyName;
  private String mDisplayName;
  private String mTypeName;
  private boolean mReadOnly;
  private boolean mRequired;
  private boolean mMultiValued;
  private String mViewClass;
  private String mContextHelp;
  private Map mAttributes = new HashMap();

  public String getPropertyName() { return mPropertyName; }
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  /** The name of the property's value class. */
  public String getTypeName() { return mTypeName; }
  public void setTypeName(String pTypeName) { mTypeName = pTypeName; }
  public boolean isReadOnly() { return mReadOnly; }
  public void setReadOnly(boolean pReadOnly) { mReadOnly = pReadOnly; }
  public boolean isRequired() { return mRequired; }
  public void setRequired(boolean pRequired) { mRequired = pRequired; }
  public boolean isMultiValued() { return mMultiValued; }
  public void setMultiValued(boolean pMultiValued) { mMultiValued = pMultiValued; }
  public String getViewClass() { return mViewClass; }
  public void setViewClass(String pViewClass) { mViewClass = pViewClass; }
  public String getContextHelp() { return mContextHelp; }
  public void setContextHelp(String pContextHelp) { mContextHelp = pContextHelp; }
  public Map getAttributes() { return mAttributes; }
  public void setAttributes(Map pAttributes) { mAttributes = pAttributes; }
}
