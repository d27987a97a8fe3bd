// Stand-in for the host platform's interface: the service of an asset type in the editor.
package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.common.service.MessageInfo;
import atg.remote.assetmanager.editor.model.AssetState;

import java.util.Collection;
import java.util.List;

/**
 * Makes an asset's state, validates and stores the client's updates, and gathers the messages
 * and changed properties of the current call.
 */
public interface AssetService {
  AssetState createAssetState(AssetEditorInfo pEditorInfo);
  boolean isLockedAsset(AssetEditorInfo pEditorInfo);
  void preValidateNewAsset(AssetEditorInfo pEditorInfo, Collection pUpdates);
  void preValidateUpdateAsset(AssetEditorInfo pEditorInfo, Collection pUpdates);
  void doAddAsset(AssetEditorInfo pEditorInfo, Collection pUpdates);
  void doUpdateAsset(AssetEditorInfo pEditorInfo, Collection pUpdates);

  void clearMessages();
  void addError(String pMessage);
  void addError(String pPropertyName, String pMessage);
  void addError(String pPropertyName, String pPropertyDisplayName, String pMessage);
  void addWarning(String pMessage);
  void addInformationMessage(String pPropertyName, String pMessage);
  void addPropertyChanged(String pAssetURI, String pPropertyName);
  void addChangeDetails(String pAssetURI, boolean pPropertiesChanged, boolean pChildrenChanged, boolean pParentsChanged);
  List<MessageInfo> getErrors();
  List<MessageInfo> getWarnings();
  List<MessageInfo> getInformationMessages();
  /** The properties to refresh, each <code>&lt;asset URI&gt;#&lt;property&gt;</code>. */
  List<String> getChangedProperties();
  boolean hasErrors();
}
