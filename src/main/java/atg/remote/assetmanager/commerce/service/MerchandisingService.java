package atg.remote.assetmanager.commerce.service;

import atg.commerce.catalog.custom.CatalogProperties;
import atg.flex.service.RemoteOperationException;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>The MerchandsingService contains assortment of server-side request handlers that
 * the Merchandising Asset Manager makes to the ATG repositories.</p>
 */
public class MerchandisingService extends GenericService {
  /**	 
   * Holds Revision id.
   */
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/service/MerchandisingService.java#3 $$Change: 1174377 $";
  
  /**
   * These are only defaults. Each instance copies them into its own fields when it is constructed,
   * so changing a static value afterwards does not affect services that already exist.
   */
  protected static String PARENT_CATEGORIES_PROPERTY_NAME = "parentCategories";
  protected static String FIXED_CHILD_PRODUCTS_PROPERTY_NAME = "fixedChildProducts";
    
  //----------------------------------------
  public MerchandisingService() {
  }


  //----------------------------------------

  String mURLPropertyName;
  
  /**
   * Sets the name of the property for an image item that stores its URL.
   * Example: url
   **/
  public void setURLPropertyName(String pURLPropertyName) {
    this.mURLPropertyName = pURLPropertyName;
  }
  
  /**
   * Gets the name of the property for an image item that stores its URL.
   * Example: url
   **/
  public String getURLPropertyName() {
    return mURLPropertyName;
  }
  
  //----------------------------------------

  String [] mImagePropertyNames;
  
  /**
   * Sets the names of the properties that contain image references
   * These must be properties of the main header, and not of sub-items.
   **/
  public void setImagePropertyNames(String[] pImagePropertyNames) {
    this.mImagePropertyNames = pImagePropertyNames;
  }

  /**
   * Gets the names of the properties that contain image references.
   **/
  public String[] getImagePropertyNames() {
    return mImagePropertyNames;
  }

  //----------------------------------------
  // Here we will hold an internal map between the image property names and their values.
  
  HashMap mImagePropertyValues = null;
  
  /**
   * Sets the the map between image property names and image property values.
   **/
  public void setImagePropertyValues(HashMap pImagePropertyValues) {
    mImagePropertyValues = pImagePropertyValues;
  }
  
  /**
   * Gets the the map between image property names and image property values.
   **/
  public HashMap getImagePropertyValues() {
    // Built lazily, on the first call only, with every configured image property name mapped to
    // null. The image property names must be set before this call, or reading their length fails.
    // Names changed later are not reflected unless the map is reset to null.
    if(mImagePropertyValues==null) {
      mImagePropertyValues = new HashMap();
      for(int i=0; i<getImagePropertyNames().length;i++) {
        mImagePropertyValues.put(getImagePropertyNames()[i], null);
      }
      return mImagePropertyValues;
    }
    else {
      return mImagePropertyValues;
    }
  }
  
  //----------------------------------------
  // "Discountable" property
  String mDiscountableProperty;
  
  
  /**
   * Sets name of "discountable" property.
   * Example: isDiscountable
   **/
  public void setDiscountableProperty(String pDiscountableProperty) {
    this.mDiscountableProperty = pDiscountableProperty;
  }
  
  /**
   * Gets name of "discountable" property.
   * Example: isDiscountable
   **/
  public String getDiscountableProperty() {
    return mDiscountableProperty;
  }
    
  //----------------------------------------
  //The catalog properties for our application.
  protected CatalogProperties mCatalogProperties=null;
  
  /**
   * Get the applications property info for catalog items.
   * @beaninfo
   * @return the property info
   */
  public CatalogProperties getCatalogProperties(){
    return mCatalogProperties;
  }
  
  /**
   * Set the application property info for catalog items.
   */
  public void setCatalogProperties( CatalogProperties pCatalogProperties ){
    mCatalogProperties=pCatalogProperties;
  }

  //----------------------------------------
  // property names
  private String mFixedChildProductsPropertyName = FIXED_CHILD_PRODUCTS_PROPERTY_NAME;
  
  /** Gets name of property that stores the link to a fixedChildProducts object
   * Example: fixedChildProducts
   */
  public String getFixedChildProductsPropertyName() {
    return mFixedChildProductsPropertyName;
  }
  /** Sets name of property that stores the link to a fixedChildProducts object
   * Example: fixedChildProducts
   */
  public void setFixedChildProductsPropertyName(String pFixedChildProductsPropertyName) {
   this.mFixedChildProductsPropertyName=pFixedChildProductsPropertyName;
  }
  
  
  private String mParentCategoriesPropertyName = PARENT_CATEGORIES_PROPERTY_NAME;
  
