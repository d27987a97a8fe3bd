package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.web.viewmapping.MappedPropertyView;

/**
 * This property service hides the site property of a location when multisite is disabled.
 */
public class LocationSitePropertyService extends RepositoryAssetPropertyServiceImpl
{
  //----------------------------------------------------------------------------------------
  // CONSTANTS
  //----------------------------------------------------------------------------------------
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/LocationSitePropertyService.java#3 $$Change: 1174377 $";
  
  
  //----------------------------------------------------------------------------------------
  // createPropertyState
  //----------------------------------------------------------------------------------------
  /**
   * Used to suppress the display of sites in non-multisite scenario
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDesc, MappedPropertyView pPropertyView)
  {
    // With no site manager configured, the site field is always shown.
    if (super.getSiteManager() != null) {
      if (!super.getSiteManager().isMultisiteEnabled()) {
        // Returning null hides the site field when multisite is disabled.
        return null;
      }
    }
    
    return super.createPropertyState(pEditorInfo, pDesc, pPropertyView);
  }
}
