package atg.remote.commerce.assetmanager;

import atg.remote.assetmanager.common.service.AccessRetriever;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetWrapper;

import java.util.Set;

/**
 * Implementation of access rights for promotions.
 */
public class PromotionAccessRetriever extends BasePromotionFamilyAccessRetriever implements AccessRetriever {
    
    /**
     * The version of this class.
     */
    public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/commerce/assetmanager/PromotionAccessRetriever.java#3 $$Change: 1174377 $";
    
    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isDeletableAsset(atg.service.asset.AssetWrapper)
     */
    @Override
    public boolean isDeletableAsset(AssetWrapper pAssetWrapper) {
        // Promotions are never deletable here.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isDuplicatableAsset(atg.service.asset.AssetWrapper)
     */
    @Override
    public boolean isDuplicatableAsset(AssetWrapper pAssetWrapper) {
        // Duplicating needs a visible, writable promotion, while deleting is refused
        // unconditionally above.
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
        // If the user is an all site user they can see all items.
        if (isAllSitesUser()) {
            // This check comes first, so an all-sites user never causes the site or site group
            // sets to be read.
            return false;
        }

        // If the promotion is not restricted to any sites or site groups then it is visible to all users.
        Set<String> promotionSites = getPromotionSites(pRepositoryItem);
        Set<String> promotionSiteGroups = getPromotionSiteGroups(pRepositoryItem);
        if (promotionSites.size() == 0 && promotionSiteGroups.size() == 0) {
            // A promotion with no sites and no site groups is visible to every user.
            return false;
        }
        
        // At this point we know the promotion is restricted to at least one site or site group
        // so we need to see if any of those are accesible by the user.
        // If they are then they can see it.

        for (String userSiteId : getUsersVisibleSites()) {
            // Ids are matched ignoring case, and any single match makes the promotion visible. For
            // example, promotion sites {siteA, siteB} and user sites {SITEB} give visible.
            for (String promotionSiteId : promotionSites) {
                if (userSiteId.equalsIgnoreCase(promotionSiteId)) {
                    return false;
                }
            }
        }
 
        // A site group match alone is enough even when no site matched.
        for (String userSiteGroupId : getUsersVisibleSiteGroups()) {
            for (String promotionSiteGroupId : promotionSiteGroups) {
                if (userSiteGroupId.equalsIgnoreCase(promotionSiteGroupId)) {
                    return false;
                }
            }
        }

        return true; // The user cannot see this promotion
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isInvisibleProperty(atg.service.asset.AssetWrapper, java.lang.String)
     */
    @Override
    public boolean isInvisibleProperty(AssetWrapper pAssetWrapper, String pPropName) {
        // We never make individual promotion properties invisible so just return false here.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isInvisibleProperty(atg.repository.RepositoryItemDescriptor, java.lang.String)
     */
    @Override
    public boolean isInvisibleProperty(RepositoryItemDescriptor pItemDescriptor,
            String pPropName) {
        // We never make individual promotion properties invisible so just return false here.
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
        // The promotion UI must be read-write for anyone to edit.
        if (!isPromotionUiWritable(pRepositoryItem)) {
            // The UI access level is checked before the all-sites test, so not even an all-sites
            // user can edit a promotion whose level is not read-write.
            return true;
        }
        
        // All sites users can write any promotion.
        if (isAllSitesUser()) {
            return false;
        }
        
        // If the promotion is full access for any of the users accessible sites 
        // or site groups then it is writable.
        // Full access supersedes read-only access.
        
        for (String userSiteId : getUsersFullAccessSites()) {
            // Full access is checked before read-only access. A promotion on one full-access site
            // and one read-only site is therefore writable.
            for (String promotionSiteId : getPromotionSites(pRepositoryItem)) {
                if (userSiteId.equalsIgnoreCase(promotionSiteId)) {
                    return false;
                }
            }
        }
        for (String userSiteGroupId : getUsersFullAccessSiteGroups()) {
            for (String promotionSiteGroupId : getPromotionSiteGroups(pRepositoryItem)) {
                if (userSiteGroupId.equalsIgnoreCase(promotionSiteGroupId)) {
                    return false;
                }
            }
        }

        // If the promotion is read-only for any of the user's accessible sites 
        // or site groups then it is not writable.
        for (String userSiteId : getUsersReadOnlySites()) {
            // Reached only when no full-access site or site group matched.
            for (String promotionSiteId : getPromotionSites(pRepositoryItem)) {
                if (userSiteId.equalsIgnoreCase(promotionSiteId)) {
                    return true;
                }
            }
        }
        for (String userSiteGroupId : getUsersReadOnlySiteGroups()) {
            for (String promotionSiteGroupId : getPromotionSiteGroups(pRepositoryItem)) {
                if (userSiteGroupId.equalsIgnoreCase(promotionSiteGroupId)) {
                    return true;
                }
            }
        }
        
        // A promotion with no sites or groups, or one matching none of the user's full or
        // read-only sets, counts as writable. That includes promotions the user cannot see.
        return false; // No full access or read-only site or site group matched
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isReadonlyProperty(atg.service.asset.AssetWrapper, java.lang.String)
     */
    @Override
    public boolean isReadonlyProperty(AssetWrapper pAssetWrapper,
            String pPropName) {
        // Only non-all-sites users are locked out of isSiteRestricted. The name is matched
        // ignoring case.
        if (SITE_RESTRICTED_PROPERTY_NAME.equalsIgnoreCase(pPropName)) {
            if (!isAllSitesUser()) {
                return true;
            }
        }
        // Other properties are always writable for promotions.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.remote.assetmanager.common.service.AccessRetriever#isReadonlyProperty(atg.repository.RepositoryItemDescriptor, java.lang.String)
     */
    @Override
    public boolean isReadonlyProperty(RepositoryItemDescriptor pDesc,
            String pPropName) {
        // The wrapper is never used by the other overload, so passing null gives the same answer
        // as for any asset.
        return isReadonlyProperty((AssetWrapper)null, pPropName);
    }

}
