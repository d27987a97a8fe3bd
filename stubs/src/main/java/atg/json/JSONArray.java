// Stand-in for the host platform's class: a JSON array, handing on to org.json.
package atg.json;

public class JSONArray {

  private final org.json.JSONArray mArray;

  JSONArray(org.json.JSONArray pArray) {
    mArray = pArray;
  }

  public int length() { return mArray.length(); }
  public boolean isEmpty() { return mArray.isEmpty(); }
  public JSONObject getJSONObject(int pIndex) { return new JSONObject(mArray.getJSONObject(pIndex)); }
}
