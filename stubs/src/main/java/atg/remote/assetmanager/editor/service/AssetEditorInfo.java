// Stand-in for the host platform's class: one asset being edited.
package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.service.asset.AssetWrapper;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItem;
import atg.web.viewmapping.ViewMappingService;

import java.util.HashMap;
import java.util.Map;

/**
 * The edited asset (a transient item for a new one), its type and repository path, its item
 * mapping and asset service, and what its services keep between calls: the property services by
 * property name (services or their paths) and the working values of collection properties.
 */
public class AssetEditorInfo {

  private AssetWrapper mAssetWrapper;
  private String mAssetType;
  private String mAssetContainerPath;
  private MappedItem mItemMapping;
  private AssetService mAssetService;
  private final Map mAssetPropertyServices = new HashMap();
  private final Map mAssetPropertyServiceData = new HashMap();

  public AssetWrapper getAssetWrapper() { return mAssetWrapper; }
  public void setAssetWrapper(AssetWrapper pAssetWrapper) { mAssetWrapper = pAssetWrapper; }
  public String getAssetType() { return mAssetType; }
  public void setAssetType(String pAssetType) { mAssetType = pAssetType; }
  public String getAssetContainerPath() { return mAssetContainerPath; }
  public void setAssetContainerPath(String pAssetContainerPath) { mAssetContainerPath = pAssetContainerPath; }
  public MappedItem getItemMapping() { return mItemMapping; }
  public AssetService getAssetService() { return mAssetService; }
  public void setAssetService(AssetService pAssetService) { mAssetService = pAssetService; }
  /** Property name to its property service, or to the service's path. */
  public Map getAssetPropertyServices() { return mAssetPropertyServices; }
  /** Property name to its CollectionPropertyServiceInfo. */
  public Map getAssetPropertyServiceData() { return mAssetPropertyServiceData; }

  /** Takes the item mapping of that name, or of the asset's type when the name is null. */
  public void initializeItemMapping(String pMappingName) {
    ViewMappingService mappings = ViewMappingService.getViewMappingService();
    try {
      mItemMapping = pMappingName != null ? mappings.getMappedItem(pMappingName)
          : mappings.getMappedItem(mAssetContainerPath, mAssetType);
    }
    catch (ItemMappingException e) {
      if (mappings.isLoggingError())
        mappings.logError(e);
    }
  }

  /** Takes the asset service that the item mapping names, or the default one. */
  public void initializeAssetServicePath() {
    String path = mItemMapping != null ? mItemMapping.getAssetServicePath() : null;
    mAssetService = (AssetService) ServiceUtils.resolveName(path != null ? path
        : ViewMappingService.getViewMappingService().getDefaultAssetServicePath());
  }
}
