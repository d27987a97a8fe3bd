// Stand-in for the host platform's class: what saving an asset gave.
package atg.remote.assetmanager.editor.model;

import atg.remote.assetmanager.common.service.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/** Whether it was saved, the asset's URI, the messages and the properties to refresh. */
public class AssetSaveState {

  private boolean mSaved;
  private String mAssetURI;
  private List<MessageInfo> mErrors = new ArrayList<>();
  private List<MessageInfo> mWarnings = new ArrayList<>();
  private List<MessageInfo> mInformationMessages = new ArrayList<>();
  private List<String> mChangedProperties = new ArrayList<>();

  public boolean isSaved() { return mSaved; }
  public void setSaved(boolean pSaved) { mSaved = pSaved; }
  public String getAssetURI() { return mAssetURI; }
  public void setAssetURI(String pAssetURI) { mAssetURI = pAssetURI; }
  public List<MessageInfo> getErrors() { return mErrors; }
  public void setErrors(List<MessageInfo> pErrors) { mErrors = pErrors; }
  public List<MessageInfo> getWarnings() { return mWarnings; }
  public void setWarnings(List<MessageInfo> pWarnings) { mWarnings = pWarnings; }
  public List<MessageInfo> getInformationMessages() { return mInformationMessages; }
  public void setInformationMessages(List<MessageInfo> pMessages) { mInformationMessages = pMessages; }
  public List<String> getChangedProperties() { return mChangedProperties; }
  public void setChangedProperties(List<String> pChangedProperties) { mChangedProperties = pChangedProperties; }
}
