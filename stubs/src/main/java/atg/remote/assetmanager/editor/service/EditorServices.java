// Stand-in for the host platform's editor framework: finds the services of views and properties.
package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItemView;
import atg.web.viewmapping.MappedPropertyView;
import atg.web.viewmapping.ViewMappingService;

/** The services of views and properties: the mapped ones, or the defaults. */
final class EditorServices {

  private EditorServices() {
  }

  /** A service given as itself or as its component path; null for none. */
  static Object resolve(Object pServiceOrPath) {
    return pServiceOrPath instanceof String ? ServiceUtils.resolveName((String) pServiceOrPath) : pServiceOrPath;
  }

  static AssetViewService viewService(MappedItemView pView) {
    Object service = pView == null ? null : resolve(pView.getViewServicePath());
    return (AssetViewService) (service != null ? service
        : resolve(ViewMappingService.getViewMappingService().getDefaultViewServicePath()));
  }

  /** The mapped view of an update (by its id), or null. */
  static MappedItemView view(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate) {
    try {
      for (Object view : pEditorInfo.getItemMapping().getViewMappings()) {
        if (((MappedItemView) view).getId().equals(pUpdate.getId()))
          return (MappedItemView) view;
      }
    }
    catch (ItemMappingException e) {
      if (ViewMappingService.getViewMappingService().isLoggingError())
        ViewMappingService.getViewMappingService().logError(e);
    }
    return null;
  }

  /**
   * The property service of a property: the one the editor already uses for it, else the mapped
   * one, else the default. The editor remembers it.
   */
  @SuppressWarnings("unchecked")
  static AssetPropertyService propertyService(AssetEditorInfo pEditorInfo, String pPropertyName, MappedPropertyView pView) {
    Object service = resolve(pEditorInfo.getAssetPropertyServices().get(pPropertyName));
    if (service == null && pView != null)
      service = resolve(pView.getPropertyServicePath());
    if (service == null)
      service = resolve(ViewMappingService.getViewMappingService().getDefaultPropertyServicePath());
    pEditorInfo.getAssetPropertyServices().put(pPropertyName, service);
    return (AssetPropertyService) service;
  }
}
