package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.editor.model.AssetState;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetWrapper;

/**
 * Asset service for store repository items.
 */
public class StoreAssetService
  extends RepositoryAssetServiceImpl
{
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/StoreAssetService.java#3 $$Change: 1174377 $";

  /**
   * The external location id property name
   */
  public static final String EXTERNAL_LOCATION_ID = "externalLocationId";

  /**
   * Generate the asset state for the asset, appending the external location
   * id to its display name when present.
   * 
   * @param pEditorInfo
   *          the editor information
   * @return the asset state
   */
  @Override
  public AssetState createAssetState (AssetEditorInfo pEditorInfo) {
    // The superclass builds the state first. Only its display name is replaced below.
    AssetState assetState = super.createAssetState(pEditorInfo);

    // Get the display name
    AssetWrapper assetWrapper = pEditorInfo.getAssetWrapper();
    // The asset is assumed to be a RepositoryItem.
    RepositoryItem item = (RepositoryItem) assetWrapper.getAsset();
    StringBuffer displayName = new StringBuffer();
    displayName.append(assetWrapper.getDisplayName());

    // Append the merchant store
    Object merchStoreID = item.getPropertyValue(EXTERNAL_LOCATION_ID);
    // With no external location id the plain display name is used. Otherwise it is appended after
    // a space, e.g. "Main Store" with id 1234 gives "Main Store 1234".
    if (merchStoreID != null) {
      displayName.append(" ");
      displayName.append(merchStoreID.toString());
    }

    assetState.setDisplayName(displayName.toString());
    return assetState;
  }

}
