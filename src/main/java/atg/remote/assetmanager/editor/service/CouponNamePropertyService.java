package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.MappedPropertyView;

/**
 * <p>
 * Service for Coupon Name to be inserted in coupon creation where fields have to be presented
 * and read to and from user
 * </p>
 */
public class CouponNamePropertyService extends RepositoryAssetPropertyServiceImpl {

  // ---------------------------------------------------------------------------------------
  // CLASS VERSION
  // ---------------------------------------------------------------------------------------
  /** Version string of the class. */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponNamePropertyService.java#3 $$Change: 1174377 $";

  // ---------------------------------------------------------------------------------------
  // Constants
  // ---------------------------------------------------------------------------------------
  // Name of the resource for messages
  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

  /**
   * This method takes the name from the derived display name of the coupon or coupon batch
   * @param pEditorInfo contains information for the coupon editor
   * @param pPropertyDescriptor has information about the property.
   * @param pPropertyView the mapped view of the property.
   * @return the propertyState for the descriptor passed in.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor, MappedPropertyView pPropertyView) {
    PropertyState propertyState = super.createPropertyState(pEditorInfo, pPropertyDescriptor,pPropertyView);
    // With no asset wrapper, the value built by the base class is kept unchanged.
    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem coupon = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();

      // The field shows the derived display name instead of its own stored value. If the derived
      // name is null, the field shows null.
      String derivedDisplayName = (String)coupon.getPropertyValue("derivedDisplayName");
      propertyState.setValue(derivedDisplayName);
    }
    return propertyState;
  }
}
