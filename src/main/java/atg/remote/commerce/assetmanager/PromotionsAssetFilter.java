package atg.remote.commerce.assetmanager;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.AssetFilterQuery;
import atg.remote.assetmanager.common.service.AssetManagerSiteAccessInfo;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class constructs the asset repository query used to filter output
 * of asset list operations. It allows the repository to do additional
 * filtering instead of the AssetManager.
 */
public class PromotionsAssetFilter extends GenericService implements AssetFilterQuery {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/commerce/assetmanager/PromotionsAssetFilter.java#4 $$Change: 1179550 $";

	// Key name used to determine whether the caller is only interested in
	// full access assets or not
	public static String FULL_ACCESS_ONLY_KEY = "fullAccessOnly";
	
	// XML name of the sites and site group properties assigned to an asset item descriptor.
	public static String SITES_PROPERTY_NAME = "sites";
	public static String SITE_GROUPS_PROPERTY_NAME = "siteGroups";
	public static String RESTRICTED_PROPERTY_NAME = "isSiteRestricted";

	// Name of the coupon property that contains its promotions
	public static String PROMOTIONS_PROPERTY_NAME = "promotions";	

	// Coupon property that tells whether the coupon has promotions
	public static String HAS_PROMOTIONS_PROPERTY_NAME = "hasPromotions";
	
	// Asset types
	public static String PROMOTION_ASSET_TYPE = "promotion";
	public static String COUPON_ASSET_TYPE = "DeployablePromotionClaimable";
	
	/**
	 * Gets the promotions repository
	 * 
	 * @return promotions repository
	 */
	public Repository getPromotionsRepository() {
		return mPromotionsRepository;
	}
	
	/**
	 * Sets the promotions repository
	 * 
	 * @param pPromotionsRepository
	 */
	public void setPromotionsRepository(Repository pPromotionsRepository) {
		mPromotionsRepository = pPromotionsRepository;
	}

	/**
	 * Gets the coupons repository
	 * 
	 * @return coupons repository
	 */
	public Repository getCouponsRepository() {
		return mCouponsRepository;
	}
	
	/**
	 * Sets the coupon repository
	 * 
	 * @param pCouponsRepository
	 */
	public void setCouponsRepository(Repository pCouponsRepository) {
		mCouponsRepository = pCouponsRepository;
	}

	/**
	 * Join query is used to get all items a user has access based on where the 
	 * asset was defined
	 */
	@Override
	public Query getQuery(RepositoryItemDescriptor pItemDescriptor) {
		// Passes false, so the filter admits assets on sites and site groups the user can only
		// see, read-only ones included. A null result means no filtering.
		return createContextFilterQuery( pItemDescriptor,false );
	}

	/**
	 * Provide query replacement to filter full access assets only
	 */
	@Override
	public Map<String, Query> getReplacementQueryMap(RepositoryItemDescriptor pItemDescriptor) {
		Map<String, Query> filterMap = new HashMap<>();
		// The full-access query is offered under FULL_ACCESS_ONLY_KEY. The value stored here is
		// null when the user has full access to every site and site group.
		filterMap.put( FULL_ACCESS_ONLY_KEY,createContextFilterQuery( pItemDescriptor,true ) );
		return filterMap;
	}
	