  /** Gets name of the property to find a product's parent categories.
   * Example: parentCategories
   */
  public String getParentCategoriesPropertyName() {
    return mParentCategoriesPropertyName;
  }
  /** Sets name of the property to find a product's parent categories.
  * Example: parentCategories
  */
  public void setParentCategoriesPropertyName(String pParentCategoriesPropertyName) {
    this.mParentCategoriesPropertyName=pParentCategoriesPropertyName;
   }    
  
  
  //----------------------------------------------------
  // coupon / promotion association methods
  
  /**
   * Checks the association between a coupon and a promotion
   * pCouponUri uri of the coupon
   * pPromotionUri uri of the promotion
   */
  public Boolean checkCouponAssociation(String pPromotionUri, String pCouponUri) {
    try {
      AssetWrapper asset = ServiceUtils.getAsset(pCouponUri);
      RepositoryItem coupon = ServiceUtils.getAssetRepositoryItem(asset);
      AssetWrapper promAsset = ServiceUtils.getAsset(pPromotionUri);
      RepositoryItem promotion = ServiceUtils.getAssetRepositoryItem(promAsset);
      // The coupon's "promotions" value must be a Set. A match needs both the repository id and
      // the item-descriptor name to agree, so equal ids on different item types do not count.
      Set<RepositoryItem> promotions = (Set<RepositoryItem>) coupon.getPropertyValue("promotions");
      
      for (RepositoryItem item:promotions){
        try {
          if(item.getRepositoryId().equals(promotion.getRepositoryId()) && 
             item.getItemDescriptor().getItemDescriptorName().equals(promotion.getItemDescriptor().getItemDescriptorName()))
            return true;
        } catch (RepositoryException re)  {
          // A failure on one item is logged and the loop moves on to the next item instead of
          // stopping.
          if (isLoggingError())
            logError (re); 
        }   
      }
    } catch (AssetResolverException ae) {
      // A resolve failure yields false rather than an exception, so callers cannot tell an
      // unresolvable URI from a coupon that is simply not associated.
      if (isLoggingError())
        logError (ae); 
    } 
    return false;
  }
  
  public Boolean checkSRPromotionAssociation(String pStackingRuleUri, String pPromotionUri) {
    try {
      AssetWrapper asset = ServiceUtils.getAsset(pStackingRuleUri);
      RepositoryItem stackingRule = ServiceUtils.getAssetRepositoryItem(asset);
      AssetWrapper promAsset = ServiceUtils.getAsset(pPromotionUri);
      RepositoryItem promotion = ServiceUtils.getAssetRepositoryItem(promAsset);
      // A promotion with no stacking rule gives null here, so equals returns false.
      RepositoryItem assocStackingRule = (RepositoryItem) promotion.getPropertyValue("stackingRule");
      if (stackingRule.equals(assocStackingRule)) {
        return true;
      }
      
    } catch (AssetResolverException ae) {
      if (isLoggingError())
        logError (ae); 
    } 
    return false;
  }
  
  /**
   * Checks the association of two assets using a parent child relationship 
   * also used for coupon to promotion associations
   * pParentUri uri of the shelf item (coupon)
   * pChildUri uri of the asset to display
   * pLinkProperty property on the shelf item item of parent/child relationship
   */
  public Map<String, Object> checkCollectionAssociation(String pParentUri, String pChildUri, String pLinkProperty) {
    Map<String, Object> returnValue = new HashMap<String, Object>();
    Boolean isAssociated = false;
    
    // special case for coupons
    if (!pLinkProperty.equalsIgnoreCase("coupons")) {
      try {     
        
        AssetWrapper parentAsset = ServiceUtils.getAsset(pParentUri);
        RepositoryItem parent = ServiceUtils.getAssetRepositoryItem(parentAsset);
        
        AssetWrapper childAsset = ServiceUtils.getAsset(pChildUri);
        RepositoryItem child = ServiceUtils.getAssetRepositoryItem(childAsset);
        // fetch the collection
        Set<RepositoryItem> childItems = (Set<RepositoryItem>) parent.getPropertyValue(pLinkProperty);
        // The loop keeps going after a match; the result is the same either way.
        for (RepositoryItem item:childItems){
          if(item.equals(child)) {
            isAssociated = true;
          }
        }
      } catch (AssetResolverException ae) {
        if (isLoggingError())
          logError (ae); 
      }
    }
    else {
      isAssociated = checkCouponAssociation (pParentUri, pChildUri);
    }
    // generate a return map
    returnValue.put("assetURI", pChildUri);
    returnValue.put("isAssociated",isAssociated );
    return returnValue;
  }
  
