// Stand-in for the host platform's class: one property of an export (a column, or a cell of a preview row).
package atg.remote.assetmanager.transfer.model;

/** A property's data type, name, label, whether it holds several values, and (in a preview row) its value. */
public class AssetExportProperty {

  private String mType;
  private String mName;
  private String mValue;
  private String mDisplayName;
  private boolean mMultiValued;

  public AssetExportProperty(String pType, String pName) {
    this(pType, pName, null);
  }

  public AssetExportProperty(String pType, String pName, String pValue) {
    mType = pType;
    mName = pName;
    mValue = pValue;
    mDisplayName = pName;
  }

  public String getType() { return mType; }
  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public String getValue() { return mValue; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  public boolean isMultiValued() { return mMultiValued; }
  public void setMultiValued(boolean pMultiValued) { mMultiValued = pMultiValued; }
}
