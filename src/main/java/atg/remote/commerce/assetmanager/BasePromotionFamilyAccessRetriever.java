package atg.remote.commerce.assetmanager;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.AssetManagerSiteAccessInfo;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;
import atg.userprofiling.PropertyManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A base class for some common helper methods for the promotion and coupon access retrievers.
 */
public class BasePromotionFamilyAccessRetriever extends GenericService {
    /**
     * The version of this class.
     */
    public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/commerce/assetmanager/BasePromotionFamilyAccessRetriever.java#3 $$Change: 1174377 $";

  //-------------------------------------
  // property: UserProfilePath
  protected String mUserProfilePath = "/atg/userprofiling/Profile";

  //-------------------------------------
  /**
   * Sets UserProfilePath
   **/
  public void setUserProfilePath(String pUserProfilePath) {
    // The path is resolved against the current request in getCurrentUserAccessRights, so it is
    // looked up in that request's name scope on every call.
    mUserProfilePath = pUserProfilePath;
  } //-------------------------------------
  /**
   * Returns UserProfilePath
   **/
  public String getUserProfilePath() {
    return mUserProfilePath;
  }
  
    //-------------------------------------
    // property: profilePropertyManager
    protected PropertyManager mProfilePropertyManager;
    
    //-------------------------------------
    /** 
    * Returns the property manager component used to query the user profile
    * for access roles.
    **/
    public PropertyManager getProfilePropertyManager() {
      // This must be set before any rights lookup. It supplies both the profile's rights property
      // name and the name property of each right item.
      return mProfilePropertyManager;
    }

    //-------------------------------------
    /** 
    * Sets the property manager component used to query the user profile
    * for access roles.
    **/
    public void setProfilePropertyManager(PropertyManager pProfilePropertyManager) {
      mProfilePropertyManager = pProfilePropertyManager;
    }
    
    /**
     * Returns a set of the access rights belonging to the currently logged in user.
     * If no access rights are found an empty set is returned.
     * @return A set of the names of the user's access rights.
     */
    protected Set<String> getCurrentUserAccessRights() {
        
        // Create a Set of String's to return.
        // Initially this will not be null for consistency of returns.
        Set<String> userAccessRightsStr = new HashSet<String>();
        
        try {
            // Retrieve the profile of the currently logged in user.
            DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
            // A missing request or a value that is not a Profile ends in the outer catch, which
            // returns an empty set.
            Profile profile = (Profile) request.resolveName(getUserProfilePath());
      
            // Get the users access rights.
            Collection userAccessRights = null;
            
            // A missing access rights property is only logged, not treated as an error.
            try {
              // A profile type without the configured rights property throws
              // PropertyNotFoundException. That leaves the collection null, so the method returns
              // an empty set.
              userAccessRights = (Collection) DynamicBeans.getPropertyValue(profile, 
                getProfilePropertyManager().getAccessRightsPropertyName());
            } catch (PropertyNotFoundException e) {
              // A missing rights property is a configuration state, so it is logged only at debug
              // level.
              if (isLoggingDebug()) {
                logDebug("There is no property named \"" 
                  + getProfilePropertyManager().getAccessRightsPropertyName() 
                  + "\" for the user profile located at " + getUserProfilePath());
              }
            }
            
            // There are no rights associated with the user, bail.
            if (userAccessRights == null || userAccessRights.isEmpty()) {
                // This returns the empty set rather than null, so callers such as isReadOnlyUser
                // can call contains without a null check.
                return userAccessRightsStr;
            }
    
            // Loop through all the rights assigned to the user.
            for(Iterator uItr = userAccessRights.iterator(); uItr.hasNext(); ) {
                // Get the current access right.
                RepositoryItem accessRight = (RepositoryItem) uItr.next();
    
                // Get it's String value property.
                String accessRightName = (String) accessRight.getPropertyValue(
                    getProfilePropertyManager().getAccessRightNamePropertyName());
    
                // Add it to the list of user access rights.
                userAccessRightsStr.add(accessRightName);
            }
           
            // Because the result is a set, duplicate right names collapse into one entry. A null
            // name is kept as a single null element.
            return userAccessRightsStr;

        } catch (Exception e) {
          // Any failure is logged and the rights collected so far are returned.
          if (isLoggingError()) {
            // A failure part way through the loop, such as an element that is not a
            // RepositoryItem, is only logged.
            logError("An error occurred while retrieving the access rights for "
                + "the user profile located at " + getUserProfilePath());
            logError(e);
          }
        }
        
        // Reached only through the catch. The set may hold just the rights added before the
        // failure.
        return userAccessRightsStr;
    }
    
    /**
     * Returns whether or not the current user is a read only user based on the 
     * users access rights.
     * @return true if the current user is a read only user, false otherwise.
     */
    protected boolean isReadOnlyUser() {
        // Read only users have a specific access role.
        Set<String> accessRights = getCurrentUserAccessRights();
        // Only the read-only right is checked, and the comparison is case-sensitive. A user
        // holding both the read-only and full rights is still reported read-only.
        return accessRights.contains(PROMOTIONS_READ_ONLY_RIGHT);
    }
    
    /**
     * These right names are compared with the values of each right item's name property.
     */
    protected static final String PROMOTIONS_READ_ONLY_RIGHT = "promotionsread";
    protected static final String PROMOTIONS_USER_RIGHT = "promotionsuser";
    protected static final String PROMOTIONS_FULL_RIGHT = "promotionsfull";
    