	/**
	 * Creates a query that limits assets to those the current user may see. If multisite is not enabled, there
	 * is no site access information, or the user may access all sites and site groups, no filter is applied.
	 * Otherwise the user is only allowed to see an asset restricted to sites or site groups they have access to.
	 * 
	 * @param pFullAccessOnly return only assets for which user has full access (excludes read-only sites or belonging to groups)
	 * @return query restricting items, will return null if user must be able to access all items
	 */
	public Query createContextFilterQuery(RepositoryItemDescriptor pItemDescriptor, boolean pFullAccessOnly) {
		
		// No multisite functionality available
		if ( !isMultisiteEnabled() ) {
			return null;
		}
		
		// User not logged into Asset Manager
		AssetManagerSiteAccessInfo siteAccessInfo = getAssetManagerSiteAccessInfo();
		if ( siteAccessInfo == null ) {
			return null;
		}
		
		// Get access and visible IDs
		Set filterSites = null;
		Set filterSiteGroups = null;
		if ( pFullAccessOnly ) {
			// Returns null only when both sites and site groups are unrestricted. If just one of
			// them is, the other still narrows the result below.
			if ( siteAccessInfo.areAllSitesFullAccess() && siteAccessInfo.areAllSiteGroupsFullAccess() ) {
				return null;
			} else {
				filterSites = siteAccessInfo.getFullAccessSites();
				filterSiteGroups = siteAccessInfo.getFullAccessSiteGroups();
			}
		} else {
			if ( siteAccessInfo.areAllSitesVisible() && siteAccessInfo.areAllSiteGroupsVisible() ) {
				return null;
			} else {
				filterSites = siteAccessInfo.getVisibleSites();
				filterSiteGroups = siteAccessInfo.getVisibleSiteGroups();
			}			
		}
		
		@SuppressWarnings("rawtypes")
		Query filter = null;
		
		// A RepositoryException is logged and rethrown unchecked, so no partial or missing
		// filter is returned.
		try {
			
			// Get coupon descriptor which is a related type to be checked
			RepositoryItemDescriptor promotionItemDescriptor = mPromotionsRepository.getItemDescriptor( PROMOTION_ASSET_TYPE );
			RepositoryItemDescriptor couponItemDescriptor = mCouponsRepository.getItemDescriptor( COUPON_ASSET_TYPE );
			
			// Get query builder to create query to return only assets user has access to
			RepositoryView promotionsView = promotionItemDescriptor.getRepositoryView();
			QueryBuilder promotionsBuilder = promotionsView.getQueryBuilder();
			
			// Build expressions that reference required properties
			QueryExpression sitesExpression = promotionsBuilder.createPropertyQueryExpression( SITES_PROPERTY_NAME );
			QueryExpression siteIdsExpression = promotionsBuilder.createConstantQueryExpression(filterSites);
			
			QueryExpression siteGroupsExpression = promotionsBuilder.createPropertyQueryExpression( SITE_GROUPS_PROPERTY_NAME );
			QueryExpression siteGroupIdsExpression = promotionsBuilder.createConstantQueryExpression(filterSiteGroups);
			
			QueryExpression siteRestrictedExpression = promotionsBuilder.createPropertyQueryExpression( RESTRICTED_PROPERTY_NAME );
			QueryExpression falseExpression = promotionsBuilder.createConstantQueryExpression(false);
			
			// Promotions visible based on visibility of site or site group, or if they not restricted to member of site
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayList<Query> promotionFilters = new ArrayList( 3 );
			
			// Build the filter to limit to user's sites
			// If the user has access to all sites, any asset with sites assigned is valid
			if ( ( pFullAccessOnly && siteAccessInfo.areAllSitesFullAccess() ) || ( !pFullAccessOnly && siteAccessInfo.areAllSitesVisible() ) ) {
				// When every site is allowed, any promotion with a non-null sites value passes.
				// This avoids listing every site ID.
				promotionFilters.add( promotionsBuilder.createNotQuery( promotionsBuilder.createIsNullQuery( sitesExpression ) ) );
			} else {
				promotionFilters.add( promotionsBuilder.createIncludesAnyQuery( sitesExpression, siteIdsExpression ) );
			}
			
			// Build the filter to limit to user's site groups.  No need if there are none
			if ( filterSiteGroups != null && !filterSiteGroups.isEmpty() ) {
				promotionFilters.add( promotionsBuilder.createIncludesAnyQuery( siteGroupsExpression, siteGroupIdsExpression ));
			}

			// This comparison of isSiteRestricted with false admits promotions whatever their
			// sites or groups.
			promotionFilters.add(promotionsBuilder.createComparisonQuery(siteRestrictedExpression, falseExpression, QueryBuilder.EQUALS));
			
			filter = promotionsBuilder.createOrQuery(promotionFilters.toArray(new Query[] {}));
			
			// If we are looking for coupons, join query to promotion
			if ( !isPromotion(pItemDescriptor) ){
				RepositoryView couponsView = couponItemDescriptor.getRepositoryView();
				QueryBuilder couponsBuilder = couponsView.getQueryBuilder();
				QueryExpression promotionsPropertyExpression = couponsBuilder.createPropertyQueryExpression( PROMOTIONS_PROPERTY_NAME);
				QueryExpression hasPromotionsExpression = couponsBuilder.createPropertyQueryExpression( HAS_PROMOTIONS_PROPERTY_NAME);
				
				// Runs the promotion filter now and embeds the resulting IDs as a constant. The
				// coupon query therefore reflects the promotions visible when it was built, and
				// its size grows with their number.
				QueryExpression promotionIdsExpression = getUserPromotionIds(couponsBuilder, filter);
				
				// A coupon passes if it includes any visible promotion, or if its hasPromotions
				// comparison with false holds. Example: with p1 and p2 visible, a coupon holding
				// [p2, p9] passes, while one holding only [p9] needs the second clause.
				filter = couponsBuilder.createOrQuery(new Query[] {
						couponsBuilder.createIncludesAnyQuery( promotionsPropertyExpression, promotionIdsExpression ),
						couponsBuilder.createComparisonQuery(hasPromotionsExpression, falseExpression, QueryBuilder.EQUALS) });
				
			}

		} catch (RepositoryException re ){
			if ( isLoggingError() ) {
				logError( re );
			}
			throw new IllegalStateException( re );
		}

		return filter;
	}

