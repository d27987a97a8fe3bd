// Stand-in for the host platform's class: one column of a collection property's grid.
package atg.remote.assetmanager.editor.model;

public class CollectionPropertyColumnState {

  private String mPropertyName;
  private String mDisplayName;
  private int mType;
  private String mSubPropertyName;
  private String mColumnClass;

  public String getPropertyName() { return mPropertyName; }
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  public int getType() { return mType; }
  public void setType(int pType) { mType = pType; }
  public String getSubPropertyName() { return mSubPropertyName; }
  public void setSubPropertyName(String pSubPropertyName) { mSubPropertyName = pSubPropertyName; }
  public String getColumnClass() { return mColumnClass; }
  public void setColumnClass(String pColumnClass) { mColumnClass = pColumnClass; }
}
