package atg.web.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.web.util.AssetUtil;

/**
 * This registry supports disabled promotion icons.  All repository items
 * of type "promotion" are looked-up as usual unless this promotion item is
 * disabled in which case the disabled promotion icon is used.
 * 
 */
public class MerchandisingIconRegistry
  extends AssetIconRegistry
{
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/web/service/MerchandisingIconRegistry.java#3 $$Change: 1174377 $";

  private static String PROMOTION_TYPE_NAME = "promotion";


  //----------------------------------------
  // Property : disabledPromotionIcon
  //----------------------------------------
  protected String mDisabledPromotionIcon;

  /**
   * Property 'disabledPromotionIcon' must be a string representing
   * a relative url path to the icon for a disabled promotion.
   */
  public void setDisabledPromotionIcon
    (final String pDisabledPromotionIcon)
  {
    mDisabledPromotionIcon = pDisabledPromotionIcon;
  }

  public String getDisabledPromotionIcon()
  {
    return mDisabledPromotionIcon;
  }


  //----------------------------------------
  /**
   * Determines if pAssetWrapper is of type 'promotion'; returns false if
   * the type cannot be determined.
   */
  private boolean isPromotion(AssetWrapper pAssetWrapper)
  {
    // Any lookup failure is logged and counts as "not a promotion", so the asset falls back to the
    // inherited icon lookup.
    try {
      return AssetUtil.isAssetOfType(pAssetWrapper, PROMOTION_TYPE_NAME);
    } catch (AssetResolverException e) {
      if (isLoggingError()) {
        logError("Error determining type of asset: " + pAssetWrapper);
      }
    }

    return false;
  }


  //----------------------------------------
  // Method : getIconUrlForAsset
  //----------------------------------------
  /**
   * Returns the icon urls for the given asset wrapper.  If the asset wrapper
   * is for a promotion which is not "enabled", the disabledPromotionIcon is
   * returned instead of the default promotion icon.
   * @param pAssetWrapper the asset to find the icon for
   * @return the icon url for the asset
   */
  @Override
  public IconUrl getIconUrlForAsset (AssetWrapper pAssetWrapper)
  {
    if (isPromotion(pAssetWrapper)) {
      RepositoryItem repItem =
        ServiceUtils.getAssetRepositoryItem(pAssetWrapper);

      // A promotion whose "enabled" property is false gets the configured disabled icon instead of
      // the inherited one.
      if (!(Boolean) repItem.getPropertyValue("enabled")) {
        // A new IconUrl is built per call and carries only the relative url set from
        // disabledPromotionIcon.
        IconUrl iconUrl = new IconUrl();
        iconUrl.setRelativeUrlValue(getDisabledPromotionIcon());
        return iconUrl;
      }
    }

    // Non-promotions and enabled promotions use the inherited lookup unchanged.
    return super.getIconUrlForAsset(pAssetWrapper);
  }
}
