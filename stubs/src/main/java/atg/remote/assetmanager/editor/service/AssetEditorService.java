// Stand-in for the host platform's asset editor service that the client calls.
package atg.remote.assetmanager.editor.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetEditorState;
import atg.remote.assetmanager.editor.model.AssetSaveState;
import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.remote.assetmanager.editor.model.CollectionEditorReturnState;
import atg.remote.assetmanager.editor.model.PropertyEditorAssetViewUpdate;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItemView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens an asset (its state and the views of its item mapping), makes a new one of a type, and
 * saves the client's view updates: the modified views are validated, then applied and the asset
 * added or updated. The opened assets are kept by editor key (the asset URI) for the user's
 * session.
 */
public class AssetEditorService extends GenericService {

  private final Map<String, AssetEditorInfo> mEditors = new HashMap<>();
  private final ObjectMapper mMapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private AssetEditorState open(String pEditorKey, String pContainerPath, String pType, AssetWrapper pAsset,
                                String pMappingName) throws ItemMappingException {
    AssetEditorInfo info = new AssetEditorInfo();
    info.setAssetContainerPath(pContainerPath);
    info.setAssetType(pType);
    info.setAssetWrapper(pAsset);
    info.initializeItemMapping(pMappingName);
    if (info.getItemMapping() == null)
      throw new ItemMappingException("No item mapping for " + pContainerPath + ":" + pType);
    info.initializeAssetServicePath();
    info.getAssetService().clearMessages();
    mEditors.put(pEditorKey, info);
    AssetEditorState state = new AssetEditorState();
    state.setEditorKey(pEditorKey);
    state.setAsset(info.getAssetService().createAssetState(info));
    List<?> views = info.getItemMapping().getViewMappings();
    for (int i = 0; i < views.size(); i++) {
      MappedItemView view = (MappedItemView) views.get(i);
      AssetViewState viewState = EditorServices.viewService(view).createAssetViewState(info, view, i);
      if (viewState == null)
        continue;
      if (viewState.getId() == null)
        viewState.setId(view.getId());
      state.getViews().add(viewState);
    }
    state.setErrors(new ArrayList<>(info.getAssetService().getErrors()));
    state.setWarnings(new ArrayList<>(info.getAssetService().getWarnings()));
    return state;
  }

  /** Opens the asset of a URI. */
  public AssetEditorState openAsset(String pAssetURI) throws AssetResolverException, ItemMappingException {
    return openAsset(pAssetURI, null);
  }

  /** Opens the asset of a URI as the item mapping of a name (such as a preview) shows it; the mapping of its type when null. */
  public AssetEditorState openAsset(String pAssetURI, String pItemMappingName) throws AssetResolverException, ItemMappingException {
    AssetWrapper asset = ServiceUtils.getAsset(pAssetURI);
    return open(pAssetURI, asset.getContainerPath(), asset.getType(), asset, pItemMappingName);
  }

  /** Opens a new, not yet stored asset of a type of a repository. */
  public AssetEditorState createAsset(String pRepositoryPath, String pItemType) throws RepositoryException, ItemMappingException {
    MutableRepository repository = (MutableRepository) ServiceUtils.getRepositoryFromNameOrPath(pRepositoryPath);
    AssetWrapper asset = new AssetWrapper(repository.createItem(pItemType));
    return open("new:" + asset.geturi(), pRepositoryPath, pItemType, asset, null);
  }

  private AssetEditorInfo editor(String pEditorKey) {
    AssetEditorInfo info = mEditors.get(pEditorKey);
    if (info == null)
      throw new IllegalArgumentException("No asset opened as " + pEditorKey);
    return info;
  }

  /**
   * Saves view updates to an opened asset. An update naming its <code>$class</code> is of that
   * class (e.g. a price list view's); any other is a property editor view's.
   */
  public AssetSaveState saveAsset(String pEditorKey, List<Object> pUpdates) {
    AssetEditorInfo info = editor(pEditorKey);
    AssetService service = info.getAssetService();
    service.clearMessages();
    List<AssetViewUpdate> updates = new ArrayList<>();
    for (Object update : pUpdates) {
      AssetViewUpdate viewUpdate = update instanceof AssetViewUpdate ? (AssetViewUpdate) update
          : mMapper.convertValue(update, PropertyEditorAssetViewUpdate.class);
      if (EditorServices.viewService(EditorServices.view(info, viewUpdate)).isModifiedAssetView(info, viewUpdate))
        updates.add(viewUpdate);
    }
    boolean isNew = ServiceUtils.getAssetRepositoryItem(info.getAssetWrapper()).isTransient();
    if (isNew)
      service.preValidateNewAsset(info, updates);
    else
      service.preValidateUpdateAsset(info, updates);
    if (!service.hasErrors()) {
      if (isNew)
        service.doAddAsset(info, updates);
      else
        service.doUpdateAsset(info, updates);
    }
    AssetSaveState state = new AssetSaveState();
    state.setSaved(!service.hasErrors());
    state.setAssetURI(info.getAssetWrapper().geturi());
    state.setErrors(new ArrayList<>(service.getErrors()));
    state.setWarnings(new ArrayList<>(service.getWarnings()));
    state.setInformationMessages(new ArrayList<>(service.getInformationMessages()));
    state.setChangedProperties(new ArrayList<>(service.getChangedProperties()));
    if (state.isSaved() && isNew)
      mEditors.put(state.getAssetURI(), mEditors.remove(pEditorKey));
    return state;
  }

  /** Adds items (by URI) to a collection property of an opened asset; saved with the next update of the property. */
  public CollectionEditorReturnState addCollectionPropertyValue(String pEditorKey, String pPropertyName, int pIndex,
                                                                List<String> pAssetURIs) {
    AssetEditorInfo info = editor(pEditorKey);
    info.getAssetService().clearMessages();
    return withMessages(info, ((RepositoryAssetPropertyServiceImpl) EditorServices.propertyService(info, pPropertyName, null))
        .addCollectionPropertyValue(info, pPropertyName, pIndex, null, pAssetURIs.toArray(new String[0]), false, 0, -1));
  }

  private static CollectionEditorReturnState withMessages(AssetEditorInfo pInfo, CollectionEditorReturnState pState) {
    pState.getMessages().addAll(pInfo.getAssetService().getErrors());
    pState.getMessages().addAll(pInfo.getAssetService().getInformationMessages());
    return pState;
  }

  /** Removes the value at an index of a collection property of an opened asset; saved with the next update of the property. */
  public CollectionEditorReturnState removeCollectionPropertyValue(String pEditorKey, String pPropertyName, int pIndex) {
    AssetEditorInfo info = editor(pEditorKey);
    info.getAssetService().clearMessages();
    return withMessages(info, ((RepositoryAssetPropertyServiceImpl) EditorServices.propertyService(info, pPropertyName, null))
        .removeCollectionPropertyValue(info, pPropertyName, pIndex, 0, -1));
  }
}
