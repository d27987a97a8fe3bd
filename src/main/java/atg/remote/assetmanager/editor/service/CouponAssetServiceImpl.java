package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetDescriptorState;
import atg.repository.MutableRepositoryItem;

import java.util.Collection;

/**
 * Service invoked to determine other needs of an asset such as preparing the assets categories and properties and the
 * update related actions.
 */
@SuppressWarnings("unchecked")
public class CouponAssetServiceImpl extends RepositoryAssetServiceImpl {
    @SuppressWarnings("hiding")
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponAssetServiceImpl.java#3 $$Change: 1174377 $";

    /**
     * Name of the redeemable on promotion sites property.
     */
    private static final String REDEEMABLE_ON_PROMO_SITES = "redeemableOnPromotionSites";

    /**
     * Unwrapped repository path, used as the repository path of the asset descriptor state.
     */
    private String mUnwrappedRepositoryPath = null;

    /**
     * Sets the mUnwrappedRepositoryPath.
     * 
     * @param pUnwrappedRepositoryPath
     *            - a String
     */
    public void setUnwrappedRepositoryPath(String pUnwrappedRepositoryPath) {
        mUnwrappedRepositoryPath = pUnwrappedRepositoryPath;
    }

    /**
     * Gets the mUnwrappedRepositoryPath.
     * 
     * @return Returns the mUnwrappedRepositoryPath.
     */
    public String getUnwrappedRepositoryPath() {
        return mUnwrappedRepositoryPath;
    }

    /**
     * Called by client to add a property that has been updated. This service adds the derived display name.
     * 
     * @param pAssetURI
     *            - a String
     * @param pPropertyName
     *            - a String
     */
    @Override
    public void addPropertyChanged(String pAssetURI, String pPropertyName) {
        // derivedDisplayName depends on displayName and promotions, so a change to either one, in
        // any case, also flags it. The original property is always registered first.
        super.addPropertyChanged(pAssetURI, pPropertyName);

        if ("displayName".equalsIgnoreCase(pPropertyName)
                || "promotions".equalsIgnoreCase(pPropertyName)) {
            super.addPropertyChanged(pAssetURI, "derivedDisplayName");
        }
    }

    /**
     * Called to perform the add action to the repository. Sets the redeemableOnPromotionSites property to true when
     * not all sites have full access, before calling the super's method.
     * 
     * @param pEditorInfo
     *            - an AssetEditorInfo value from the session
     * @param pUpdates
     *            - a Collection of AssetViewEditUpdate objects that provide updates from the UI
     */
    @Override
    public void doAddAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
        // Get the asset and set redeemableOnPromotionSites property to true
        if (pEditorInfo.getAssetWrapper() != null) {
            // The flag is set before super.doAddAsset so that the added item carries it. It is
            // only ever set to true, and only for users without full access to every site. Without
            // an asset wrapper nothing is set.
            MutableRepositoryItem coupon = (MutableRepositoryItem) pEditorInfo
                    .getAssetWrapper().getAsset();
            if (!ServiceUtils.getAssetManagerSiteAccessInfo()
                    .areAllSitesFullAccess()) {
                coupon.setPropertyValue(REDEEMABLE_ON_PROMO_SITES, true);
            }
        }

        super.doAddAsset(pEditorInfo, pUpdates);
    }
    
    /**
     * Pulled out of get state so easier to override
     * @param pState The state parameter
     * @param pEditorInfo an AssetEditorInfo value from the session
     */
    @Override
    protected void setAssetDescriptorStateProperties(AssetDescriptorState pState, AssetEditorInfo pEditorInfo){
     super.setAssetDescriptorStateProperties(pState, pEditorInfo);
     // This replaces whatever repository path super set, and it is null unless a path has been
     // configured.
     pState.setRepositoryPath(mUnwrappedRepositoryPath);
  }
}