    /**
     * These are repository property names read from promotion and coupon items. They must match
     * the item descriptors' property names.
     */
    protected static final String SITES_PROPERTY_NAME = "sites";
    protected static final String SITE_GROUPS_PROPERTY_NAME = "siteGroups";
    protected static final String ACCESS_LEVEL_PROPERTY_NAME = "uiAccessLevel";
    protected static final String SITE_RESTRICTED_PROPERTY_NAME = "isSiteRestricted";
    protected static final String PROMOTIONS_PROPERTY_NAME = "promotions";
    protected static final String REDEEMABLE_ON_PROPERTY_NAME = "redeemableOnPromotionSites";
    /**
     * This is compared with the uiAccessLevel value ignoring case.
     */
    protected static final String UI_WRITE_ACCESS = "read-write";
    
    /**
     * Return whether the currently logged in user has access
     * to all sites.
     * @return boolean.
     */
    protected boolean isAllSitesUser() {
        // Site access info is fetched from ServiceUtils on every check; none of it is held by this
        // component.
        return getAssetManagerSiteAccessInfo().areAllSitesFullAccess();
    }
    
    /**
     * Method to return the site information relating to the logged in user.
     * @return The site information for the logged in user.
     */
    protected AssetManagerSiteAccessInfo getAssetManagerSiteAccessInfo() {
        return ServiceUtils.getAssetManagerSiteAccessInfo();
    }
    
    /**
     * Return the full access sites for the currently logged in user.
     * @return A Set of String's that are site ids which are full access.
     */
    protected Set<String> getUsersFullAccessSites() {
        return getAssetManagerSiteAccessInfo().getFullAccessSites();
    }
    
    /**
     * Return the full access site groups for the currently logged in user.
     * @return A Set of String's that are site group ids which are full access.
     */
    protected Set<String> getUsersFullAccessSiteGroups() {
        return getAssetManagerSiteAccessInfo().getFullAccessSiteGroups();

    }
    
    /**
     * Return the visible sites for the currently logged in user. This is
     * the maximum set of sites the user has access to, and can be either read
     * only or full access.
     * @return A Set of String's that are site ids which are visible.
     */
    protected Set<String> getUsersVisibleSites() {
        return getAssetManagerSiteAccessInfo().getVisibleSites();
    }
    
    /**
     * Return the visible site groups for the currently logged in user. This is
     * the maximum set of sites groups the user has access to, and can be either read
     * only or full access.
     * @return A Set of String's that are site group ids which are visible.
     */
    protected Set<String> getUsersVisibleSiteGroups() {
        return getAssetManagerSiteAccessInfo().getVisibleSiteGroups();
    }
    
    /**
     * Return the readonly sites for the currently logged in user.
     * @return A Set of String's that are site ids which are read only.
     */
    protected Set<String> getUsersReadOnlySites() {
        return getAssetManagerSiteAccessInfo().getReadOnlySites();
    }
    
    /**
     * Return the readonly site groups for the currently logged in user.
     * @return A Set of String's that are site group ids which are read only.
     */
    protected Set<String> getUsersReadOnlySiteGroups() {
        return getAssetManagerSiteAccessInfo().getReadOnlySiteGroups();
    }
    
    /**
     * Return the set of site ids which are associated with a promotion or a coupon
     * @param pItem The promotion or coupon asset.
     * @return The sites that are associated with this asset.
     */
    protected Set<String> getPromotionSites(RepositoryItem pItem) {
        // Retrieve the sites this coupon or promotion is associated with.
        Set<RepositoryItem> sites = (Set<RepositoryItem>) 
            pItem.getPropertyValue(SITES_PROPERTY_NAME);
        
        // Create a return set of strings.
        Set<String> returnValues = new HashSet<String>();

        // For every site add its id to the return set.
        for (RepositoryItem site : sites) {
            // Only ids are kept. Callers compare them with the user's site ids ignoring case.
            returnValues.add(site.getRepositoryId());
        }
        
        return returnValues;

    }
    
    /**
     * Returns the set of site group ids that are associated with this promotion or coupon.
     * @param pItem The promotion or coupon.
     * @return All the site groups associated with this asset.
     */
    protected Set<String> getPromotionSiteGroups(RepositoryItem pItem) {
        // Retrieve the site groups this coupon or promotion is associated with.
        Set<RepositoryItem> siteGroups = (Set<RepositoryItem>) 
            pItem.getPropertyValue(SITE_GROUPS_PROPERTY_NAME);
        
        // Create a new set of string to return.
        Set<String> returnValues = new HashSet<String>();
        
        // Loop through and add it's id to the return Set.
        for (RepositoryItem siteGroup : siteGroups) {
            returnValues.add(siteGroup.getRepositoryId());
        }
        
        return returnValues;
    }
    
    /**
     * Returns boolean indicating whether the UI access for this asset is set to read-write
     * @param pItem The promotion or coupon.
     * @return boolean indicating the UI access is read-write.
     */
    protected boolean isPromotionUiWritable(RepositoryItem pItem) {
        String accessLevel = (String) pItem.getPropertyValue(ACCESS_LEVEL_PROPERTY_NAME);
        // Any value other than read-write, in any letter case, makes the promotion not writable.
        if (accessLevel.equalsIgnoreCase(UI_WRITE_ACCESS)) {
            return true;
        }
        return false;
    }
    
    /**
     * Return the promotions for this coupon if any.
     * @param pItem The coupon asset.
     * @return The promotions this coupon is a part of.
     */
    protected Set<RepositoryItem> getCouponPromotions(RepositoryItem pItem) {
        Set<RepositoryItem> promotions = (Set<RepositoryItem>) 
            pItem.getPropertyValue(PROMOTIONS_PROPERTY_NAME);
        return promotions;
    }
}
