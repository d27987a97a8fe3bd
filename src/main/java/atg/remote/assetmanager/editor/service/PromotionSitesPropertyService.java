package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.common.service.AssetManagerSiteAccessInfo;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyDescriptorState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This service is used for the site restriction lists of Promotions.
 * 
 * The value returned for this property is a Map containing the sites and
 * site groups the user has full access to, the isTransient and
 * isSiteRestricted flags, and the original property value.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PromotionSitesPropertyService extends
    RepositoryAssetPropertyServiceImpl {

  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionSitesPropertyService.java#4 $$Change: 1179550 $";

  /** Key string for the map containing all sites. */
  protected static final String ALL_USER_SITES="allUserSites";

  /** Key string for the map containing all site groups. */
  protected static final String ALL_USER_SITE_GROUPS="allUserSiteGroups";

  /** The name of the isSiteRestricted flag from the datamodel. */
  protected static final String SITE_RESTRICTED_PROPERTY_NAME="isSiteRestricted";

  /** Key string for the map containing the isTransient flag. */
  protected static final String IS_TRANSIENT="isTransient";

  /** Key string for the map containing the original value. */
  protected static final String ORIGINAL_VALUE_KEY="originalValue";

  /** Name of the Repository Item Descriptor for sites. */
  protected static final String SITE_ITEM_TYPE="touchpoint";

  /** Name of the Repository Item Descriptor for site groups. */
  protected static final String SITE_GROUP_ITEM_TYPE="siteGroup";
  
  /** Name of the propery of the site item descriptor that defines the site type. */
  protected static final String SITE_TYPES_PROPERTY_NAME="siteTypes";
  
  /** Name of the commerce site type. */
  protected static final String COMMERCE_SITE_TYPE="commerce";
  
  /** Resource displayed for invalid remove messages. */
  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

  /** Sites repository. */
  private Repository mSiteRepository; 

  /**
   * Sets the Site Repository.
   * @param pSiteRepository site repository
   */
  public void setSiteRepository(Repository pSiteRepository) {
    mSiteRepository = pSiteRepository;
  }

  /**
   * Returns a reference to the Site Repository.
   * @return site repository
   */
  public Repository getSiteRepository() {
    return mSiteRepository;
  }

  /** Type that should be used to prioritize the display of the collection. */
  private String mPrioritizedType="siteConfiguration";
  
  /** Property on a site that contains the site types. */
  private String mSiteTypesPropertyName=SITE_TYPES_PROPERTY_NAME;

  /**
   * Return the name of the property on the site that contains the site 
   * types.
   * 
   * @return the name of the property on the site that contains the site 
   *         types
   */
  public String getSiteTypesPropertyName() {
    return mSiteTypesPropertyName;
  }

  /**
   * Set the name of the property on the site that contains the site 
   * types.
   * 
   * @param pSiteTypesPropertyName  the name of the property on the site 
   *                                that contains the site types
   */
  public void setSiteTypesPropertyName(String pSiteTypesPropertyName) {
    mSiteTypesPropertyName = pSiteTypesPropertyName;
  }

  /** Name of the commerce site type. */
  private String mCommerceSiteType=COMMERCE_SITE_TYPE;
  
  /**
   * Return the name of the commerce site type.
   * 
   * @return the name of the commerce site type
   */
  public String getCommerceSiteType() {
    return mCommerceSiteType;
  }

  /**
   * Set the name of the commerce site type.
   * 
   * @param pCommerceSiteType the name of the commerce site type
   */
  public void setCommerceSiteType(String pCommerceSiteType) {
    mCommerceSiteType = pCommerceSiteType;
  }

  /**
   * Get the itemType that should be used to prioritize the display of the collection.
   * @return prioritized itemType
   */
  public String getPrioritizedType() {
    return mPrioritizedType;
  }

  /**
   * Set the itemType that should be used to prioritize the display of the collection.
   * @param pPrioritizedType desired prioritized itemType
   */
  public void setPrioritizedType(String pPrioritizedType) {
    mPrioritizedType=pPrioritizedType;
  }

  /**
   * Create a PropertyState for the site restriction property. 
   * The "Value" of the resulting PropertyState is a Map.
   * 
   *
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pPropertyDescriptor  The DynamicPropertyDescriptor that is to have its state
   *               transformed into a PropertyState.
   * @param pPropertyView  The MappedPropertyView of pPropertyDescriptor.
   * @return The newly-created PropertyState.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo,
      DynamicPropertyDescriptor pPropertyDescriptor,
      MappedPropertyView pPropertyView) {
    AssetManagerSiteAccessInfo siteInfo=ServiceUtils.getAssetManagerSiteAccessInfo();
    
    // Generate a list of all the sites that the person has permission to access.
    Collection<RepositoryItem> siteItems = new HashSet<RepositoryItem>();
    Collection<String> fullAccessSites=siteInfo.getFullAccessSites();
    for(String siteId : fullAccessSites){
      try{
        // A site ID whose lookup throws is logged and skipped; the user's other sites are still
        // listed.
        RepositoryItem siteItem = getSiteRepository().getItem(siteId, SITE_ITEM_TYPE);
        siteItems.add(siteItem);
      }
      catch(RepositoryException re){
        if(isLoggingError())
          logError(re);
      }
    }
    // Sorting happens before conversion, so the URI list keeps the display order from
    // postRetrievalProcessing.
    siteItems=postRetrievalProcessing(siteItems);
    // Only sites with no site types, or with the configured commerce type, are kept. Site groups
    // are not filtered this way.
    fullAccessSites=getAssetURIs(SITE_ITEM_TYPE, siteItems);
    
    // Generate a list of all the site groups that the person has access to.
    Collection<String> fullAccessSiteGroups=siteInfo.getFullAccessSiteGroups();
    Collection<RepositoryItem> groupItems = new HashSet<RepositoryItem>();
    for(String siteGroupId : fullAccessSiteGroups){
      try{
        RepositoryItem groupItem = getSiteRepository().getItem(siteGroupId, SITE_GROUP_ITEM_TYPE);
        groupItems.add(groupItem);
      }
      catch(RepositoryException re){
        if(isLoggingError())
          logError(re);
      }
    }
    // Site groups get the same sorting as sites, so both lists follow one ordering rule.
    groupItems=postRetrievalProcessing(groupItems);
    fullAccessSiteGroups=getAssetURIs(SITE_GROUP_ITEM_TYPE, groupItems);
    
    // Get the property value
    RepositoryItem item=null;
    boolean isTransient=false;
    boolean isSiteRestricted=false;
    if (pEditorInfo.getAssetWrapper() != null) {
      item=(RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      isTransient=item.isTransient();
      isSiteRestricted=
          (Boolean) item.getPropertyValue(SITE_RESTRICTED_PROPERTY_NAME);
      
      // A transient item is shown as site restricted when the user
      // does not have full access to all sites.
      if(isTransient && !siteInfo.areAllSitesFullAccess()){
        isSiteRestricted = true;
      }
    }
    // The base state is built after the site lists. Its value, the sorted collection from
    // retrievePropertyValue, is read before being replaced by the map.
    PropertyState propertyState = 
        super.createPropertyState(pEditorInfo, pPropertyDescriptor, pPropertyView);
    Object originalPropertyValue = propertyState.getValue();
    Map<String, Object> propertyValue=new HashMap<String, Object>();
    propertyValue.put(ALL_USER_SITES, fullAccessSites);
    propertyValue.put(ALL_USER_SITE_GROUPS, fullAccessSiteGroups);
    propertyValue.put(IS_TRANSIENT, Boolean.valueOf(isTransient));
    propertyValue.put(SITE_RESTRICTED_PROPERTY_NAME,
        Boolean.valueOf(isSiteRestricted));
    // The original collection is kept under its own key because the state value itself is replaced
    // by the map.
    propertyValue.put(ORIGINAL_VALUE_KEY,originalPropertyValue);
    propertyState.setValue(propertyValue);
    return propertyState;
  }

  /**
   * Generate a list of asset URIs for a collection of RepositoryItems.
   * 
   * @param pItemType The type of RepositoryItems in the collection.
   * @param pItems The collection of RepositoryItems.
   * 
   * @return List of asset URIs for the input items.
   */
  protected List<String> getAssetURIs(String pItemType, Collection<RepositoryItem> pItems){
    List<String> assetURIs = new ArrayList<String>();
    for(RepositoryItem item : pItems){
      try{
        // Only site items are filtered by site type. Every other item type is converted without a
        // check.
        if(SITE_ITEM_TYPE.equals(pItemType)){
          Set<String> siteTypes = (Set<String>)item.getPropertyValue(getSiteTypesPropertyName());
          // A site with a null or empty set of site types counts as usable for promotions, the
          // same as one marked with the commerce type.
          if((siteTypes == null) || (siteTypes.size() == 0) || (siteTypes.contains(getCommerceSiteType()))){
            String assetURI = AssetUtils.createAssetURI(item);
            assetURIs.add(assetURI);
          }
        }
        else{
          String assetURI = AssetUtils.createAssetURI(item);
          assetURIs.add(assetURI);
        }
      }
      catch(AssetResolverException are){
        // An item whose URI cannot be created is logged and left out; the rest of the list is
        // still returned.
        if(isLoggingError())
          logError("Exception creating Asset URI for item: " + item);
      }
    }
    return assetURIs;
  }

  /**
   * Check the item that is going to be removed from the collection.
   * It should only be removed if the person has permission
   * on the site or site group to be removing that item.
   *
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pCollectionInfo CollectionPropertyServiceInfo object for the
   *                        current update operation.
   * @param pIndex The index in the value of pCollectionInfo that is being
   *               removed.
   * @return <CODE>true</CODE> indicates the removal of single item is valid.
   */
  @Override
  protected boolean validateItemRemovalFromCollection(
      AssetEditorInfo pEditorInfo,
      CollectionPropertyServiceInfo pCollectionInfo,
      int pIndex) {
    AssetManagerSiteAccessInfo siteInfo=ServiceUtils.getAssetManagerSiteAccessInfo();
    // The index refers to the collection currently held in pCollectionInfo, and that element is
    // expected to be a RepositoryItem.
    RepositoryItem removedItem = (RepositoryItem)pCollectionInfo.propertyValue.get(pIndex);
    String removedItemId = removedItem.getRepositoryId();
    
    try
    {
      // A site or site group outside the user's full-access IDs blocks the removal and records a
      // user error. Items of any other type go straight to the default check.
      if(RepositoryUtils.isTypeOfItemDesc(removedItem, SITE_ITEM_TYPE)){
        if(!siteInfo.getFullAccessSites().contains(removedItemId)){
          addValidationMessage(pEditorInfo, removedItem);
          return false;
        }
      }
      else if(RepositoryUtils.isTypeOfItemDesc(removedItem, SITE_GROUP_ITEM_TYPE)){
        if(!siteInfo.getFullAccessSiteGroups().contains(removedItemId)){
          addValidationMessage(pEditorInfo, removedItem);
          return false;
        }
      }
    }
    catch(RepositoryException re){
      // If the type check throws, the failure is only logged and the decision falls to the default
      // check.
      if(isLoggingError())
        logError(re);
    }
    return super.validateItemRemovalFromCollection(pEditorInfo, pCollectionInfo, pIndex);
  }
  
  /**
   * Adds a validation message to the asset service indicating that
   * the user does not have permissions to take a particular 
   * action on a site or site group.
   * 
   * @param pEditorInfo The editor context information of the editing session.
   * @param pRemovedItem The site or site group that could not be removed.
   */
  protected void addValidationMessage(AssetEditorInfo pEditorInfo, RepositoryItem pRemovedItem){
    // Add the no access msg as a user error.
    String displayName = "";
    String messageKey = "";
    try{
      // The message key is chosen by item type so sites and site groups get their own wording.
      if(RepositoryUtils.isTypeOfItemDesc(pRemovedItem, SITE_ITEM_TYPE)){
        messageKey="merchandising.promotions.SiteEditor.invalidRemove";
      }else if(RepositoryUtils.isTypeOfItemDesc(pRemovedItem, SITE_GROUP_ITEM_TYPE)){
        messageKey="merchandising.promotions.SiteGroupEditor.invalidRemove";
      }
    }catch(RepositoryException re){
      if(isLoggingError())
        logError(re);
    }
    // The item's display name is passed as the single argument of the localized message.
    displayName = pRemovedItem.getItemDisplayName();
    String noAccessMsg = ResourceUtils.getUserMsgResource(messageKey, RESOURCE_NAME,
        LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale()), new String[]{displayName});
    pEditorInfo.getAssetService().addError(noAccessMsg);
  }

  /**
   * Retrieves the value to populate the property state with.
   * This value will be in the form of a collection, sorted
   * by display name.
   * @param pItem  The RepositoryItem that contains pPropertyName.
   * @param pPropertyName  The name of the property whose value is to be
   *                       returned.
   * @param pDesc  The DynamicPropertyDescriptor that describes pPropertyName.
   * @param pDescriptorState  The PropertyDescriptorState state stored with the
   *                          PropertyDescriptor.
   * @return the sorted value of pItem.getPropertyValue(pPropertyName)
   */
  @Override
  protected Object retrievePropertyValue(RepositoryItem pItem, 
                                         String pPropertyName,
                                         DynamicPropertyDescriptor pDesc,
                                         PropertyDescriptorState pDescriptorState) {
    Set<RepositoryItem> siteItems = new HashSet<RepositoryItem>();
    try{
      // A null item is left to the default handling, which skips the sorting below.
      if(pItem == null){
        return super.retrievePropertyValue(pItem, pPropertyName, pDesc, pDescriptorState);
      }
      // The property is read as a Set of sites or site groups. After a repository failure the
      // empty set is sorted and returned instead.
      siteItems = (Set<RepositoryItem>)pItem.getPropertyValue(pPropertyName);
    }
    catch(RepositoryException re){
      if(isLoggingError())
        logError(re);
    }
    return postRetrievalProcessing(siteItems);
  }
  
  /**
   * Take the set of RepositoryItems and prioritize / sort them in
   * such a way that looks appropriate on the UI.
   * 
   * @param pItemsForDisplaying The set of sites or site groups for a
   *                            promotion
   * @return The sorted set of repository items that will be displayed
   *         on the UI, expressed as a list.
   */
  @SuppressWarnings("unchecked")
  protected Collection<RepositoryItem> postRetrievalProcessing(Collection<RepositoryItem> pItemsForDisplaying){
    // Items of the prioritized type, "siteConfiguration" by default, are placed ahead of the
    // others, and each group is ordered by display name.
    return ServiceUtils.sortByTypeDisplayName(pItemsForDisplaying, getPrioritizedType());
  }
}
