// Stand-in for the host platform's class: the client's new value of one property.
package atg.remote.assetmanager.editor.model;

public class PropertyUpdate {

  private String mPropertyName;
  private Object mPropertyValue;
  private boolean mAppend;

  public String getPropertyName() { return mPropertyName; }
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  public Object getPropertyValue() { return mPropertyValue; }
  public void setPropertyValue(Object pPropertyValue) { mPropertyValue = pPropertyValue; }
  public boolean getAppend() { return mAppend; }
  public void setAppend(boolean pAppend) { mAppend = pAppend; }
}