  /**
   * Given an assetUri delivers a Map of asset details
   * @param pAssetUri
   * @return a map of Asset details
   */
  public Map<String, String> getAssetDetailsFromUri(String pAssetUri) {
    // Failures are logged, not thrown. The map may therefore come back empty, or holding only the
    // keys that were put before the failure.
    Map<String, String> returnValue = new HashMap<String, String>();
    try {
      AssetWrapper asset = ServiceUtils.getAsset(pAssetUri);
      RepositoryItem item = ServiceUtils.getAssetRepositoryItem(asset);
      String displayNameProperty = item.getItemDescriptor().getDisplayNameProperty().getName();
      returnValue.put("displayName",  (String) item.getPropertyValue(displayNameProperty));  
      returnValue.put("itemType",  item.getItemDescriptor().getItemDescriptorName());  
      returnValue.put("id",  item.getRepositoryId());
    } catch (RepositoryException re) {
      if (isLoggingError()) {
        logError(re); 
      }
    } catch (AssetResolverException ae) {
      if (isLoggingError()) {
        logError(ae); 
      }
    }
    return returnValue;
  }
  
  /**
   * This method is responsible for getting the image URLs for an asset. 
   **/
  public Object getImageUrlProperties(Object pAssetURI)
      throws RemoteOperationException {    
    // Returns null, not an empty map, when there is no URI or no image property names are
    // configured.
    if (pAssetURI==null ||
        getImagePropertyNames()==null) {
      return null;
    }
    
    HashMap<String, String> imagePropertiesToURLMap = new HashMap<String, String>();    
    
    String imagePropertyName = "";
    
    try {
      AssetWrapper wrap = AssetUtils.getAssetResolver().resolveAsset((String) pAssetURI);
      if (wrap==null)
        return null;
      Object asset=wrap.getAsset();
      if (asset==null || !(asset instanceof RepositoryItem))
        return null;
         
      for(int i=0; i<getImagePropertyNames().length;i++) {       
        imagePropertyName=getImagePropertyNames()[i];
        // Reset to the top-level asset on each pass. If the asset lacks the image property, the
        // asset's own URL property is checked instead and recorded under that name. Names with no
        // URL are left out of the map, not mapped to null.
        RepositoryItem item = (RepositoryItem) asset; 
        if (item.getItemDescriptor().hasProperty(imagePropertyName))
          item = (RepositoryItem) item.getPropertyValue(imagePropertyName);
        if (item!=null && (item instanceof RepositoryItem) && item.getItemDescriptor().hasProperty(getURLPropertyName()))
          imagePropertiesToURLMap.put(imagePropertyName, (String) item.getPropertyValue(getURLPropertyName()));
      }
      return imagePropertiesToURLMap;
    }
    catch(AssetResolverException e) {
      if (isLoggingError())
        logError(e); 
      throw new RemoteOperationException(e);
    } catch (RepositoryException e) {
      if (isLoggingError())
        logError(e); 
      throw new RemoteOperationException(e);
    }
  }
  
  
  /**
   * Determines whether an asset is discountable or not. If all of its parent products are not, then its not.
   */  
  public Object getDiscountableProperty(Object pAssetURI)
  throws RemoteOperationException {    
    // Returns null, not false, when the answer cannot be worked out: there is no URI or property
    // name, the asset is unresolvable or not a repository item, or it has no discountable
    // property.
    if (pAssetURI==null ||
        getDiscountableProperty()==null) {
      return null;
    }
    
    try {
      // fetch properties
      CatalogProperties catalogProperties = getCatalogProperties();
      // fetch the asset
      AssetWrapper wrap = AssetUtils.getAssetResolver().resolveAsset((String) pAssetURI);
      if (wrap==null)
        return null;
      Object asset=wrap.getAsset();
      if (asset==null || !(asset instanceof RepositoryItem))
        return null;
      
      RepositoryItem item = (RepositoryItem)asset;
      
      // check whether the asset has the "discountable" property.
      if(!item.getItemDescriptor().hasProperty(getDiscountableProperty())) {
        return null;
      }
 
      // check whether the asset even has parent products 
      if(item.getItemDescriptor().hasProperty(catalogProperties.getParentProductsPropertyName()))  {
        Set<RepositoryItem> parentProducts = (Set<RepositoryItem>)item.getPropertyValue(catalogProperties.getParentProductsPropertyName());
        if(parentProducts!=null) {
          // check whether only one parent product, and then return that boolean value
          if(parentProducts.size()==1) { 
            for(RepositoryItem product : parentProducts) {
              if(product.getItemDescriptor().hasProperty(getDiscountableProperty())) {
                Boolean parentProductdiscountable = (Boolean)product.getPropertyValue(getDiscountableProperty());
                if (parentProductdiscountable!=null && !parentProductdiscountable.booleanValue()) {
                  if (isLoggingDebug()) {
                    logDebug("only one parent product and it is non-discountable, return discountable state for product as it overrides sku");
                  }
                  return parentProductdiscountable;  
                }
                Boolean skuDiscountable = (Boolean)item.getPropertyValue(getDiscountableProperty());
                if (skuDiscountable == null) {
                  return true;
                }
                else {
                  return skuDiscountable;
                }
              }
            }
          }
          
          // Counts only parents explicitly set to false. Parents whose value is null or missing
          // count as discountable.
          int nonDicountableParentCount=0;
          
          //iterate through products
          for(RepositoryItem product : parentProducts) {
            if(product.getItemDescriptor().hasProperty(getDiscountableProperty())) {
              Boolean parentProductdiscountable = (Boolean)product.getPropertyValue(getDiscountableProperty());
              
              if(parentProductdiscountable!=null) {
                if(!parentProductdiscountable.booleanValue()) {
                  nonDicountableParentCount++;
                  if (isLoggingDebug()) {
                    logDebug("Found non discountable parent product" + product);
                  }
                }
              }
            }
          }
          // check whether all of the assigned products are not discountable
          if(!parentProducts.isEmpty() && nonDicountableParentCount == parentProducts.size()) {
            return false;
          }
          // An unset discountable value defaults to true.
          if (item.getPropertyValue(getDiscountableProperty()) == null) {
            return true;
          }
          else {
            return item.getPropertyValue(getDiscountableProperty());
          }
        }
        else {
          // A parent-products property that is present but holds null yields null, not a boolean.
          return null;
        }
      }
      else {
        if (item.getPropertyValue(getDiscountableProperty()) == null) {
          return true;
        }
        else {
          return item.getPropertyValue(getDiscountableProperty());
        }
      }
    }
    catch(AssetResolverException e) {
      if (isLoggingError())
        logError(e); 
      throw new RemoteOperationException(e);
    } catch (RepositoryException e) {
      if (isLoggingError())
        logError(e); 
      throw new RemoteOperationException(e);
    }
  }
  
