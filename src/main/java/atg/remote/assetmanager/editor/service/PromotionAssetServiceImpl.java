package atg.remote.assetmanager.editor.service;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.common.service.AssetManagerSiteAccessInfo;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetState;
import atg.remote.assetmanager.editor.model.PropertyEditorAssetViewUpdate;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Asset service for promotions. It picks icons by the enabled flag and treats read-only promotions
 * as locked. It also keeps each promotion tied to sites or site groups unless the promotion is
 * explicitly marked unsited.
 */
public class PromotionAssetServiceImpl
  extends RepositoryAssetServiceImpl
{
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionAssetServiceImpl.java#4 $$Change: 1179550 $";
  private static final String READ_ONLY_PROPERTY_NAME = "uiAccessLevel";
  private static final String READ_ONLY_PROPERTY_VALUE = "read-only";
  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";
  
  private static final String SITES_PROPERTY_NAME = "sites";
  private static final String SITE_GROUPS_PROPERTY_NAME = "siteGroups";
  private static final String IS_SITE_RESTRICTED_PROPERTY_NAME = "isSiteRestricted";
  private static final String SITES_DESCRIPTOR_NAME = "touchpoint";
  private static final String SITE_GROUPS_DESCRIPTOR_NAME = "siteGroup";
  private static final String PROMOTION_BASE_TYPE = "promotion";
  private static final String ENABLED_PROPERTY_NAME = "enabled";
  
  /**
   * Only updatesCreateUnsitedPromotion sets these flags, and validateSiteRelatedProperties reads
   * them right after that call. They carry state between the two calls on this instance, so
   * validateSiteRelatedProperties clears them before each use.
   */
  private boolean invalidSitesProperty = false;
  private boolean invalidSiteGroupsProperty = false;
  
  private Repository mSiteRepository;  
 
  public void setSiteRepository(Repository pRepository)
  {
    this.mSiteRepository = pRepository;
  }
  
  public Repository getSiteRepository()
  {
    return this.mSiteRepository;
  }
  
  /**
   * Sets the large and small icons of the asset depending on whether
   * or not the promotion is enabled.
   *
   * @param pEditorInfo
   * @return AssetState containing the icons of the asset.
   */
  public AssetState createAssetState(AssetEditorInfo pEditorInfo)
  {
    AssetState state = super.createAssetState(pEditorInfo);
    
    RepositoryItem item = null;
    if (pEditorInfo.getAssetWrapper() != null)
    {
      item = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
    }

    try
    {
      // check if an asset created, and it is for the promotion:
      if (item != null && ServiceUtils.isItemOfType(item, PROMOTION_BASE_TYPE))
      {
        Boolean isPromotionEnabled = (Boolean) item.getPropertyValue(ENABLED_PROPERTY_NAME);
        ResourceBundle resourceBundle = LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale());
   
        if (isPromotionEnabled)
        {
          state.setLargeImageURL(ResourceUtils.getUserMsgResource("node.promotions.iconLarge", RESOURCE_NAME, resourceBundle));
          state.setSmallImageURL(ResourceUtils.getUserMsgResource("node.promotions.iconSmall", RESOURCE_NAME, resourceBundle));
        }
        else
        {
          state.setLargeImageURL(ResourceUtils.getUserMsgResource("node.promotionsDisabled.iconLarge", RESOURCE_NAME, resourceBundle));
          state.setSmallImageURL(ResourceUtils.getUserMsgResource("node.promotionsDisabled.iconSmall", RESOURCE_NAME, resourceBundle));
        }
      }
    }
    catch (RepositoryException re)
    {
      if (isLoggingError())
        logError("Exception occurred when trying to get the current asset repository item. " + re.getMessage());
    }

    return state;
  }
  
  /**
   * Returns true if the asset being edited is locked by the super class
   * or is a read-only promotion.
   *
   * @param editorInfo an <code>AssetEditorInfo</code> contains info about the asset being edited.
   * @return true if the asset being edited can not be edited.
   */ 
  public boolean isLockedAsset(AssetEditorInfo editorInfo)
  {
    // check super method first
    if (super.isLockedAsset(editorInfo))
    {
      return true;
    }
       
    // The read-only check runs only when there is an asset wrapper. An asset without one is never
    // locked by this check.
    if (editorInfo.getAssetWrapper() != null && isReadOnlyPromotion((RepositoryItem)editorInfo.getAssetWrapper().getAsset()))
    {
      // we can't edit this item, so return true
      return true;
    }
    else
    {
      // nothing stops us from editing this item, so return false.
      return false;
    }
  }
  
  public void doUpdateAsset(AssetEditorInfo pEditorInfo, Collection pUpdates)
  {
    // Locked assets are skipped silently: no updates are applied and no error is added here.
    if (!isLockedAsset(pEditorInfo))
    {
      // This must run before the superclass applies the updates, so a rule entry that another
      // update also sets is applied only once.
      removeDuplicateUpdates(pUpdates);
      // first, make sure that the promotion is associated with
      // at least a site or site group
      if (pEditorInfo instanceof MultiEditEditorInfo)
        verifyMultiEditUpdates(pEditorInfo, pUpdates);
      super.doUpdateAsset(pEditorInfo, pUpdates);
    }
  }

  /**
   * First, check if the isSiteRestricted flag is updated, but the sites and siteGroups are not updated.
   * If so, then check if the update making the promotion unsited. If the promotion would be unsited, ensure that
   * all the promotions are, in fact, unsited.  Otherwise, ensure that all the items are associated with
   * the user's full access sites and site groups.
   * @param pEditorInfo
   * @param pUpdates
   */
  protected void verifyMultiEditUpdates(
    AssetEditorInfo pEditorInfo, 
    Collection pUpdates)
  {
    // This acts only when isSiteRestricted changes on its own. If sites or site groups are in the
    // same update, the user chose them and nothing is forced.
    if(isPropertyUpdated(pUpdates, IS_SITE_RESTRICTED_PROPERTY_NAME) && 
      !isPropertyUpdated(pUpdates, SITES_PROPERTY_NAME) &&
      !isPropertyUpdated(pUpdates, SITE_GROUPS_PROPERTY_NAME))
    {
      if(isUnsitedUpdate(pUpdates))
      {
        // ensure that all of the selected assets are unsited
        ensureUnsited(pEditorInfo, pUpdates);
      }
      else
      {
        // ensure that all of the selected assets have at least
        // one site or site group to which they belong.
        ensureSiteRestrictions(pEditorInfo, pUpdates);
      }
    }
  }
  
  /**
   * Checks if the updates from the new promotion contain enough data 
   * so the promotion is valid.
   */      
  public void preValidateNewAsset(
    AssetEditorInfo pEditorInfo, 
    Collection pUpdates)
  {
    super.preValidateNewAsset(pEditorInfo, pUpdates);
    // Runs after the superclass validation. Errors from both are added to the same asset service.
    validateSiteRelatedProperties(pEditorInfo, pUpdates);
  }
 
  /**
   * Checks if the updates for a promotion contain enough information to
   * make the update valid.
   */
  public void preValidateUpdateAsset(
    AssetEditorInfo pEditorInfo, 
    Collection pUpdates)
  {
    super.preValidateUpdateAsset(pEditorInfo, pUpdates);
    validateSiteRelatedProperties(pEditorInfo, pUpdates);
  }
  
  /**
   * If the current user does not have full access to all sites,
   * the promotion is automatically associated with the user's 
   * full access sites or site groups.
   * @param pEditorInfo
   * @param pUpdates
   */
  public void doAddAsset(
    AssetEditorInfo pEditorInfo, 
    Collection pUpdates)
  {
    removeDuplicateUpdates(pUpdates);
    // Users with full access to all sites may save a promotion with any site set. Other users get
    // their full access sites and site groups unless the updates choose some.
    if(!isAllSitesUser())
    {
      ensureSiteRestrictions(pEditorInfo, pUpdates);
    }
    super.doAddAsset(pEditorInfo, pUpdates);
  }
  
  /**
   * Associates the promotion with the current user's full access
   * sites and site groups, unless the updates set the sites or
   * site groups themselves.
   * @param pEditorInfo
   * @param pUpdates
   */
  protected void ensureSiteRestrictions(
    AssetEditorInfo pEditorInfo, 
    Collection pUpdates)
  {
    // If any update names sites or site groups (case ignored), the user's choice stands and the
    // item is left as it is.
    for (Object viewUpdate : pUpdates)
    {
      for (PropertyUpdate propertyUpdate : ((PropertyEditorAssetViewUpdate)viewUpdate).getPropertyUpdates())
      {
        if(propertyUpdate.getPropertyName().equalsIgnoreCase(SITES_PROPERTY_NAME) || 
           propertyUpdate.getPropertyName().equalsIgnoreCase(SITE_GROUPS_PROPERTY_NAME))
        {
          // the sites or site groups are set by the updates, so we are done here.
          return;
        }
      }
    }
    MutableRepositoryItem mutableItem = null;
    if (pEditorInfo.getAssetWrapper() != null)
    {
      mutableItem = (MutableRepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      try
      {
        // associate the promotions with the full access sites.
        Set<RepositoryItem> userSites = new HashSet<RepositoryItem>();
        // This replaces the whole sites property rather than adding to it. For example, a user
        // with full access to sites A and B gets exactly {A, B}, whatever the item held before.
        for(String siteId : ServiceUtils.getAssetManagerSiteAccessInfo().getFullAccessSites())
        {
          RepositoryItem site = mSiteRepository.getItem(siteId, SITES_DESCRIPTOR_NAME);
          userSites.add(site);
        }
        mutableItem.setPropertyValue(SITES_PROPERTY_NAME, userSites);
        // associate the promotions with the full access site groups
        Set<RepositoryItem> userSiteGroups = new HashSet<RepositoryItem>();
        for(String siteGroupId : ServiceUtils.getAssetManagerSiteAccessInfo().getFullAccessSiteGroups())
        {
          RepositoryItem siteGroup = mSiteRepository.getItem(siteGroupId, SITE_GROUPS_DESCRIPTOR_NAME);
          userSiteGroups.add(siteGroup);
        }
        mutableItem.setPropertyValue(SITE_GROUPS_PROPERTY_NAME, userSiteGroups);
      }
      catch(RepositoryException re)
      {
        if(isLoggingError())
        {
          logError("Error updating sites and site groups for promotion: " + mutableItem, re);
        }
        pEditorInfo.getAssetService().addError(SITES_PROPERTY_NAME,
          ResourceUtils.getUserMsgResource("merchandising.promotion.siteRestricted", RESOURCE_NAME,
            LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale())));
      }
    }
  }
  
  /**
   * Ensure that all the given promotions are unsited.
   * @param pEditorInfo
   * @param pUpdates
   */
  protected void ensureUnsited(
    AssetEditorInfo pEditorInfo, 
    Collection pUpdates)
  {
    // Same early exit as in ensureSiteRestrictions: an explicit sites or site groups update wins.
    for (Object viewUpdate : pUpdates)
    {
      for (PropertyUpdate propertyUpdate : ((PropertyEditorAssetViewUpdate)viewUpdate).getPropertyUpdates())
      {
        if(propertyUpdate.getPropertyName().equalsIgnoreCase(SITES_PROPERTY_NAME) || 
           propertyUpdate.getPropertyName().equalsIgnoreCase(SITE_GROUPS_PROPERTY_NAME))
        {
          // the sites or site groups are set by the updates, so we are done here.
          return;
        }
      }
    }
    
    MutableRepositoryItem mutableItem = null;
    if (pEditorInfo.getAssetWrapper() != null)
    {
      mutableItem = (MutableRepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      // Both properties become empty sets, so the item holds no sites and no site groups.
      mutableItem.setPropertyValue(SITES_PROPERTY_NAME, new HashSet());
      mutableItem.setPropertyValue(SITE_GROUPS_PROPERTY_NAME, new HashSet());
    }
  }
   
  /**
   * Remove any duplicate property updates.
   * Entries of the promotion rule update that are also updated elsewhere
   * are removed from the rule update, except for the template entry.
   * @param pUpdates the property updates to affect the asset being edited.
   */ 
  private void removeDuplicateUpdates(Collection pUpdates) 
  {
    // Only pmdlRule updates whose value is a Map are edited. The map is changed in place, so the
    // caller's update collection sees the removals.
    for (Object viewUpdate : pUpdates)
    {
      for (PropertyUpdate propertyUpdate : ((PropertyEditorAssetViewUpdate)viewUpdate).getPropertyUpdates())
      {
        if (propertyUpdate.getPropertyName().equalsIgnoreCase("pmdlRule"))
        {
          // get the rule update as a map,
          // because the editor will set the rule to a <conditionName, condition> map before invoking the update.
          Object updateValue = propertyUpdate.getPropertyValue();
          
          if (updateValue instanceof Map)
          {
            Map<String, Object> conditionAndOfferUpdateMap = (Map<String, Object>) propertyUpdate.getPropertyValue();
            
            // the names of the rule entries that are also updated elsewhere.
            List<String> duplicatePropertyNames = new ArrayList<String>();
            
            // loop and see if any of these updates is duplicated with a update outside the condition and offer
            for (Map.Entry<String, Object> conditionAndOfferUpdate : conditionAndOfferUpdateMap.entrySet())
            {
              String updateName = conditionAndOfferUpdate.getKey();
              // Example: the rule map holds "template" and "discount", and another update also
              // sets "discount". Only "discount" is removed; "template" always stays.
              if (isDuplicateUpdate(updateName, pUpdates))
              {
                // this update is duplicated, mark it for removal
                // ignore template updates, because the template update does not have any duplicate check
                if (!updateName.equalsIgnoreCase("template"))
                  duplicatePropertyNames.add(updateName);
              }
            }
            
            // remove the duplicate properties from the updates
            for (String propertyName : duplicatePropertyNames)
            {
              conditionAndOfferUpdateMap.remove(propertyName);
            }
          }
        }
      }
    }
  }
   
  /**
   * 
   * @param updateName the name of the update to check
   * @param propertyUpdates the set of all updates others affect the asset
   * @return true if the update is a duplicate one, or false otherwise.
   */
  private boolean isDuplicateUpdate(String updateName, Collection propertyUpdates)
  {
    // If another update's value is a map, its keys are matched; otherwise its property name is
    // matched. Names are compared ignoring case.
    for (Object viewUpdate : propertyUpdates)
    {
      for (PropertyUpdate propertyUpdate : ((PropertyEditorAssetViewUpdate)viewUpdate).getPropertyUpdates())
      {
        // only consider the updates other than rule updates    
        if (!propertyUpdate.getPropertyName().equalsIgnoreCase("pmdlRule"))
        {
          Object updateValue = propertyUpdate.getPropertyValue();
          if (updateValue instanceof Map)
          {
            Map<String, Object> updateMap = (Map<String, Object>) updateValue;
            for (Map.Entry<String, Object> individualProperty : updateMap.entrySet())
            {
              if (individualProperty.getKey().equalsIgnoreCase(updateName))
              {
                // duplicated update property found. return true.
                return true;
              }
            }
          }
          else if (propertyUpdate.getPropertyName().equalsIgnoreCase(updateName))
          {
            // duplicated update property found. return true.
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean isReadOnlyPromotion(RepositoryItem pItem)
  {
    // Only the value "read-only", in any case, makes the promotion read-only. A missing value
    // means editable.
    String accessLevel = (String) pItem.getPropertyValue(READ_ONLY_PROPERTY_NAME);
    if (accessLevel == null)
    {
      return false;
    }
    else if (accessLevel.equalsIgnoreCase(READ_ONLY_PROPERTY_VALUE))
    {
      // we can't edit this item, so return true
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Adds validation errors to the sites and site groups properties when the
   * updates remove all site associations without marking the promotion unsited.
   */
  protected void validateSiteRelatedProperties(AssetEditorInfo pEditorInfo, Collection pUpdates)
  {
    // The flags are cleared on each call so errors from an earlier validation on this instance are
    // not reported again.
    invalidSitesProperty = false;
    invalidSiteGroupsProperty = false;
    // An update that sets isSiteRestricted to false is meant to leave the promotion without sites,
    // so it is not flagged.
    if(!isUnsitedUpdate(pUpdates) && updatesCreateUnsitedPromotion(pEditorInfo, pUpdates))
    {
      String validationMessage = ResourceUtils.getUserMsgResource("merchandising.promotion.siteRestricted", RESOURCE_NAME,
        LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale()));
      if(invalidSitesProperty)
      {
        pEditorInfo.getAssetService().addError(SITES_PROPERTY_NAME, validationMessage);
      }
      if(invalidSiteGroupsProperty)
      {
        pEditorInfo.getAssetService().addError(SITE_GROUPS_PROPERTY_NAME, validationMessage);
      }
    }
  }
  
  /**
   * Returns true if the update label an asset as unsited.
   * @param pUpdates
   * @return true if the update contains the IS_SITE_RESTRICTED_PROPERTY_NAME update set to false.
   */
  protected boolean isUnsitedUpdate(Collection pUpdates)
  {
    for (PropertyEditorAssetViewUpdate viewUpdate : (Collection<PropertyEditorAssetViewUpdate>) pUpdates)
    {
      for (PropertyUpdate propertyUpdate : viewUpdate.getPropertyUpdates())
      {
        if (propertyUpdate.getPropertyName().equalsIgnoreCase(IS_SITE_RESTRICTED_PROPERTY_NAME))
        {
          // The value is cast to Boolean. The update counts as unsited only when that value is
          // false.
          if(!((Boolean)propertyUpdate.getPropertyValue()).booleanValue())
              return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns true if the given property is included in the updates.
   * @param pUpdates the list of updates to check
   * @param pPropertyName the name of the property to check.
   * @return true if the given property is included in the updates.
   */
  protected boolean isPropertyUpdated(Collection pUpdates, String pPropertyName)
  {
    for (PropertyEditorAssetViewUpdate viewUpdate : (Collection<PropertyEditorAssetViewUpdate>) pUpdates)
    {
      for (PropertyUpdate propertyUpdate : viewUpdate.getPropertyUpdates())
      {
        if (propertyUpdate.getPropertyName().equalsIgnoreCase(pPropertyName))
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Checks whether the updates remove all site and site group associations
   * of the promotion, and marks the properties that make it invalid.
   * @param pEditorInfo
   * @param pUpdates
   * @return true if the promotion would be left without sites and site groups.
   */
  protected boolean updatesCreateUnsitedPromotion(AssetEditorInfo pEditorInfo, Collection pUpdates)
  {
    boolean sitesValueUpdated = false;
    boolean siteGroupsValueUpdated = false;
    // loop through all the updates to see if there are any site or siteGroup updates
    for (PropertyEditorAssetViewUpdate viewUpdate : (Collection<PropertyEditorAssetViewUpdate>) pUpdates)
    {
      for (PropertyUpdate propertyUpdate : viewUpdate.getPropertyUpdates())
      {
        String propertyName = propertyUpdate.getPropertyName();
        if (SITES_PROPERTY_NAME.equalsIgnoreCase(propertyName))
        {
          sitesValueUpdated = true;
          Object sitesValue = propertyUpdate.getPropertyValue();
          // if the update contains at least one site, it is still site restricted
          if (sitesValue != null && sitesValue instanceof Integer && ((Integer)sitesValue).intValue() > 0)
          {
            return false;
          }
        }
        if (SITE_GROUPS_PROPERTY_NAME.equalsIgnoreCase(propertyName))
        {
          siteGroupsValueUpdated = true;
          Object siteGroupsValue = propertyUpdate.getPropertyValue();
          // if the update contains at least one site group, it is still site restricted
          if((siteGroupsValue != null) && siteGroupsValue instanceof Integer && ((Integer)siteGroupsValue).intValue()>0)
          {
            return false;
          }
        }
      }
    }
    
    // If the neither of these values is updated, then there is no chance
    // that the this update will make a site restricted promotion unsited
    if(!sitesValueUpdated && !siteGroupsValueUpdated)
      return false;
    else if(sitesValueUpdated && siteGroupsValueUpdated)
    {
      // the the promotion must be marked unsited to save with no sites or site groups,
      // but we have not seen the updates for the isSiteRestricted flag
      invalidSitesProperty = true;
      invalidSiteGroupsProperty = true;
      return true;
    }
    
    RepositoryItem item = null;
    if (pEditorInfo.getAssetWrapper() != null)
    {
      item = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
    }
    // Without a stored item there is nothing to compare against, so a single emptied property is
    // accepted.
    if(item == null)
      return false;
      
    
    // Only one property was emptied, so the promotion ends unsited only if the stored value of the
    // other one is empty too. Example: clearing sites while the stored siteGroups holds one group
    // returns false.
    if (sitesValueUpdated)
    {
      Set<RepositoryItem> siteGroups = (Set) item.getPropertyValue(SITE_GROUPS_PROPERTY_NAME);
      if (siteGroups.size() == 0)
      {
        invalidSitesProperty = true;
        return true;
      }
    }
    else if(siteGroupsValueUpdated)
    {
      Set<RepositoryItem> sites = (Set) item.getPropertyValue(SITES_PROPERTY_NAME);
      
      if (sites.size() == 0)
      {
        invalidSiteGroupsProperty = true;
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Returns true if the current user has full access to all sites and site groups.
   * @return true if the current user has full access to all sites and site groups. 
   */
  protected boolean isAllSitesUser()
  {
    AssetManagerSiteAccessInfo info = ServiceUtils.getAssetManagerSiteAccessInfo();
    return info.areAllSitesFullAccess();
  }
}
