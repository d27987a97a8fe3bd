// Stand-in for the host platform's class: the asset service of repository items.
package atg.remote.assetmanager.editor.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.MessageInfo;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetDescriptorState;
import atg.remote.assetmanager.editor.model.AssetState;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetWrapper;
import atg.web.service.IconRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes an item's state, checks the client's view updates through their view services, applies
 * them and adds or updates the item. Messages and changed properties are gathered for the current
 * call; the editor clears them when a call starts.
 */
public class RepositoryAssetServiceImpl extends GenericService implements AssetService {

  private IconRegistry mIconRegistry;
  private final List<MessageInfo> mErrors = new ArrayList<>();
  private final List<MessageInfo> mWarnings = new ArrayList<>();
  private final List<MessageInfo> mInformationMessages = new ArrayList<>();
  private final List<String> mChangedProperties = new ArrayList<>();

  public IconRegistry getIconRegistry() { return mIconRegistry; }
  public void setIconRegistry(IconRegistry pIconRegistry) { mIconRegistry = pIconRegistry; }

  @Override
  public AssetState createAssetState(AssetEditorInfo pEditorInfo) {
    AssetState state = new AssetState();
    AssetWrapper asset = pEditorInfo.getAssetWrapper();
    RepositoryItem item = ServiceUtils.getAssetRepositoryItem(asset);
    state.setAssetURI(asset.geturi());
    state.setDisplayName(asset.getDisplayName());
    state.setTypeDisplayName(asset.getTypeDisplayName());
    state.setTransient(item.isTransient());
    state.setReadOnly(!item.isTransient() && SecurityUtils.isReadonlyAsset(asset));
    state.setLocked(isLockedAsset(pEditorInfo));
    if (mIconRegistry != null) {
      try {
        state.setSmallImageURL(mIconRegistry.getIconUrl(item.getItemDescriptor(), false).getRelativeUrl());
        state.setLargeImageURL(mIconRegistry.getIconUrl(item.getItemDescriptor(), true).getRelativeUrl());
      }
      catch (RepositoryException e) {
        if (isLoggingError())
          vlogError(e.getMessage());
      }
    }
    AssetDescriptorState descriptor = new AssetDescriptorState();
    setAssetDescriptorStateProperties(descriptor, pEditorInfo);
    state.setDescriptor(descriptor);
    return state;
  }

  protected void setAssetDescriptorStateProperties(AssetDescriptorState pState, AssetEditorInfo pEditorInfo) {
    pState.setRepositoryPath(pEditorInfo.getAssetContainerPath());
    pState.setItemType(pEditorInfo.getAssetType());
    pState.setTypeDisplayName(pEditorInfo.getAssetWrapper().getTypeDisplayName());
  }

  /** True when the user may not change the stored asset. */
  @Override
  public boolean isLockedAsset(AssetEditorInfo pEditorInfo) {
    AssetWrapper asset = pEditorInfo.getAssetWrapper();
    return asset != null && !ServiceUtils.getAssetRepositoryItem(asset).isTransient() && SecurityUtils.isReadonlyAsset(asset);
  }

  private void validate(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    for (Object update : pUpdates)
      EditorServices.viewService(EditorServices.view(pEditorInfo, (AssetViewUpdate) update))
          .validateAssetView(pEditorInfo, (AssetViewUpdate) update);
  }

  private void apply(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    for (Object update : pUpdates)
      EditorServices.viewService(EditorServices.view(pEditorInfo, (AssetViewUpdate) update))
          .applyAssetViewUpdate(pEditorInfo, (AssetViewUpdate) update);
  }

  @Override
  public void preValidateNewAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    validate(pEditorInfo, pUpdates);
  }

  @Override
  public void preValidateUpdateAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    if (isLockedAsset(pEditorInfo))
      addError(atg.remote.assetmanager.AssetManagerResources.format("assetEditor.lockedAsset",
          atg.servlet.ServletUtil.getCurrentRequest()));
    validate(pEditorInfo, pUpdates);
  }

  /** Applies the updates to the new item, then adds it to its repository. */
  @Override
  public void doAddAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    apply(pEditorInfo, pUpdates);
    if (hasErrors())
      return;
    MutableRepositoryItem item = (MutableRepositoryItem) ServiceUtils.getAssetRepositoryItem(pEditorInfo.getAssetWrapper());
    try {
      ((MutableRepository) item.getRepository()).addItem(item);
      addChangeDetails(pEditorInfo.getAssetWrapper().geturi(), true, false, false);
    }
    catch (RepositoryException e) {
      addError(e.getMessage());
    }
  }

  /** Applies the updates to the item, then updates it in its repository. */
  @Override
  public void doUpdateAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    apply(pEditorInfo, pUpdates);
    if (hasErrors())
      return;
    RepositoryItem item = ServiceUtils.getAssetRepositoryItem(pEditorInfo.getAssetWrapper());
    try {
      MutableRepository repository = (MutableRepository) item.getRepository();
      repository.updateItem(repository.getItemForUpdate(item.getRepositoryId(), item.getItemDescriptor().getItemDescriptorName()));
    }
    catch (RepositoryException e) {
      addError(e.getMessage());
    }
  }

  @Override
  public void clearMessages() {
    mErrors.clear();
    mWarnings.clear();
    mInformationMessages.clear();
    mChangedProperties.clear();
  }

  @Override
  public void addError(String pMessage) { mErrors.add(new MessageInfo(null, null, pMessage)); }

  @Override
  public void addError(String pPropertyName, String pMessage) { mErrors.add(new MessageInfo(pPropertyName, null, pMessage)); }

  @Override
  public void addError(String pPropertyName, String pPropertyDisplayName, String pMessage) {
    mErrors.add(new MessageInfo(pPropertyName, pPropertyDisplayName, pMessage));
  }

  @Override
  public void addWarning(String pMessage) { mWarnings.add(new MessageInfo(null, null, pMessage)); }

  @Override
  public void addInformationMessage(String pPropertyName, String pMessage) {
    mInformationMessages.add(new MessageInfo(pPropertyName, null, pMessage));
  }

  @Override
  public void addPropertyChanged(String pAssetURI, String pPropertyName) {
    String change = pAssetURI + "#" + pPropertyName;
    if (!mChangedProperties.contains(change))
      mChangedProperties.add(change);
  }

  @Override
  public void addChangeDetails(String pAssetURI, boolean pPropertiesChanged, boolean pChildrenChanged, boolean pParentsChanged) {
    if (pPropertiesChanged)
      addPropertyChanged(pAssetURI, "*");
  }

  @Override
  public List<MessageInfo> getErrors() { return mErrors; }

  @Override
  public List<MessageInfo> getWarnings() { return mWarnings; }

  @Override
  public List<MessageInfo> getInformationMessages() { return mInformationMessages; }

  @Override
  public List<String> getChangedProperties() { return mChangedProperties; }

  @Override
  public boolean hasErrors() { return !mErrors.isEmpty(); }
}
