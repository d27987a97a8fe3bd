package atg.remote.assetmanager.editor.service;

import atg.adapter.secure.GenericSecuredRepository;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.FastContainsArrayList;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.CollectionEditorReturnState;
import atg.remote.assetmanager.editor.model.CollectionPropertyColumnState;
import atg.remote.assetmanager.editor.model.CollectionPropertyState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.remote.assetmanager.editor.model.ReferenceCollectionPropertyDescriptorState;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.remote.controlcenter.service.FlexDateUtils;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ** THIS CLASS IS FOR INTERNAL USE ONLY ***
 * 
 * 
 */
@SuppressWarnings({"unchecked","rawtypes", "cast"})
public class PromotionCouponsPropertyService extends RepositoryAssetPropertyServiceImpl implements AssetPropertyService
{
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionCouponsPropertyService.java#3 $$Change: 1174377 $";

  private String mCouponsPropertyName;
  private String mCouponsItemType;
  // Copied into the descriptor state and service data on each createPropertyState call; 0 if never
  // set.
  private int mPageSize;
  private static final String BATCH_COUPONS_ITEM_TYPE = "CouponBatch";
  private static final String GLOBAL = "global";
  private static final String COUPON_REPOSITORY_ITEMS = "couponRepositoryItems";
  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";
  private static final String CLAIMABLE_REPOSITORY_PATH = "/atg/commerce/claimable/ClaimableRepository";
  private static final String LOCALETOOLS_PATH = "/atg/core/i18n/LocaleTools";
  
  public String getBatchCouponsItemType()
  {
    return mBatchCouponsItemType;
  }

  public void setBatchCouponsItemType(String pBatchCouponsItemType)
  {
    mBatchCouponsItemType = pBatchCouponsItemType;
  }

  // Defaults to "CouponBatch"; the lookups and id handling in this class use the
  // BATCH_COUPONS_ITEM_TYPE constant instead.
  private String mBatchCouponsItemType = BATCH_COUPONS_ITEM_TYPE;
  private String mClaimableRepositoryPath = CLAIMABLE_REPOSITORY_PATH;
  private MutableRepository mCouponsRepository;
  
  /**
   * gets the claimable repository path
   * @return mClaimableRepositoryPath
   */
  public String getClaimableRepositoryPath() {
    return mClaimableRepositoryPath;
  }

  /** sets the claimable Repository path
   * 
   * @param pClaimableRepositoryPath
   */
  public void setClaimableRepositoryPath(String pClaimableRepositoryPath) {
    this.mClaimableRepositoryPath = pClaimableRepositoryPath;
  }

  
  /**
   * Returns the coupons property name
   * @return mCouponsPropertyName
   */
  public String getCouponsPropertyName()
  {
    return mCouponsPropertyName;
  }
    
  /**
   * Sets the coupons property name
   * @param pCouponsPropertyName
   */
  public void setCouponsPropertyName(String pCouponsPropertyName)
  {
    this.mCouponsPropertyName = pCouponsPropertyName;
  }
      
  /**
   * Returns the coupons item type
   * @return mCouponsItemType
   */
  public String getCouponsItemType()
  {
    return mCouponsItemType;
  }
    
  /**
   * Set the coupons item type
   * @param pCouponsItemType
   */
  public void setCouponsItemType(String pCouponsItemType)
  {
    this.mCouponsItemType = pCouponsItemType;
  }

  /**
   * Returns the couponsRepository mutable repository
   * @return mCouponsRepository
   */
  public MutableRepository getCouponsRepository()
  {
    return mCouponsRepository;
  }
    
  /**
   * Sets the coupons repository
   * @param pCouponsRepository
   */
  public void setCouponsRepository(MutableRepository pCouponsRepository)
  {
    this.mCouponsRepository = pCouponsRepository;
  }
  
  /**
   * Returns the page size
   * @return mPageSize
   */
  public int getPageSize()
  {
    return mPageSize;
  }
    
  /**
   * Sets the page size
   * @param pPageSize
   */
  public void setPageSize(int pPageSize)
  {
    this.mPageSize = pPageSize;
  }

