package atg.remote.assetmanager.editor.service;

import atg.commerce.claimable.CouponBatchTools;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.servlet.ServletUtil;

import java.util.ResourceBundle;

/**
 * <p>
 * Service for Coupon Batch Number field to be inserted in coupon creation 
 * </p>
 */
public class CouponBatchNumberPropertyService extends RepositoryAssetPropertyServiceImpl {
	  //---------------------------------------------------------------------------------------
	  // CLASS VERSION
	  //---------------------------------------------------------------------------------------
	  /** Version string of the class. */
	  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponBatchNumberPropertyService.java#3 $$Change: 1174377 $";

	  // Name of resource used for messaging.
	  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

	  // Resource bundle used for messaging.
	  private ResourceBundle mResourceBundle;

	  /** Holds couponBatch Tools. */
	  private CouponBatchTools mCouponBatchTools;

	  // Constructor updates mResourceBundle
	  public CouponBatchNumberPropertyService() {
		  super();
		  // The bundle is looked up once, in the locale current when this instance is built, and
		  // that locale is kept for the life of the instance.
		  mResourceBundle =
				  LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale());
	  }

	  // Set the Coupon Batch Tools
	  public void setCouponBatchTools(CouponBatchTools pCouponBatchTools){
		  mCouponBatchTools = pCouponBatchTools;
	  }

	  // Get the Coupon Batch Tools
	  public CouponBatchTools getCouponBatchTools(){
		  return mCouponBatchTools;
	  }

	  // Validate the coupon batch number and determines whether or not it exceeds the limit
	  @Override
	  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate)
	  {
		  // Base validation runs first; the size check below may add a second error.
		  super.validatePropertyUpdate(pEditorInfo, pUpdate);
		  // Get the maximum batch size limit
		  Double maxBatchSize = mCouponBatchTools.getMaxBatchSize();

		  // Verify the input number to generate does not exceed the max batch size
		  Double numberToGenerate = Double.parseDouble((String)pUpdate.getPropertyValue());
		  // Reaching the limit also fails: with a maximum of 1000, a request for 1000 is rejected
		  // and 999 is accepted. The message shows the maximum rounded down, so 1000.7 appears as
		  // 1000.
		  if (maxBatchSize <= numberToGenerate) {
			  // Display error message to user
			  String limitExceededErrorMessage = ResourceUtils.getUserMsgResource(
					  "merchandising.couponBatch.limitExceeded",
					  RESOURCE_NAME, mResourceBundle, new Double[]{Math.floor(maxBatchSize)});
			  pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
					  limitExceededErrorMessage);
		  }
	  }
}
