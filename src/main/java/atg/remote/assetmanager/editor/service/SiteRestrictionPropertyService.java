package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.MappedPropertyView;

/**
 * A service for handling site restrictions in the asset editor. Makes the property editable when
 * the current user has full access to all sites.
 */
public class SiteRestrictionPropertyService extends RepositoryAssetPropertyServiceImpl
{
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/SiteRestrictionPropertyService.java#3 $$Change: 1174377 $";
  
  protected static final String SITE_ITEM_TYPE = "siteConfiguration";
  protected static final String SITE_GROUP_ITEM_TYPE = "siteGroup";
  
  private Repository mSiteRepository;

  //-------------------------------------
  public void setSiteRepository (Repository pSiteRepository) {
    mSiteRepository = pSiteRepository;
  }
  
  //-------------------------------------
  public Repository getSiteRepository () {
    return mSiteRepository;
  }

  @Override
  public PropertyState createPropertyState(AssetEditorInfo pAssetEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor,
    MappedPropertyView pPropertyView) {

    // Create property state
    PropertyState propertyState = super.createPropertyState(pAssetEditorInfo, pPropertyDescriptor, pPropertyView);
    // for manager with full access leave site restriction option editable
    if (ServiceUtils.getAssetManagerSiteAccessInfo().areAllSitesFullAccess()){
      // Without full access to all sites, the read-only setting from the superclass is left as it
      // is.
      propertyState.getDescriptor().setReadOnly(false);
    }
    
    // Get the asset
    RepositoryItem item = null;
    if ( pAssetEditorInfo.getAssetWrapper() != null ) {
      item = (RepositoryItem) pAssetEditorInfo.getAssetWrapper().getAsset();

      // If the repository item is transient in nature and the user does not have access to all sites,
      // then turn the site restriction on
      if (!ServiceUtils.getAssetManagerSiteAccessInfo().areAllSitesFullAccess() && item.isTransient()) {
        // A new, unsaved item created by a user without access to all sites starts with the
        // restriction switched on.
        propertyState.setValue(true);
      }
    }
 
    return propertyState;
  }

  /**
   * Updates to this property are deliberately ignored by this service.
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pAssetEditorInfo, PropertyUpdate pPropertyUpdate)
  {
    // Do nothing
  }  
}