	/**
	 * Allow AssetManagerSiteAccessInfo object to be extracted
	 * @return site access information
	 */
	protected AssetManagerSiteAccessInfo getAssetManagerSiteAccessInfo() {
		return ServiceUtils.getAssetManagerSiteAccessInfo();
	}
	
	/**
	 * @return whether multisite functionality is available
	 */
	protected boolean isMultisiteEnabled() {
		if ( ServiceUtils.isMultisiteEnabled() ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Determines if the item descriptor is for a promotion
	 * 
	 * @param pItemDescriptor item descriptor
	 * @return whether this is a promotion descriptor type
	 * @throws RepositoryException if an error in getting Promotion item descriptor
	 */
	protected boolean isPromotion( RepositoryItemDescriptor pItemDescriptor ) throws RepositoryException {
		// isTypeOfItemDesc also accepts subtypes of the promotion descriptor.
		RepositoryItemDescriptor promotionDescriptor = mPromotionsRepository.getItemDescriptor(PROMOTION_ASSET_TYPE);
		return RepositoryUtils.isTypeOfItemDesc(pItemDescriptor, promotionDescriptor);	
	}
	
	/**
	 * Return a query expression object containing a list of promotion to which the current
	 * user has access
	 * 
	 * @param pBuilder query builder used to construct queries
	 * @param pFilter promotions which user has access
	 * @return collection of promotion IDs the user has access
	 * @throws RepositoryException if there is a problem executing promotion queries
	 */
	protected QueryExpression getUserPromotionIds( QueryBuilder pBuilder, Query pFilter ) throws RepositoryException{
		// Get assets the current user has access
		RepositoryItem[] promotions = mPromotionsRepository.getView( PROMOTION_ASSET_TYPE ).executeQuery( pFilter );
		List<String> promotionIdList = new ArrayList<>();
		// A null query result gives an empty ID list.
		if ( promotions != null ) {
			for( int i = 0; i < promotions.length; i++ ) {
				promotionIdList.add( promotions[i].getRepositoryId() );
			}
		}
		return pBuilder.createConstantQueryExpression(promotionIdList);
		
	}
	
	private Repository mPromotionsRepository;
	private Repository mCouponsRepository;
}
