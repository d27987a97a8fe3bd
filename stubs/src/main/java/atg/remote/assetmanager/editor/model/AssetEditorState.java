// Stand-in for the host platform's class: an opened asset as the editor shows it.
package atg.remote.assetmanager.editor.model;

import atg.remote.assetmanager.common.service.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/** The key to save under, the asset's state, its views and the messages made while opening it. */
public class AssetEditorState {

  private String mEditorKey;
  private AssetState mAsset;
  private List<AssetViewState> mViews = new ArrayList<>();
  private List<MessageInfo> mErrors = new ArrayList<>();
  private List<MessageInfo> mWarnings = new ArrayList<>();

  public String getEditorKey() { return mEditorKey; }
  public void setEditorKey(String pEditorKey) { mEditorKey = pEditorKey; }
  public AssetState getAsset() { return mAsset; }
  public void setAsset(AssetState pAsset) { mAsset = pAsset; }
  public List<AssetViewState> getViews() { return mViews; }
  public List<MessageInfo> getErrors() { return mErrors; }
  public void setErrors(List<MessageInfo> pErrors) { mErrors = pErrors; }
  public List<MessageInfo> getWarnings() { return mWarnings; }
  public void setWarnings(List<MessageInfo> pWarnings) { mWarnings = pWarnings; }
}
