// Stand-in for the host platform's class: a JSON object, handing on to org.json.
package atg.json;

import java.util.Iterator;

public class JSONObject {

  private final org.json.JSONObject mObject;

  public JSONObject(String pText) {
    this(new org.json.JSONObject(pText));
  }

  JSONObject(org.json.JSONObject pObject) {
    mObject = pObject;
  }

  public String toString(int pIndent) { return mObject.toString(pIndent); }
  @Override
  public String toString() { return mObject.toString(); }

  public JSONObject getJSONObject(String pKey) { return new JSONObject(mObject.getJSONObject(pKey)); }
  public JSONObject optJSONObject(String pKey) {
    org.json.JSONObject object = mObject.optJSONObject(pKey);
    return object == null ? null : new JSONObject(object);
  }
  public JSONArray getJSONArray(String pKey) { return new JSONArray(mObject.getJSONArray(pKey)); }
  public JSONArray optJSONArray(String pKey) {
    org.json.JSONArray array = mObject.optJSONArray(pKey);
    return array == null ? null : new JSONArray(array);
  }
  public String getString(String pKey) { return mObject.getString(pKey); }
  public String optString(String pKey) { return mObject.optString(pKey); }
  public boolean getBoolean(String pKey) { return mObject.getBoolean(pKey); }
  public boolean optBoolean(String pKey) { return mObject.optBoolean(pKey); }
  public int getInt(String pKey) { return mObject.getInt(pKey); }
  public int optInt(String pKey) { return mObject.optInt(pKey); }
  public double optDouble(String pKey) { return mObject.optDouble(pKey); }
  public double optDouble(String pKey, double pDefault) { return mObject.optDouble(pKey, pDefault); }
  public Iterator keys() { return mObject.keys(); }
}
