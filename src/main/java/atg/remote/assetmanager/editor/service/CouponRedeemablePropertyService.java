package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.MappedPropertyView;

/**
 * <p>
 * Service for the Coupon redeemable property to be inserted in coupon creation where fields
 * have to be presented and read to and from user
 * </p>
 */
public class CouponRedeemablePropertyService extends RepositoryAssetPropertyServiceImpl {

  // ---------------------------------------------------------------------------------------
  // CLASS VERSION
  // ---------------------------------------------------------------------------------------
  /** Version string of the class. */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponRedeemablePropertyService.java#3 $$Change: 1174377 $";

  // ---------------------------------------------------------------------------------------
  // Constants
  // ---------------------------------------------------------------------------------------
  // Name of the resource for messages
  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

  /**
   * For a new coupon or coupon batch, sets the value to true when not all sites have full access
   * @param pEditorInfo contains information for the coupon editor
   * @param pPropertyDescriptor has information about the property.
   * @param pPropertyView the mapped view of the property.
   * @return the propertyState for the descriptor passed in.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor, MappedPropertyView pPropertyView) {
    PropertyState propertyState = super.createPropertyState(pEditorInfo, pPropertyDescriptor,pPropertyView);
    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem coupon = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      // Only a new coupon gets the default, and only when some site lacks full access. The value
      // is only ever set to true; otherwise the base value stays.
      if (coupon.isTransient() && !ServiceUtils.getAssetManagerSiteAccessInfo().areAllSitesFullAccess()) {
        propertyState.setValue(true);
      }
    }
    return propertyState;
  }
}
