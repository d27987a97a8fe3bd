/*
 * Builds the asset-editor view state for a coupon batch and preprocesses edits to it. When an
 * asset is present, the parent's property-category state is wrapped in a coupon-batch state that
 * also carries a lock flag, the asset URI, a transient flag, and the redemption rate and claimed
 * count formatted for the user's locale. The redeemableOnPromotionSites property is hidden
 * whenever multisite is off. On update of a new, unsaved item, a maxUses entry of 1 is appended to
 * the incoming property updates if none was sent, and then the parent applies them.
 */
package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.remote.assetmanager.editor.model.CouponBatchAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyEditorAssetViewUpdate;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedItemView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;

public class CouponBatchAssetViewService
         extends RepositoryAssetViewServiceImpl
{
  //----------------------------------------------------------------------
  // CONSTANTS
  //----------------------------------------------------------------------
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponBatchAssetViewService.java#4 $$Change: 1179550 $";

  private static final String USES_PROPERTY_NAME = "maxUses";
  private static final int DEFAULT_USES_PROPERTY_VALUE = 1;

  //----------------------------------------------------------------------
  // MEMBERS
  //----------------------------------------------------------------------

  @Override
  public AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo, MappedItemView pMappedItemView, int pViewIndex)
  {
    // The cast expects the parent to return a PropertyCategoryAssetViewState; any other type
    // throws ClassCastException here.
    PropertyCategoryAssetViewState viewState = (PropertyCategoryAssetViewState) super.createAssetViewState(pEditorInfo, pMappedItemView, pViewIndex);
    CouponBatchAssetViewState couponBatchViewState = new CouponBatchAssetViewState(viewState);

    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem couponBatchAsset = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      // Initial properties are locked only once the batch has been saved, that is, when the item
      // is no longer transient.
      couponBatchViewState.setLockInitialProperties(!couponBatchAsset.isTransient());
      couponBatchViewState.setAssetURI(pEditorInfo.getAssetWrapper().geturi());
      couponBatchViewState.setTransient(couponBatchAsset.isTransient());

      Float redemptionRate = (Float)couponBatchAsset.getPropertyValue("redemptionRate");
      
      // The percent format multiplies by 100. With a minimum of 3 fraction digits and HALF_UP
      // rounding, a rate of 0.123456 shows as "12.346%" in an English locale.
      NumberFormat pf = NumberFormat.getPercentInstance(ServletUtil.getUserLocale());
      pf.setMinimumFractionDigits(3);
      pf.setRoundingMode(RoundingMode.HALF_UP);
      String formattedRedemptionRate = pf.format(redemptionRate);
      
      couponBatchViewState.setRedemptionRate(formattedRedemptionRate);

      Integer numberClaimed = (Integer)couponBatchAsset.getPropertyValue("numberClaimed");
      
      // The number format applies the locale's grouping and shows no forced decimals, so 1234
      // claimed shows as "1,234" in an English locale.
      NumberFormat nf = NumberFormat.getNumberInstance(ServletUtil.getUserLocale());
      nf.setMinimumFractionDigits(0);
      String formattedNumberClaimed = nf.format(numberClaimed);
      
      couponBatchViewState.setRedemptionNumber(formattedNumberClaimed);
    }
    
    // If multisite is not enabled, remove the redeemableOnPromotionSites property
    if (!ServiceUtils.isMultisiteEnabled()) {
      // This runs after the asset block, so the property is hidden for new assets as well as
      // existing ones.
      ServiceUtils.removePropertyFromView("redeemableOnPromotionSites", couponBatchViewState);
    }
    
    return couponBatchViewState;
  }
  
  @Override
  public boolean applyAssetViewUpdate(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate)
  {
    RepositoryItem item = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
    // Set when any incoming update already targets maxUses, which stops the default from
    // overriding the user's value.
    Boolean usesUpdated = false;
    if (item.isTransient()) {
      // default a new coupon batch's uses to 1
      PropertyEditorAssetViewUpdate propertyEditorTabUpdate = (PropertyEditorAssetViewUpdate) pUpdate;
      Collection<PropertyUpdate> updates = propertyEditorTabUpdate.getPropertyUpdates();
      if (updates != null) {
        Iterator<PropertyUpdate> propIter = updates.iterator();
        while (propIter.hasNext()) {
          PropertyUpdate propUpdate = propIter.next();
          String propName = propUpdate.getPropertyName();

          // The match ignores case, so an update named "MAXUSES" also counts as a uses update.
          if (USES_PROPERTY_NAME.equalsIgnoreCase(propName)) {
            usesUpdated = true;
          }
        }
      }
      // No uses update was sent, so add one with the default value
      if (!usesUpdated && updates != null) {
        // The default is added only for transient items whose update carries a non-null
        // collection. It goes into the collection returned by the update before the parent applies
        // it.
        PropertyUpdate fakeUsesUpdate = new PropertyUpdate();
        fakeUsesUpdate.setPropertyName(USES_PROPERTY_NAME);
        fakeUsesUpdate.setPropertyValue(DEFAULT_USES_PROPERTY_VALUE);
        updates.add(fakeUsesUpdate);
      }
    }
    // The parent's result is not used; this method returns true whenever the parent call returns
    // normally.
    super.applyAssetViewUpdate(pEditorInfo, pUpdate);

    return true;
  }

}
