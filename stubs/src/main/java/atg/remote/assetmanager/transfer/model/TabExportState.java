// Stand-in for the host platform's class: one tab of the export dialog.
package atg.remote.assetmanager.transfer.model;

/** The tab's id (its preview engine's path), label, client class and what it offers to choose from. */
public class TabExportState {

  private String mTabId;
  private String mDisplayName;
  private String mTabClassName;
  private Object mInfo;

  public String getTabId() { return mTabId; }
  public void setTabId(String pTabId) { mTabId = pTabId; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  public String getTabClassName() { return mTabClassName; }
  public void setTabClassName(String pTabClassName) { mTabClassName = pTabClassName; }
  public Object getInfo() { return mInfo; }
  public void setInfo(Object pInfo) { mInfo = pInfo; }
}
