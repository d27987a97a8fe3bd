package atg.remote.commerce.assetmanager;

import atg.remote.assetmanager.common.service.AccessRetriever;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetWrapper;

import java.util.Set;

/**
 * Implementation of access rights for coupons.
 */
public class CouponAccessRetriever extends BasePromotionFamilyAccessRetriever implements AccessRetriever {
    
    /**
     * The version of this class.
     */
    public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/commerce/assetmanager/CouponAccessRetriever.java#3 $$Change: 1174377 $";
    
    
    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isDeletableAsset(atg.service.asset.AssetWrapper)
     */
    @Override
    public boolean isDeletableAsset(AssetWrapper pAssetWrapper) {
        // Delete and duplicate share one rule: the coupon must be both writable and visible for
        // the current user.
        return !isReadonlyAsset(pAssetWrapper) && !isInvisibleAsset(pAssetWrapper);
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isDuplicatableAsset(atg.service.asset.AssetWrapper)
     */
    @Override
    public boolean isDuplicatableAsset(AssetWrapper pAssetWrapper) {
        return !isReadonlyAsset(pAssetWrapper) && !isInvisibleAsset(pAssetWrapper);
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isInvisibleAsset(atg.service.asset.AssetWrapper)
     */
    @Override
    public boolean isInvisibleAsset(AssetWrapper pAssetWrapper) {
        return isInvisibleItem(ServiceUtils.getAssetRepositoryItem(pAssetWrapper));
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isInvisibleItem(atg.repository.RepositoryItem)
     */
    @Override
    public boolean isInvisibleItem(RepositoryItem pRepositoryItem) {
        // If the user is a global user then coupons are always visible.
        // Otherwise visibility is driven by the coupon's associated promotions.
        if (isAllSitesUser()) {
            // All-sites users return before the coupon's promotions are read.
            return false;
        }
        // A coupon that is not part of any promotion is visible.
        Set<RepositoryItem> promotions = getCouponPromotions(pRepositoryItem);
        if (promotions.size() == 0) {
            return false;
        }
        // If any of the associated promotions are visible then the coupon is also
        // visible.
        for (RepositoryItem promotion : promotions) {
            // One visible promotion is enough. For example, with promotions on sites A and B and a
            // user who sees only B, the coupon is visible.
            if (!SecurityUtils.isInvisibleItem(promotion)) {
                return false;
            }
        }

        // Reached only when every associated promotion is invisible to the user.
        return true; // If we get to here.
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isInvisibleProperty(atg.service.asset.AssetWrapper, java.lang.String)
     */
    @Override
    public boolean isInvisibleProperty(AssetWrapper pAssetWrapper, String pPropName) {
        // We never make individual coupon properties invisible so just return false here.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isInvisibleProperty(atg.repository.RepositoryItemDescriptor, java.lang.String)
     */
    @Override
    public boolean isInvisibleProperty(RepositoryItemDescriptor pItemDescriptor,
            String pPropName) {
        // We never make individual coupon properties invisible so just return false here.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isReadonlyAsset(atg.service.asset.AssetWrapper)
     */
    @Override
    public boolean isReadonlyAsset(AssetWrapper pAssetWrapper) {
        return isReadonlyItem(ServiceUtils.getAssetRepositoryItem(pAssetWrapper));
    }
    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isReadonlyItem(atg.repository.RepositoryItem)
     */
    @Override
    public boolean isReadonlyItem(RepositoryItem pRepositoryItem) {
        // If the user is a global user then coupons are always writable.
        // Otherwise write access is driven by the coupon's associated promotions.
        if (isAllSitesUser()) {
            return false;
        }

        // A coupon that is not part of any promotion is writable.
        Set<RepositoryItem> promotions = getCouponPromotions(pRepositoryItem);
        if (promotions.size() == 0) {
            return false;
        }
        
        // If any associated promotion is visible and writable then the coupon is writable.
        for (RepositoryItem promotion : promotions) {
            // The first pass lets one visible, writable promotion make the coupon writable, even
            // when other promotions are read-only.
            if (!SecurityUtils.isInvisibleItem(promotion) && !SecurityUtils.isReadonlyItem(promotion)) {
                return false;
            }
        }
        // If any promotion is read only then the coupon will also effectively be read only.
        for (RepositoryItem promotion : promotions) {
            // Reached only when no promotion is both visible and writable. For example, P1
            // invisible and writable plus P2 visible and read-only gives read-only through P2.
            if (SecurityUtils.isReadonlyItem(promotion)) {
                return true;
            }
        }

        // When every promotion is invisible and none is read-only, the coupon counts as writable.
        // Delete and duplicate are still refused through the visibility check.
        return false;  // If we get to here.
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isReadonlyProperty(atg.service.asset.AssetWrapper, java.lang.String)
     */
    @Override
    public boolean isReadonlyProperty(AssetWrapper pAssetWrapper,
            String pPropName) {
        // If the user is not a global user then the redeemable on promotion sites field
        // is not editable.
        if (REDEEMABLE_ON_PROPERTY_NAME.equalsIgnoreCase(pPropName)) {
            // The property name is matched ignoring case.
            if (!isAllSitesUser()) {
                return true;
            }
        }
        // Other properties are always writable for coupons.
        return false;

    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isReadonlyProperty(atg.repository.RepositoryItemDescriptor, java.lang.String)
     */
    @Override
    public boolean isReadonlyProperty(RepositoryItemDescriptor pDesc,
            String pPropName) {
        // The wrapper is never used by the other overload, so the answer depends only on the
        // property name and the user.
        return isReadonlyProperty((AssetWrapper)null, pPropName);
    }

}