  /**
   * The application of the client side property update - this is where the asset updating
   * is done
   */
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate)
  {
    // get the promotion - the one we're editing
    RepositoryItem currentPromotionRepositoryItem = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
    
    // get the list of coupons from the CollectionPropertyServiceInfo
    CollectionPropertyServiceInfo info = (CollectionPropertyServiceInfo) pEditorInfo.getAssetPropertyServiceData().get(mCouponsPropertyName);
    // This list is whatever createPropertyState or addCollectionPropertyValue's superclass left in
    // the service data under the coupons property name, so createPropertyState must have run for
    // this editor first.
    List<RepositoryItem> cachedCouponList = info.propertyValue;

    // For all the cached coupons:
    // if the coupon doesn't already have the promotion, add the promotion
    for(RepositoryItem cachedCoupon : cachedCouponList) {
      Set<RepositoryItem> repositoryCouponPromotions = (Set<RepositoryItem>)cachedCoupon.getPropertyValue("promotions");
      if(!promotionInSet(currentPromotionRepositoryItem, repositoryCouponPromotions)) {
        addPromotionToCoupon(currentPromotionRepositoryItem, cachedCoupon);
      }
    }
    
    // if we're not appending:
    // remove the promotion from every associated coupon that isn't in the cached list
    if(!pUpdate.getAppend()) {
      List<RepositoryItem> repositoryCouponsList = getCouponsForPromotion(currentPromotionRepositoryItem);
      for(RepositoryItem associatedRepositoryCoupon : repositoryCouponsList) {
        if(!couponInList(associatedRepositoryCoupon, cachedCouponList)) {
          removePromotionFromCoupon(currentPromotionRepositoryItem, associatedRepositoryCoupon);
        }
      }
    }
    try {
      // The change is recorded under the fixed name "coupons" on the promotion's asset URI; a
      // failure to build the URI is only logged and the coupon writes above stay done.
      pEditorInfo.getAssetService().addPropertyChanged(AssetUtils.createAssetURI(currentPromotionRepositoryItem), "coupons");
    } catch(AssetResolverException e) {
      if(isLoggingError()) {
        logError(e);
      }
    }
  }

  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate)
  {
    // no-op
  }

  /**
   * Returns the property state for describing the property
   */
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDesc, MappedPropertyView pPropertyView)
  {
    ReferenceCollectionPropertyDescriptorState descriptorState = new ReferenceCollectionPropertyDescriptorState();
    descriptorState.setPropertyName(mCouponsPropertyName);
    descriptorState.setDisplayName(getLocalizedString("merchandising.coupon.couponAndBatchesLabel"));
    descriptorState.setRepositoryPath(mClaimableRepositoryPath);
    descriptorState.setItemType(mCouponsItemType);
    descriptorState.setProhibitDuplicates(true);
    descriptorState.setIsSet(true);

    // Add our sub types
    List<TypeDescriptor> subTypes = new ArrayList<TypeDescriptor>();
    // One lookup failing ends the block, so the list may hold only the coupon type, or none, when
    // a RepositoryException is thrown.
    try {
      RepositoryItemDescriptor couponDesc = getCouponsRepository().getItemDescriptor(mCouponsItemType);
      TypeDescriptor couponTypeDescriptor = ServiceUtils.getTypeDescriptor(couponDesc);
      subTypes.add(couponTypeDescriptor);

      // The batch subtype is looked up by the BATCH_COUPONS_ITEM_TYPE constant, not by the
      // configurable batchCouponsItemType property.
      RepositoryItemDescriptor batchDesc = getCouponsRepository().getItemDescriptor(BATCH_COUPONS_ITEM_TYPE);
      TypeDescriptor batchTypeDescriptor = ServiceUtils.getTypeDescriptor(batchDesc);
      subTypes.add(batchTypeDescriptor);
    } catch(RepositoryException e) {
      if(isLoggingError()) {
        logError(e);
      }
    }
    descriptorState.setSubTypes(subTypes);
    
    // Add attributes to the descriptorState
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("useColumnHeaders", "true");
    // These names must match the propertyName values of the column states built below.
    attributes.put("subPropertyColumns", "itemType,$id,startDate,expirationDate");
    attributes.put("defaultColumnWidth", 125);
    descriptorState.setAttributes(attributes);
    
    // Set the view class for the property.
    descriptorState.setViewClass("atg.assetmanager.editor.view.property.CouponsPropertyEditor");
    
    // set the pageSize
    descriptorState.setPageSize(mPageSize);
    
    // Add column data
    List<CollectionPropertyColumnState> columnStates = new ArrayList<CollectionPropertyColumnState>();

    CollectionPropertyColumnState itemTypeColumnState = new CollectionPropertyColumnState();
    itemTypeColumnState.setPropertyName("itemType");
    itemTypeColumnState.setDisplayName(getLocalizedString("merchandising.coupon.itemTypeLabel"));
    itemTypeColumnState.setType(5);
    itemTypeColumnState.setSubPropertyName("itemType");
    itemTypeColumnState.setColumnClass("atg.assetmanager.editor.view.property.collection.CouponTypeDataGridColumn");
    columnStates.add(itemTypeColumnState);

    CollectionPropertyColumnState idColumnState = new CollectionPropertyColumnState();
    idColumnState.setPropertyName("id");
    idColumnState.setDisplayName(getLocalizedString("merchandising.coupon.idLabel"));
    idColumnState.setType(4);
    columnStates.add(idColumnState);
    
    CollectionPropertyColumnState startDateColumnState = new CollectionPropertyColumnState();
    startDateColumnState.setPropertyName("startDate");
    startDateColumnState.setDisplayName(getLocalizedString("merchandising.coupon.startDateLabel"));
    startDateColumnState.setType(5);
    startDateColumnState.setSubPropertyName("startDate");
    columnStates.add(startDateColumnState);
    
    CollectionPropertyColumnState expirationDateColumnState = new CollectionPropertyColumnState();
    expirationDateColumnState.setPropertyName("expirationDate");
    expirationDateColumnState.setDisplayName(getLocalizedString("merchandising.coupon.expirationDateLabel"));
    expirationDateColumnState.setType(5);
    expirationDateColumnState.setSubPropertyName("expirationDate");
    columnStates.add(expirationDateColumnState);
    
    descriptorState.setColumns(columnStates);
    
    // get the saved service data, and if there's none, create it    
    CollectionPropertyServiceInfo propertyServiceInfo = (CollectionPropertyServiceInfo) pEditorInfo.getAssetPropertyServiceData().get(mCouponsPropertyName);
    // The service data is keyed by the coupons property name and reused across calls, so pageSize,
    // columns and descriptor are overwritten each time while propertyValue is set only in the
    // branches below.
    if (propertyServiceInfo == null)
    {
      propertyServiceInfo = new CollectionPropertyServiceInfo();
      pEditorInfo.getAssetPropertyServiceData().put(mCouponsPropertyName, propertyServiceInfo);
    }
    // save the pagesize, the CollectionPropertyColumnStates and the descriptor state
    propertyServiceInfo.pageSize = mPageSize;
    propertyServiceInfo.columnInfo = columnStates;
    propertyServiceInfo.collectionDescriptorInfo = descriptorState;
    
    // Now create the state for the property itself
    CollectionPropertyState propertyState = new CollectionPropertyState();
    
    // The client reads exactly two keys: GLOBAL, the promotion's flag, and
    // COUPON_REPOSITORY_ITEMS, the grid rows.
    Map<String, Object> propertyValue = new HashMap<String, Object>();
    //add the global value to propertyValue
    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem promotionItem = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      Boolean global = (Boolean)promotionItem.getPropertyValue(GLOBAL);
      List couponItems = getCouponsForPromotion(promotionItem);
      // This cache is what applyPropertyUpdate and addCollectionPropertyValue read back later; it
      // holds the coupons as found in the repository when the editor state was built.
      propertyServiceInfo.propertyValue = couponItems;
      List<Map<String, Object>> couponRepositoryItems = getPropertyStateValue(couponItems);
      //couponRepositoryItems is the key for couponRepositoryItems (to be displayed in flex) in propertyValue
      propertyValue.put(GLOBAL, global);
      propertyValue.put(COUPON_REPOSITORY_ITEMS, couponRepositoryItems);
      // Set the size for the collection property state.
      propertyState.setSize(couponItems.size());
    }
    //if no asset, get the default global value
    else {
      try {
        RepositoryItemDescriptor itemDesc = ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(), pEditorInfo.getAssetType());
        propertyValue.put(GLOBAL, ServiceUtils.getDefaultValue(itemDesc, GLOBAL));
        propertyValue.put(COUPON_REPOSITORY_ITEMS, new ArrayList<Map<String, Object>>());
        propertyState.setSize(0);
        // A new asset starts with an empty cache, so every coupon added to it counts as unique and
        // applyPropertyUpdate has no stored link to remove.
        propertyServiceInfo.propertyValue = new FastContainsArrayList();
      } catch(RepositoryException re) {
        if(isLoggingError()) {
          logError(re);
        }
      }
    }
    
    //set the result to the CollectionPropertyState to be returned
    propertyState.setValue(propertyValue);
    propertyState.setDescriptor(descriptorState);
    return propertyState;
  }
  
  // Only the itemType sub-property is read from the item descriptor name, matched ignoring case;
  // every other column uses the superclass lookup.
  protected Object getSubPropertyColumnValue(RepositoryItem pItem, CollectionPropertyColumnState pColumnState)
  {
    // check to see if the subPropertyName is 'itemType' - if it is, then get it from 'item'
    String propertyName = pColumnState.getSubPropertyName();
    if (propertyName.equalsIgnoreCase("itemType"))
    {
      try
      {
        return pItem.getItemDescriptor().getItemDescriptorName();
      }
      catch (RepositoryException re)
      {
        if(isLoggingError())
        {
          logError("Unable to retrieve item descriptor for item " + pItem);
        }
      }
      // A descriptor failure leaves the itemType cell null instead of throwing.
      return null;
    }

    // for any other subproperty, treat it as normal
    return super.getSubPropertyColumnValue(pItem, pColumnState);
  }

  /**
   * Returns if the property update has actually modified the property or not. Always
   * returns true; no check is made whether the property has actually been modified.
   */
  public boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate)
  {
    // Returning true makes every update count as a change, even one that leaves the coupons as
    // they were.
    return true;
  }

  /**
   * Returns the collection element state for the data we're set to create
   * 
   * We've overriden this so that we can make the "id" column actually show the value of the
   * "prefix" property in the case where we've got a CouponBatch.
   */
  protected Map createElementState(AssetEditorInfo pEditorInfo, String pPropertyName, List<CollectionPropertyColumnState> pColumnData, int pIndex, Object pValue, Object pKey)
  {
    // The superclass builds the element first; only its "id" entry is replaced, with the prefix
    // for a CouponBatch and the repository id otherwise.
    Map elementState = super.createElementState(pEditorInfo, pPropertyName, pColumnData, pIndex, pValue, pKey);
    try
    {
      RepositoryItem item = (RepositoryItem) pValue;
      String itemType = item.getItemDescriptor().getItemDescriptorName();
      if(itemType.equalsIgnoreCase(BATCH_COUPONS_ITEM_TYPE))
      {
        elementState.put("id", item.getPropertyValue("prefix"));
      }
      else
      {
        elementState.put("id", item.getPropertyValue("id"));
      }
    }
    catch(RepositoryException re)
    {
      if(isLoggingError())
      {
        // On failure the element keeps the id the superclass set.
        logError("Unable to get itemType for " + pEditorInfo.getAssetWrapper().getAsset());
      }
    }
    return elementState;
  }
  
  /**
   * Retrieves and returns a list of coupons associated with the specified promotion item  
   * @param pPromotionItem - the specified promotion
   * @return List<RepositoryItem>
   */
  protected List<RepositoryItem> getCouponsForPromotion(RepositoryItem pPromotionItem) {
    String promotionId = pPromotionItem.getRepositoryId();
    
    // set the query and query parameters
    String rql = "promotions INCLUDES ITEM (ID = ?0)";
    RepositoryItem[] items = null;
    
    try {
      // execute the query
      RepositoryView view = mCouponsRepository.getView(mCouponsItemType);
      RqlStatement statement = RqlStatement.parseRqlStatement(rql);
      Object [] params = new Object[]{promotionId};
    
      // get the results
      items = statement.executeQuery(view, params);
    } catch(RepositoryException e) {
      if(isLoggingError()) {
        logError("Error finding coupons for promotion with ID " + promotionId);
      }
    }
    
    // Never returns null: a query failure is logged and gives an empty list, and the result is a
    // fresh ArrayList the caller may change.
    if(items != null) {
      return new ArrayList<RepositoryItem>(Arrays.asList(items));
    } else {
      return new ArrayList<RepositoryItem>();
    }
    
  }
  
  /**
   * Given a list of coupons, returns a property value structure to be held
   * in the collection property state; used to populate the property grid.
   * @param pCouponItems - The Promotions's current list of  coupons
   * @return List<Map<String,Object>> - the formatted returned list
   */
  @SuppressWarnings("deprecation")
  protected List<Map<String, Object>> getPropertyStateValue(List<RepositoryItem> pCouponItems) {
    List<Map<String, Object>> propertyStateValue = new ArrayList<Map<String, Object>>();
    for(RepositoryItem couponItem : pCouponItems) {
      String itemType = "";
      HashMap<String, Object> gridRow = new HashMap<String, Object>();
      
      // add the item type
      try {
        itemType = ((RepositoryItem) couponItem).getItemDescriptor().getItemDescriptorName();
      } catch(RepositoryException re) {
        if(isLoggingError()) {
          logError("Unable to retrieve item descriptor for item " + couponItem);
        }
      }
      gridRow.put("itemType", itemType);
      
      // add the id
      if(itemType.equalsIgnoreCase(BATCH_COUPONS_ITEM_TYPE)) {
        gridRow.put("id", couponItem.getPropertyValue("prefix"));
      } else {
        gridRow.put("id", couponItem.getPropertyValue("id"));
      }
      
      // The convertTo4DigitYear method fixes the pattern to have a 4 digit year.     
      String dateTimeFormat = FlexDateUtils.convertTo4DigitYear(((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServletUtil.getUserLocale())).toPattern());
      
      // add the start date
      Object startDate = couponItem.getPropertyValue("startDate");
      String startDateString = null;
      if(startDate != null) {
        // Only values whose class is exactly Timestamp, java.sql.Date or java.util.Date are
        // formatted; a null or any other class, subclasses included, gives an empty string.
        if(startDate.getClass().equals(Timestamp.class) || startDate.getClass().equals(Date.class) || startDate.getClass().equals(java.util.Date.class)) {
          SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, ServletUtil.getUserLocale()); 
          startDateString = dateFormat.format(startDate).toString();
        }
      }
      if(startDateString != null) {
        gridRow.put("startDate", startDateString);
      } else {
        gridRow.put("startDate", "");
      }
      
      // add the expiration date
      Object expirationDate = couponItem.getPropertyValue("expirationDate");
      String expirationDateString = null;
      if(expirationDate != null) {
        // Same rule as the start date: exact class match or the cell is an empty string.
        if(expirationDate.getClass().equals(Timestamp.class) || expirationDate.getClass().equals(Date.class) || expirationDate.getClass().equals(java.util.Date.class)) {
          SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, ServletUtil.getUserLocale()); 
          expirationDateString = dateFormat.format(expirationDate).toString();
        }
      }
      if(expirationDateString != null) {
        gridRow.put("expirationDate", expirationDateString);
      } else {
        gridRow.put("expirationDate", "");
      }

      // Get the Asset URI and set it
      try
      {
        // If the URI cannot be built the row is still added, only without a "uri" entry.
        gridRow.put("uri", AssetUtils.createAssetURI(couponItem));
      }
      catch (AssetResolverException e)
      {
        if (isLoggingError())
        {
          logError("Failed to generate Asset URI for coupon with ID " + couponItem.getRepositoryId());
        }
      }    
      // add the newly created value
      propertyStateValue.add(gridRow);
    }
    return propertyStateValue;
  }
  
  /**
   * Returns true if the promotion is in the set
   * @param pPromotionItem - The promotion repository item
   * @param pPromotions - the set of promotions to verify against
   * @return true if the promotion item is in the set, else false
   */
  private boolean promotionInSet(RepositoryItem pPromotionItem, Set<RepositoryItem> pPromotions) {
    String promotionId = pPromotionItem.getRepositoryId();
    for(RepositoryItem promotion : pPromotions) {
      // Ids are compared ignoring case, so ids that differ only in letter case count as the same
      // promotion.
      if(promotionId.equalsIgnoreCase(promotion.getRepositoryId())) { return true; }
    }
    return false;
  }
  
  /**
   * Filters out the values that are already in the coupon list (counting them as duplicates
   * and reporting an information message if any were found), then passes the remaining
   * values to the superclass implementation.
   * 
   * @param pEditorInfo The AssetEditorInfo
   * @param pPropertyName The property name we're working with
   * @param pIndex The index
   * @param pMapKey The map key (for Map property types)
   * @param pValue The value or array of values
   * @param pIsCreate if this an asset Creation (and no initial value) or an edit?
   * @param pFirstVisibleIndex the first row visible in the list
   * @param pNumVisibleRows the number of visible rows
   */
  public CollectionEditorReturnState addCollectionPropertyValue(
      AssetEditorInfo pEditorInfo, String pPropertyName, int pIndex,
      String pMapKey, Object pValue, boolean pIsCreate,
      int pFirstVisibleIndex, int pNumVisibleRows) {
    // NOTE: Since pValue can either be a String OR an array, we treat the
    // 'single' or 'multiple' options the same - we treat everything as an array of values
    // to avoid duplicating our work
    
    //number of duplicate references added.
    int duplicateCount = 0;
    
    // Create a list of valid references (that result in resolvable Assets)
    List<String> validatedCouponList = new ArrayList<String>();
    // A null value skips validation, so the superclass receives an empty array.
    if (pValue != null)
    {
      CollectionPropertyServiceInfo info = (CollectionPropertyServiceInfo) pEditorInfo.getAssetPropertyServiceData().get(pPropertyName);
      List<RepositoryItem> currentCouponList = info.propertyValue;
  
      // Create an array of values regardless how to treat the value
      Object[] valueArray;
      // A single String is wrapped so that one value and many values go through the same loop.
      if (pValue instanceof String)
      {
        valueArray = new String[] {(String) pValue};
      }
      else
      {
        valueArray = (Object[]) pValue;
      }
            
      // For each value, if it resolves to a coupon, determine if it is in the coupon list;
      // if so, increment the duplicate count. Otherwise add the unique coupon uri to the
      // validated list
      for(int i = 0; i < valueArray.length; i++)
      {
        try
        {
          boolean noDuplicates = true;
          //convert the candidate to a RepositoryItemImp representation to make a true comparison
          RepositoryItem couponToAdd = ServiceUtils.getUnwrappedRepositoryItem( (RepositoryItem) ServiceUtils.getAsset((String)valueArray[i]).getAsset());
          //Search for a duplicate corresponding coupon.
          for (RepositoryItem currentCoupon : currentCouponList)
          {
            // The scan does not stop at a match, so one value equal to several cached entries adds
            // to the count once for each.
            if(currentCoupon.equals(couponToAdd))
            {
              //coupon not unique.
              duplicateCount++;
              noDuplicates = false;
            }
          }
          // Only values that resolve and match no cached coupon are passed on; a value that fails
          // to resolve or unwrap is logged and dropped, not counted as a duplicate.
          if(noDuplicates)
          {
            //coupon is unique, add to the list of new coupons.
            validatedCouponList.add((String)valueArray[i]);
          }
        }
        catch(AssetResolverException are)
        {
          if(isLoggingError())
          {
            logError("Unable to resolve asset: " + valueArray[i], are);
          }
        }
        catch(RepositoryException re)
        {
          if (isLoggingError())
          {
            logError("Unable to unwrap asset: " + valueArray[i], re);
          }
        }
      }
    }
    // Duplicates lead to an information message, not an error; the other values are still added.
    if (duplicateCount > 0)
    {
      // Try to insert duplicates, some failed.
      String error = AssetManagerResources.format("RepositoryAssetPropertyServiceImpl.error.duplicateAddMulti", duplicateCount, ServletUtil.getCurrentRequest());
      pEditorInfo.getAssetService().addInformationMessage(null, error);
    }
    // Some value conversions
    String[] valuesToAdd = validatedCouponList.toArray(new String[validatedCouponList.size()]);
    
    // This code calls into the RepositoryAssetPropertyServiceImpl version of addCollectionPropertyValue since we want all of the extra
    // processing to occur there
    return super.addCollectionPropertyValue(pEditorInfo, pPropertyName, pIndex, pMapKey, valuesToAdd, pIsCreate, pFirstVisibleIndex, pNumVisibleRows);
  }

  /**
   * Given the promotionItem and couponItem passed in, adds the promotionItem to the coupon's promotion
   * collection if it isn't already there.
   */
  @SuppressWarnings("deprecation")
  public void addPromotionToCoupon(RepositoryItem pPromotionItem, RepositoryItem pCoupon) {
    try {
      // set the repositories item
      MutableRepositoryItem couponItem = this.mCouponsRepository.getItemForUpdate(pCoupon.getRepositoryId(), mCouponsItemType);
      // set the proper promotionItem
      RepositoryItem promotionItem = pPromotionItem;
      // Only a plain repository gets the unwrapped promotion, so the item added to the coupon's
      // set is of the same kind the repository holds; a GenericSecuredRepository is given the item
      // as passed in.
      if (!(this.mCouponsRepository instanceof GenericSecuredRepository))
      {
        promotionItem = ServiceUtils.getUnwrappedRepositoryItem(promotionItem);
      }
      // get and update the promotions
      Set<RepositoryItem> promotions = (Set<RepositoryItem>)couponItem.getPropertyValue("promotions");
      // Skipping the write when the promotion is already present avoids an updateItem call that
      // would change nothing; applyPropertyUpdate checks the same condition by id before calling
      // here.
      if (!promotions.contains(promotionItem))
      {
        promotions.add(promotionItem);
        couponItem.setPropertyValue("promotions", promotions);
        // update the item
        this.mCouponsRepository.updateItem(couponItem);
      }
    } catch (RepositoryException e) {
      if(isLoggingError()) {
        logError("Error adding promotion " + pPromotionItem.getRepositoryId() + " to coupon " + pCoupon.getRepositoryId());
      }
    }
  }

  /**
   * Given the promotionItem passed in, removes the promotionItem from the coupon's promotion
   * collection.
   */
  @SuppressWarnings("deprecation")
  private void removePromotionFromCoupon(RepositoryItem pPromotion, RepositoryItem pCoupon) {
    try {
      MutableRepositoryItem couponItem = this.mCouponsRepository.getItemForUpdate(pCoupon.getRepositoryId(), mCouponsItemType);
      Set<RepositoryItem> promotions = (Set<RepositoryItem>)couponItem.getPropertyValue("promotions");
      // Removal matches on the unwrapped promotion, so whether anything is removed depends on how
      // that item compares with the members of the set.
      promotions.remove(ServiceUtils.getUnwrappedRepositoryItem(pPromotion));
      couponItem.setPropertyValue("promotions", promotions);
      // update the item
      this.mCouponsRepository.updateItem(couponItem);
    } catch (RepositoryException e) {
      if(isLoggingError()) {
        logError("Error removing promotion " + pPromotion.getRepositoryId() + " from coupon " + pCoupon.getRepositoryId());
      }
    }
  }

  /**
   * Returns true iff the coupon is in the CouponsList parameter, else false
   * @param pAssociatedRepositoryCoupon - The coupon to be checked
   * @param pCachedCouponList - The list of coupons the associated coupon should be in
   * @return true iff it is in the CouponsList, else false
   */
  private boolean couponInList(RepositoryItem pAssociatedRepositoryCoupon, List<RepositoryItem> pCachedCouponList) {
    // Membership is by repository id ignoring case, not by item equality, so a wrapped and an
    // unwrapped copy of one coupon match.
    for(RepositoryItem cachedCoupon : pCachedCouponList) {
      String cachedCouponId = (String)cachedCoupon.getRepositoryId();
      String associatedRepositoryCouponId = (String)pAssociatedRepositoryCoupon.getRepositoryId();
      if(cachedCouponId.equalsIgnoreCase(associatedRepositoryCouponId)) {
        return true;
      }
    }
    return false;
  }
    
  /**
   * Returns a locale sensitive resource key.
   * @param pResourceKey - the specified resource key
   * @return String - the localized resource
   */
  protected String getLocalizedString(String pResourceKey) {
    // The bundle is chosen by the current request's user locale, so the labels follow the user and
    // not the server.
    return ResourceUtils.getUserMsgResource(pResourceKey, RESOURCE_NAME, ResourceUtils.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale()));
  }
}
