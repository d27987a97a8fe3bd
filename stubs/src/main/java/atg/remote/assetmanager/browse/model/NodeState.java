// Stand-in for the host platform's class: one node of a browse list, as the client shows it.
package atg.remote.assetmanager.browse.model;

/** A listed asset: its node id, label, URI, type, icon and where it is listed. */
public class NodeState {

  private String mNodeId;
  private String mLabel;
  private String mURI;
  private String mType;
  private String mIconUrl;
  private String mLocation;
  private boolean mFolder;

  public String getNodeId() { return mNodeId; }
  public void setNodeId(String pNodeId) { mNodeId = pNodeId; }
  public String getLabel() { return mLabel; }
  public void setLabel(String pLabel) { mLabel = pLabel; }
  public String getURI() { return mURI; }
  public void setURI(String pURI) { mURI = pURI; }
  public String getType() { return mType; }
  public void setType(String pType) { mType = pType; }
  public String getIconUrl() { return mIconUrl; }
  public void setIconUrl(String pIconUrl) { mIconUrl = pIconUrl; }
  public String getLocation() { return mLocation; }
  public void setLocation(String pLocation) { mLocation = pLocation; }
  public boolean isFolder() { return mFolder; }
  public void setFolder(boolean pFolder) { mFolder = pFolder; }
}