  /**
   * Returns null when the product has no parent-categories value. It returns an empty array when
   * every parent is hidden. Any failure is rethrown wrapped in RemoteOperationException.
   */
  public Object[] getParentCategories(String pProductURI) 
  throws RemoteOperationException {
   Object[] parentCategoriesRetArr = null;
   try {
     // fetch the product, as we need the parent categories
     AssetWrapper asset = ServiceUtils.getAsset(pProductURI);
     RepositoryItem product = ServiceUtils.getAssetRepositoryItem(asset);
     Set<RepositoryItem> parentCategories = (Set<RepositoryItem>)product.getPropertyValue(mParentCategoriesPropertyName);
     if(parentCategories != null) {
       List parentCategoriesRet = new ArrayList();        
       Map<String, String> parentCategoryRet = null;
     
       // construct return object for each parent
       for(RepositoryItem category : parentCategories){
         // skip parent categories that are invisible to the user
         AssetWrapper categoryAsset = ServiceUtils.getAsset(AssetUtils.createAssetURI(null, category, null, null, 
             null, null, null));
         // A category is skipped if the current user cannot see either the category itself or its
         // fixed-child-products property.
         if (!(SecurityUtils.isInvisibleProperty(categoryAsset, this.mFixedChildProductsPropertyName) 
             || SecurityUtils.isInvisibleAsset(categoryAsset))) {
           parentCategoryRet = new HashMap();
           parentCategoryRet.put("uri", AssetUtils.createAssetURI(category));
           parentCategoryRet.put("displayName", category.getItemDisplayName());
           parentCategoriesRet.add(parentCategoryRet);
         }
       }
       parentCategoriesRetArr = parentCategoriesRet.toArray();
       // Sorted in place, so the returned array is already ordered by display name.
       sortParentCategories(parentCategoriesRetArr);
     }
      return parentCategoriesRetArr;
   }
    catch(Exception e) {
      if (isLoggingError())
        logError(e); 
      throw new RemoteOperationException(e);
    }
  }
  
  /** 
   * Sort the categories list.
   * 
   * @param pParentCategories The parent categories list to sort.
   */
  protected void sortParentCategories(Object[] pParentCategories)
  {
    ParentCategorySorter sorter = new ParentCategorySorter(ServletUtil.getUserLocale());
    Arrays.sort(pParentCategories,sorter);
  }
  
  /**
   * Sorts category list by display name
   */
  private class ParentCategorySorter implements Comparator<Object>
  {
    private Collator mCollator;

    /**
     * The collator follows the current user's locale, so ordering depends on the request.
     * Collator.compare(Object, Object) casts to String, so every display name must be a non-null
     * String.
     */
    public ParentCategorySorter(Locale pLocale)
    { mCollator = Collator.getInstance(pLocale);}

    @Override
    public int compare(Object pCategory1, Object pCategory2)
    {
      Object name1 = ((Map)pCategory1).get("displayName");
      Object name2 = ((Map)pCategory2).get("displayName");
      return mCollator.compare(name1, name2);
    }
  }
}
