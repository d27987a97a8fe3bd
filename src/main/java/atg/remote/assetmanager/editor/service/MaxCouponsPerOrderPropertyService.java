package atg.remote.assetmanager.editor.service;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.common.service.MessageInfo;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.servlet.ServletUtil;

import java.util.List;
import java.util.ResourceBundle;

/**
 * This is prop service class for custom processing of Max Coupon Per Order
 * property during update and validation.
 * @beaninfo
 *     description: Property Service to customize the update and validation of
 *     MaxCouponsPerOrder property in a couponContinerAdapter.
 */
  public class MaxCouponsPerOrderPropertyService
    extends RepositoryAssetPropertyServiceImpl
  {
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/MaxCouponsPerOrderPropertyService.java#3 $$Change: 1174377 $";

  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

  private ResourceBundle mResourceBundle = LayeredResourceBundle
      .getBundle(RESOURCE_NAME, ServletUtil.getUserLocale());

  /**
   * Validates the given PropertyUpdate for custom validation
   * @param pEditorInfo the editor information of the assetManager
   * @param pUpdate the property update. By contract, this property update is
   *          applied to the asset in the editor information.
   */
  @Override
  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo,
                                     PropertyUpdate pUpdate) {

   // Base validation runs first so that any errors it records are seen by the check below.
   super.validatePropertyUpdate(pEditorInfo, pUpdate);
   // If any server-side validation has failed for this coupon, there is no
   // need to proceed further.
   List<MessageInfo> errorInfos = pEditorInfo.getAssetService()
      .getErrors();
   // Any error already recorded on the asset service stops the range check, so a failing input
   // gets only one message. This includes errors from other properties.
   if (errorInfos != null && errorInfos.size() > 0) {
     return;
   }

   // The value is expected as text. Null or empty input skips the check, so a blank field is
   // allowed.
   String userInput = (String) (pUpdate.getPropertyValue());
   if (userInput != null && userInput.length()>0) {
     // The input must be an integer string. Otherwise Integer.parseInt throws
     // NumberFormatException.
     Integer numberFromUserInput = Integer.parseInt(userInput);
     // -1 is the lowest accepted value
     if(numberFromUserInput < -1) {
       // For example, -1 and 5 pass, but -2 adds the error under this property's name.
       String invalidMaxNumCouponPerOrderLimit = ResourceUtils.getUserMsgResource(
           "merchandising.coupon.invalidMaxCouponsPerOrder",
           RESOURCE_NAME, 
           mResourceBundle);
       pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                                              invalidMaxNumCouponPerOrderLimit);
     }
   }
 }
}
