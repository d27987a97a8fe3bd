// Stand-in for the host platform's class: the view service of views that show properties.
package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryState;
import atg.remote.assetmanager.editor.model.PropertyDescriptorState;
import atg.remote.assetmanager.editor.model.PropertyEditorAssetViewUpdate;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedItemView;
import atg.web.viewmapping.MappedPropertyView;

import java.util.Map;

/**
 * Shows a view's properties in one category (after the id category in the first view), each
 * through its property service; hidden and invisible properties are left out. Updates go to the
 * services of their properties; those of read-only or invisible properties are refused.
 */
public class RepositoryAssetViewServiceImpl extends GenericService implements AssetViewService {

  @Override
  public AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo, MappedItemView pMappedItemView, int pViewIndex) {
    PropertyCategoryAssetViewState state = new PropertyCategoryAssetViewState();
    state.setId(pMappedItemView.getId());
    state.setDisplayName(pMappedItemView.getDisplayName());
    RepositoryItem item = pEditorInfo.getAssetWrapper() == null ? null : ServiceUtils.getAssetRepositoryItem(pEditorInfo.getAssetWrapper());
    if (pViewIndex == 0 && item != null)
      state.getPropertyCategoryStates().add(createIdPropertyCategoryState(pMappedItemView, pEditorInfo, item));
    PropertyCategoryState category = new PropertyCategoryState();
    category.setDisplayName(pMappedItemView.getDisplayName());
    try {
      RepositoryItemDescriptor type = ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(), pEditorInfo.getAssetType());
      for (Object entry : pMappedItemView.getPropertyMappings().entrySet()) {
        String name = (String) ((Map.Entry<?, ?>) entry).getKey();
        MappedPropertyView propertyView = (MappedPropertyView) ((Map.Entry<?, ?>) entry).getValue();
        DynamicPropertyDescriptor descriptor = type.getPropertyDescriptor(name);
        if (descriptor != null && pEditorInfo.getAssetWrapper() != null
            && SecurityUtils.isInvisibleProperty(pEditorInfo.getAssetWrapper(), name))
          continue;
        PropertyState property = EditorServices.propertyService(pEditorInfo, name, propertyView)
            .createPropertyState(pEditorInfo, descriptor, propertyView);
        if (property != null)
          category.getPropertyStates().add(property);
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        vlogError(e.getMessage());
    }
    state.getPropertyCategoryStates().add(category);
    return state;
  }

  /** The category holding the item's id. */
  public PropertyCategoryState createIdPropertyCategoryState(MappedItemView pMappedItemView, AssetEditorInfo pEditorInfo,
                                                             RepositoryItem pItem) {
    PropertyCategoryState category = new PropertyCategoryState();
    category.setDisplayName(AssetManagerResources.format("assetEditor.idCategory", ServletUtil.getCurrentRequest()));
    PropertyDescriptorState descriptor = new PropertyDescriptorState();
    descriptor.setPropertyName("$id");
    descriptor.setDisplayName(AssetManagerResources.format("assetEditor.idLabel", ServletUtil.getCurrentRequest()));
    descriptor.setTypeName(String.class.getName());
    descriptor.setReadOnly(!pItem.isTransient());
    PropertyState id = new PropertyState();
    id.setDescriptor(descriptor);
    id.setValue(pItem.getRepositoryId());
    category.getPropertyStates().add(id);
    return category;
  }

  private static Iterable<PropertyUpdate> updates(AssetViewUpdate pUpdate) {
    return ((PropertyEditorAssetViewUpdate) pUpdate).getPropertyUpdates();
  }

  private static AssetPropertyService service(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate, String pPropertyName) {
    MappedItemView view = EditorServices.view(pEditorInfo, pUpdate);
    MappedPropertyView propertyView = view == null ? null : (MappedPropertyView) view.getPropertyMappings().get(pPropertyName);
    return EditorServices.propertyService(pEditorInfo, pPropertyName, propertyView);
  }

  /** True when any of the view's property updates changes its property. */
  @Override
  public boolean isModifiedAssetView(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate) {
    for (PropertyUpdate update : updates(pUpdate)) {
      if (service(pEditorInfo, pUpdate, update.getPropertyName()).isModifiedPropertyUpdate(pEditorInfo, update))
        return true;
    }
    return false;
  }

  /** Refuses the updates of properties that are read-only or invisible for the asset; the others go to their services. */
  @Override
  public void validateAssetView(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate) {
    AssetWrapper asset = pEditorInfo.getAssetWrapper();
    for (PropertyUpdate update : updates(pUpdate)) {
      String name = update.getPropertyName();
      if (asset != null && (SecurityUtils.isReadonlyProperty(asset, name) || SecurityUtils.isInvisibleProperty(asset, name)))
        pEditorInfo.getAssetService().addError(name, AssetManagerResources.format("assetEditor.readOnlyProperty",
            displayName(asset, name), ServletUtil.getCurrentRequest()));
      else
        service(pEditorInfo, pUpdate, name).validatePropertyUpdate(pEditorInfo, update);
    }
  }

  /** The display name of a property of the asset, or its name. */
  private static String displayName(AssetWrapper pAsset, String pPropertyName) {
    try {
      DynamicPropertyDescriptor descriptor =
          ServiceUtils.getAssetRepositoryItem(pAsset).getItemDescriptor().getPropertyDescriptor(pPropertyName);
      return descriptor != null ? descriptor.getDisplayName() : pPropertyName;
    }
    catch (RepositoryException e) {
      return pPropertyName;
    }
  }

  /** Applies the updates that change their property; true when any did. */
  @Override
  public boolean applyAssetViewUpdate(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate) {
    boolean applied = false;
    for (PropertyUpdate update : updates(pUpdate)) {
      AssetPropertyService service = service(pEditorInfo, pUpdate, update.getPropertyName());
      if (service.isModifiedPropertyUpdate(pEditorInfo, update)) {
        service.applyPropertyUpdate(pEditorInfo, update);
        pEditorInfo.getAssetService().addPropertyChanged(pEditorInfo.getAssetWrapper().geturi(), update.getPropertyName());
        applied = true;
      }
    }
    return applied;
  }
}
