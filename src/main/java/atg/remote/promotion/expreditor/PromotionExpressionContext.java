package atg.remote.promotion.expreditor;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.MergedDynamicBeanInfo;
import atg.commerce.catalog.CatalogTools;
import atg.commerce.order.OrderTools;
import atg.commerce.pricing.AggregatorManager;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.repository.dynamic.DynamicTypeEvent;
import atg.repository.dynamic.DynamicTypeEventListener;
import atg.servlet.ServletUtil;
import atg.userprofiling.ProfileTools;
import atg.web.expreditor.targeting.JspTargetingExpressionContext;

import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class PromotionExpressionContext
  extends JspTargetingExpressionContext
  implements DynamicTypeEventListener
{
  
  
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionExpressionContext.java#4 $$Change: 1179550 $";
  
  public static final String ITEM = "item";
  public static final String ORDER = "order";
  public static final String SHIPPING_GROUP = "shippingGroup";
  public static final String SKU = "sku";
  public static final String PRODUCT = "product";
  public static final String PROFILE = "profile";
  public static final String LOCALE = "locale";
  public static final String QUALIFIER_AGGREGATOR = "qualifierAggregator";
  public static final String TARGET_AGGREGATOR = "targetAggregator";
  public static final String QUALIFIER_AGGREGATOR_OPERATION = "qualifierAggregatorOperation";
  public static final String QUALIFIER_AGGREGATOR_NUMERIC_OPERATION = "qualifierAggregatorNumericProperty";
  public static final String TARGET_AGGREGATOR_OPERATION = "targetAggregatorOperation";
  public static final String TARGET_AGGREGATOR_NUMERIC_OPERATION = "targetAggregatorNumericProperty";
  public static final String LOCALIZED_NAME = "localizedName";
  public static final String PROPERTY_TYPE = "propertyType";
  
  /**
   * A placeholder entry put first in the qualifier list. Its display name comes from
   * promotion.property._SELECT_.
   */
  protected static final String SELECT_PROPERTY_NAME = "_SELECT_";
  /**
   * Prefix for property resource keys. For a property "p" the key is "promotion.property.p".
   */
  protected static final String RESOURCE_KEY_PROPERTY_PREFIX = "promotion.property.";
  protected static final String RESOURCE_KEY_BEAN_PREFIX = "promotion.bean.";
  /**
   * Used both to split dotted property paths and to end display prefixes such as "item.".
   */
  protected static final char SEPARATOR = '.';
  
  
  
  //-------------------------------------
  /**
   * The catalog tools used to retrieve product, sku, and relationship information.
   */
  private CatalogTools mCatalogTools;

  /**
   * Set the catalog tools used to retrieve product, sku, and relationship information.
   * 
   * @param pCatalogTools the catalog tools used to retrieve product, sku, and relationship information.
   */
  public void setCatalogTools ( CatalogTools pCatalogTools ) {
    mCatalogTools = pCatalogTools;
  } // setCatalogTools

  /**
   * Get the catalog tools used to retrieve product, sku, and relationship information.
   * 
   * @return The catalog tools used to retrieve product, sku, and relationship information.
   */
  public CatalogTools getCatalogTools () {
    return mCatalogTools;
  } // getCatalogTools

  
  //-------------------------------------
  /**
   * orderTools service. Holds definitions of the various orders, shipping groups, 
   * payment groups and item types along with all related property/class mappings 
   */
  private OrderTools mOrderTools;

  /**
   * set the orderTools service. Holds definitions of the various orders, 
   * shipping groups, payment groups and item types along with all related 
   * property/class mappings 
   * 
   * @param pOrderTools the orderTools service. Holds definitions of the various orders, 
   * shipping groups, payment groups and item types along with all related 
   * property/class mappings 
   */
  public void setOrderTools ( OrderTools pOrderTools ) {
    mOrderTools = pOrderTools;
  } // setOrderTools

  /**
   * get the orderTools service. Holds definitions of the various orders, shipping groups, 
   * payment groups and item types along with all related property/class mappings 
   * 
   * @return the orderTools service. Holds definitions of the various orders, shipping 
   * groups, payment groups and item types along with all related property/class mappings 
   */
  public OrderTools getOrderTools () {
    return mOrderTools;
  } // getOrderTools

  
  //-------------------------------------
  /**
   * The profileTools used to retrieve user profile information.
   */
  private ProfileTools mProfileTools;

  /**
   * set the profileTools used to retrieve user profile information.
   * 
   * @param pProfileTools the profileTools used to retrieve user profile information.
   */
  public void setProfileTools ( ProfileTools pProfileTools ) {
    mProfileTools = pProfileTools;
  } // setProfileTools

  /**
   * get the profileTools used to retrieve user profile information.
   * @return the profileTools used to retrieve user profile information.
   */
  public ProfileTools getProfileTools () {
    return mProfileTools;
  } // getProfileTools

  
  //-------------------------------------
  /**
   * The DynamicBeanInfo instances caching.
   */
  protected Map<String, DynamicBeanInfo> mBeanInfos;

  /**
   * Set the DynamicBeanInfo instances caching.
   * 
   * @param pBeanInfos the DynamicBeanInfo instances caching.
   */
  public void setBeanInfos ( Map<String, DynamicBeanInfo> pBeanInfos ) {
    mBeanInfos = pBeanInfos;
  } // setBeanInfos

  /**
   * Get the DynamicBeanInfo instances caching.
   * 
   * @return The DynamicBeanInfo instances caching.
   */
  public Map<String, DynamicBeanInfo> getBeanInfos () {
    return mBeanInfos;
  } // getBeanInfos

  
  //-------------------------------------
  /**
   * AggregatorManager object used to validate if property is an aggregate and resolve operation.
   */
  private AggregatorManager mAggregatorManager;

  /**
   * Set the AggregatorManager object used to validate if property is an aggregate and resolve operation.
   * 
   * @param pAggregatorManager the AggregatorManager object used to validate if property is an aggregate and resolve operation.
   */
  public void setAggregatorManager ( AggregatorManager pAggregatorManager ) {
    mAggregatorManager = pAggregatorManager;
  } // setAggregatorManager

  /**
   * Get the AggregatorManager object used to validate if property is an aggregate and resolve operation.
   * 
   * @return The AggregatorManager object used to validate if property is an aggregate and resolve operation.
   */
  public AggregatorManager getAggregatorManager () {
    return mAggregatorManager;
  } // getAggregatorManager

  
  //-------------------------------------
  /**
   * List of property types that are allowed.
   */
  protected Class<?>[] mAllowedTypes = {
          java.lang.Number.class,
          short.class,
          int.class, long.class, float.class, double.class
        };

  
  /**
   * Get List of property types that are allowed.
   * 
   * @return Get List of property types that are allowed.
   */
  public Class<?>[] getAllowedTypes () {
    return mAllowedTypes;
  } // getAllowedTypes

  /**
   * Set List of property types that are allowed.
   * 
   * @param pAllowedTypes List of property types that are allowed.
   */
  public void setAllowedTypes ( Class<?>[] pAllowedTypes ) {
    mAllowedTypes = pAllowedTypes;
  } // setAllowedTypes

  
  //-------------------------------------
  /**
   * Names of bean properties that are to be excluded from the property list.
   */
  protected String[] mExcludedProperties;

  /**
   * Get name of bean property that is to be excluded from property list.
   * 
   * @return Get name of bean property that is to be excluded from property list.
   */
  public String[] getExcludedProperties () {
    return mExcludedProperties;
  } // getExcludedProperties

  /**
   * Set names of bean properties that are to be excluded from the property list.
   * 
   * @param pExcludedProperties names of bean properties that are to be excluded from the property list.
   */
  public void setExcludedProperties ( String[] pExcludedProperties ) {
    mExcludedProperties = pExcludedProperties;
  } // setExcludedProperties

  
  //-------------------------------------
  /**
   * Mapping for Item variables for Pricing.
   */
  protected Map<String, String> mItemPrefixMap;

  /**
   * Returns the itemPrefixMap
   * 
   * @return the map of the prefix for each variable used in Pricing
   */
  public Map<String, String> getItemPrefixMap () {
    return mItemPrefixMap;
  } // getItemPrefixMap

  /**
   * Set the itemPrefixMap
   * 
   * @param pItemPrefixMap the map of the prefix for each variable used in Pricing
   */
  public void setItemPrefixMap ( Map<String, String> pItemPrefixMap ) {
    mItemPrefixMap = pItemPrefixMap;
  } // setItemPrefixMap

  
  //-------------------------------------
  /**
   * Resource bundle name; when set, the resource bundle, after being looked up by calling 
   * LayeredResourceBundle.getBundle(<this>), is set into the property 'resourceBundle'.
   */
  protected String mResourceBundleName = null;

  /**
   * Get Resource bundle name; when set, the resource bundle, after being looked up by calling 
   * LayeredResourceBundle.getBundle(<this>), is set into the property 'resourceBundle'.
   * @return Resource bundle name; when set, the resource bundle, after being looked up by calling 
   * LayeredResourceBundle.getBundle(<this>), is set into the property 'resourceBundle'.
   */
  public String getResourceBundleName () {
    return mResourceBundleName;
  } // getResourceBundleName

  /**
   * Set Resource bundle name; when set, the resource bundle, after being looked up by calling 
   * LayeredResourceBundle.getBundle(<this>), is set into the property 'resourceBundle'.
   * @param pResourceBundleName Resource bundle name; when set, the resource bundle, after 
   * being looked up by calling LayeredResourceBundle.getBundle(<this>), 
   * is set into the property 'resourceBundle'.
   */
  public void setResourceBundleName ( String pResourceBundleName ) {
    mResourceBundleName = pResourceBundleName;
  } // setResourceBundleName

  
  //-------------------------------------
  /**
   * Map containing strings that identify 'other data' within the context (like 'qualifierAggregator').
   */
  protected Map<String, Object> mContextDataCache;
  
  
  //-------------------------------------
  /**
   * Set of string containing property name that are excluded explicitly and should not be picked.
   */
  protected Set<String> mExcludedPropertySet = null;  

  /**
   * Additional set of string containing property name that are excluded explicitly and 
   * should not be picked when qualifier aggregator (a.k.a. qualifier operation or qualifier property).
   */
  protected Set<String> mAdditionalExcludedPropertySet = null;  

  
  //-------------------------------------
  /**
   * Resource bundle.
   */
  protected ResourceBundle mResourceBundle = null;

  /**
   * Get the ResourceBundle to use for localization.
   * 
   * @return ResourceBundle to use for localization.
   */
  protected ResourceBundle getResourceBundle () {
    return mResourceBundle;
  } // getResourceBundle

  /**
   * Set the ResourceBundle to use for localization.
   * 
   * @param pResourceBundle ResourceBundle to use for localization.
   */
  protected void setResourceBundle ( ResourceBundle pResourceBundle ) {
    mResourceBundle = pResourceBundle;
  } // setResourceBundle

  
  //-------------------------------------
  /**
   * Locale of current request.
   */
  protected java.util.Locale mUserLocale = null;

  /**
   * Get the user locale.
   * 
   * @return User locale.
   */
  protected java.util.Locale getUserLocale () {
    return mUserLocale;
  } // getUserLocale

  /**
   * Set the user locale.
   * 
   * @param pLocale value.
   */
  protected void setUserLocale ( java.util.Locale pLocale ) {
    mUserLocale = pLocale;
  } // setUserLocale

  
  
  //-------------------------------------
  // Public methods
  //-------------------------------------
  
  //-------------------------------------
  // ServiceMethod
  //-------------------------------------
  /**
   * Loads the resource bundle, builds the sets of excluded properties and registers
   * this context as a dynamic type listener on a GSA catalog.
   * 
   * @exception ServiceException if an error occurs validating the context.
   */
  @Override
  public void doStartService ()
    throws ServiceException
  {
    // The parent service has to start before the bundle and exclusion sets are built here.
    super.doStartService();

    String resourceBundleName = getResourceBundleName();
    
    if ( resourceBundleName != null ) {
      // With no bundle name, no bundle is set at startup.
      setResourceBundle ( LayeredResourceBundle.getBundle ( resourceBundleName ) );
    } // if ()
   
    mExcludedPropertySet = new HashSet<String>();
    mAdditionalExcludedPropertySet = new HashSet<String>();
    
    // populate set with names of property excluded...
    mExcludedPropertySet.addAll ( Arrays.asList ( this.getExcludedProperties() ) );
    
    if ( getAggregatorManager() != null ) {
      // The overridden properties of the aggregator manager are excluded only where a caller asks
      // for the additional check. This applies to item properties offered for qualifier
      // aggregation.
      mAdditionalExcludedPropertySet.addAll ( getAggregatorManager().getOverriddenProperties() );
    } // if ()
    
    // in the case where the repository is a GSA, add the listener to the repository
    if ( getCatalogTools().getCatalog() instanceof GSARepository ) {
      ((GSARepository) getCatalogTools().getCatalog()).addDynamicTypeChangeListeners ( this );
    } // if ()  
  } // doStartService


  //-------------------------------------
  // TargetingExpressionContext
  //-------------------------------------
  /**
   *  Return the bean info for the specified path.  This implementation will accept the 
   *  following paths:
   *  item, order, shippingGroup, sku, product, profile and locale.
   *  
   * @param pPath dotted representation of path to bean for which information is sought.
   * 
   * @return The DynamicBeanInfo for the specified path.
   * 
   * @see atg.beans.DynamicBeanInfo
   */
  public DynamicBeanInfo getBeanInfo ( String pPath )
    throws IllegalArgumentException, SecurityException, IntrospectionException
  {
    // Initialize our bean properties struct as null
    DynamicBeanInfo beanInfo = null ;

    // Retrieve the Map of cached DynamicBeanInfo objects
    Map<String, DynamicBeanInfo> beanInfoCache = getBeanInfos();
        
    // If there is no cache, create one
    if ( null == beanInfoCache ) {
      // The cache stays empty until this method or updateBeanInfoProperty stores the map.
      beanInfoCache = new HashMap<String, DynamicBeanInfo>();
    } // if()

    // Look for a cached instance for the property
    beanInfo = beanInfoCache.get ( pPath );

    // Infos are coerced before they are cached, so every cached info holds
    // CoercableIsExpertPropertyDescriptor instances that updateBeanInfoProperty can flip.
    if ( null == beanInfo ) {
      
      // Cache the bean properties using the path as the property
      beanInfo = populateBeanInfoForPath ( pPath );

      // Initialize Coercable and isExpert/Hidden properties
      beanInfo = coerceBeanInfoProperties ( beanInfo );

      // Add the cached property info
      beanInfoCache.put ( pPath, beanInfo );    

      // The cache map is created lazily, so it has to be stored back on the first miss for later
      // calls to find it.
      setBeanInfos ( beanInfoCache );
    } // if ()

    return beanInfo;
  } // getBeanInfo
  
  
  /**
   * Flushes the bean info cache for the specified path.
   * 
   * @param pPath Object path for which cached value will be invalidated.
   */
  public void invalidateBeanInfoCache ( String pPath )
  {
    // This does nothing when nothing has been cached yet. The next getBeanInfo for the path
    // rebuilds and re-coerces the info.
    if ( null != mBeanInfos ) {
    	mBeanInfos.remove ( pPath );
    }
    
  } // invalidateBeanInfoCache
  
  


  /**
   * Returns the dynamic bean info based on the path.
   * 
   * @param pPath dotted representation of path to bean for which information is sought.
   * 
   * @return the dynamic bean info based on the path.
   * 
   * @throws IllegalArgumentException if en error processing data happen.
   * @throws SecurityException if a security error happen.
   * @throws IntrospectionException if en error processing data happen.
   */
  protected DynamicBeanInfo populateBeanInfoForPath ( String pPath )
    throws IllegalArgumentException, SecurityException, IntrospectionException
  {
    Object o = null;
    
    if ( pPath.equals ( ITEM ) )  {
      o = getCommerceItemBeanInfo ( pPath, false );
    } else if ( pPath.equals ( ORDER ) )     {
      o = getOrderBeanInfo ( pPath );
    } else if ( pPath.equals ( SHIPPING_GROUP ) )     {
      o = getShippingGroupBeanInfo ( pPath );
    } else if ( pPath.equals ( SKU ) )     {
      o = getMergedSKUBeanInfo();
    } else if ( pPath.equals ( PRODUCT ) )     {
      o = getMergedProductBeanInfo();
    } else if ( pPath.equals ( PROFILE ) )     {
      o = getProfileItemDescriptor();
    } else if ( pPath.equals ( LOCALE ) )     {
      o = DynamicBeans.getBeanInfoFromType ( Locale.class );
    } // if ()

    // Paths other than the seven constants leave the result null. The profile path returns the
    // profile view's item descriptor, which this cast treats as a bean info.
    return ( DynamicBeanInfo ) o;
  } // populateBeanInfoForPath
  
  
  /**
   * Recursively modifies cached DynamicPropertyInfos to set their respective properties "isExpert" and "isHidden"
   * to 'false' if the pPropertyPath matches any of the underlying properties. This should show up
   * in the expression editor UI.
   * 
   * @param pPath - Property path that is mapped to the DynamicBeanInfo.
   * @param pPropertyName - Name of property to target updating.
   * 
   * @return - DynamicBeanInfo loaded and updated.
   *  
   * @throws IntrospectionException - if error occurs during introspection.
   *  
   */
  public DynamicBeanInfo updateBeanInfoProperty ( String pPath, String pPropertyName ) 
    throws IntrospectionException
  {
    DynamicBeanInfo beanInfo = null;
    
    // Retrieve the Map of cached DynamicBeanInfo objects
    Map<String, DynamicBeanInfo> beanInfoCache = getBeanInfos();    

    // A path that is not cached yet is built uncoerced here. recursiveUpdateBeanInfo coerces it
    // before any flag is set.
    if ( null == beanInfoCache || null == beanInfoCache.get ( pPath ) ) {
      
      // Requested path yet to be cached; populate bean info
      beanInfo = populateBeanInfoForPath ( pPath );
      
    } else {
      
      beanInfo = beanInfoCache.get ( pPath );
      
    } // if ()

    // First time in, will have a null property descriptor
    beanInfo = recursiveUpdateBeanInfo ( null, beanInfo, pPropertyName );

    // Add the cached property info
    if ( null == beanInfoCache ) {
      beanInfoCache = new HashMap<String, DynamicBeanInfo>();
    } // if()
    
    // The updated info replaces any cached one for the path, so later getBeanInfo calls return it
    // with its expert and hidden flags already cleared.
    beanInfoCache.put ( pPath, beanInfo );          
    setBeanInfos ( beanInfoCache );

    // Return the updated bean info
    return beanInfo;
    
  } // updateBeanInfoProperty


  /**
   * Populates bean info property component descriptors with a parent descriptor if provided.
   * The function will modify each parent property bean info from which the property path was
   * generated from.
   * 
   * @param pPropDesc - Parent property descriptor or null if at top level.
   * @param pBeanInfo - Bean info to search for property names.
   * @param pPropertyName - Property name to update (will be split based on period delimiter)
   * 
   * @return DynamicBeanInfo object updated.
   * 
   * @throws IntrospectionException if an error occurs during introspection.
   */
  public DynamicBeanInfo recursiveUpdateBeanInfo ( CoercableIsExpertPropertyDescriptor pPropDesc, DynamicBeanInfo pBeanInfo,
                                                   String pPropertyName )
    throws IntrospectionException
  {
    // A null property name leaves the bean info unchanged.
    if ( null != pPropertyName ) {
      int dotIndex = pPropertyName.indexOf ( SEPARATOR );
      String property = dotIndex >= 0 ?  pPropertyName.substring ( 0,dotIndex ) : pPropertyName;
  
      // Infos that are already PromotionPropertiesTyper.MapInfo are used as they are, so flags set
      // on earlier passes are kept. Any other info is rebuilt with coerced descriptors first.
      if ( !( pBeanInfo instanceof PromotionPropertiesTyper.MapInfo ) ) {
        pBeanInfo = coerceBeanInfoProperties ( pBeanInfo );
      } // if ()    
  
      // Retrieve the DynamicPropertyDescriptor
      CoercableIsExpertPropertyDescriptor propDesc = 
          ( CoercableIsExpertPropertyDescriptor ) pBeanInfo.getPropertyDescriptor ( property );
  
      // A segment that matches no property stops the walk silently, and nothing below it is
      // touched.
      if ( null != propDesc ) {
        propDesc.setExpert ( false );
        propDesc.setHidden ( false );
      
        if ( null != pPropDesc ) {
          // This registers the child descriptor with its parent. Coercing the parent's property
          // bean info can then substitute this unhidden descriptor for the plain one.
          pPropDesc.addToPropertyDescriptorsMap ( propDesc );
        } // if ()
  
        // A dotted name walks one level per call. For "a.b.c", "a" is unhidden here, then the call
        // recurses with "b.c" into the bean info of "a", and then with "c".
        if ( dotIndex >= 0 ) {
          String subProperty = pPropertyName.substring ( dotIndex + 1 );
          // The recursive call works on descriptors held by the property's own bean info, which
          // getPropertyBeanInfo caches. Its return value is not needed here, because the flags and
          // sub-descriptor links are set on those shared descriptor objects.
          recursiveUpdateBeanInfo ( propDesc, pBeanInfo.getPropertyDescriptor ( property ).getPropertyBeanInfo(), subProperty );
        } // if ()
      } // if ()
    } // if ()

    return pBeanInfo;
  } // recursiveUpdateBeanInfo


  /**
   * Returns a bean info instance whose property descriptors are all
   * CoercableIsExpertPropertyDescriptor instances.
   * 
   * @param pBeanInfo - Bean info to augment.
   * 
   * @return - DynamicBeanInfo with coerced property descriptors.
   * 
   * @throws IntrospectionException - if error occurs during introspection.
   */
  protected DynamicBeanInfo coerceBeanInfoProperties ( DynamicBeanInfo pBeanInfo  )
    throws IntrospectionException
  {

    // Retrieve the property names in the bean info
    String[] names = pBeanInfo.getPropertyNames();

    // Initialize the DynamicPropertyDescriptor holder
    CoercableIsExpertPropertyDescriptor updatedDesc = null;

    // Initialize the Map for the new DynamicPropertyDescriptor(s)
    Map<String, DynamicPropertyDescriptor> updatedProps = new HashMap<String, DynamicPropertyDescriptor> ( names.length );
    
    for ( String name : names ) {
      
      DynamicPropertyDescriptor dpd = pBeanInfo.getPropertyDescriptor ( name );

      
      // Descriptors that are already coercable are kept as they are, so expert and hidden flags
      // cleared on an earlier pass are not reset.
      if ( dpd instanceof CoercableIsExpertPropertyDescriptor ) {
        updatedProps.put ( name, dpd );
      
      } else if ( dpd instanceof RepositoryPropertyDescriptor ) {

        RepositoryPropertyDescriptor rpd = ( RepositoryPropertyDescriptor ) dpd;
        
        // Map parent property descriptor to a Coercable- and isExpert/Hidden-enabled descriptor 
        updatedDesc = new CoercableIsExpertPropertyDescriptor ( rpd );

        // If the property descriptor is a repository property, test for context membership descriptor
        // to enable its visibility in PromotionExpressionContext
        RepositoryItemDescriptor itemDesc = rpd.getItemDescriptor();

        if ( itemDesc != null ) {
          
          RepositoryPropertyDescriptor cpd = itemDesc.getContextMembershipProperty();

          // The context membership property of the owning item descriptor is always made visible
          // in the editor. Other repository properties keep the flags of the copied descriptor.
          if ( ( cpd != null ) && cpd.getName().equals ( name )  ) {
            updatedDesc.setExpert ( false );
            updatedDesc.setHidden ( false );
          } // if ()

        } // if ()

        
        // Set the original descriptor permitting property overrides to affect any
        // op not handled by our implementing coercable functions; retain a reference
        // to this context to retrieve values from kit resource bundle.
        updatedDesc.setOriginalPropDescriptor ( dpd );
        updatedDesc.setContextService ( this );

        // Add modified property descriptor to map for coercion
        updatedProps.put ( name, updatedDesc );
        
      } else {
        // Map parent property descriptor to a Coercable- and isExpert/Hidden-enabled descriptor 
        updatedDesc = new CoercableIsExpertPropertyDescriptor ( dpd.getName(), dpd.getPropertyType() );
        updatedDesc.setDisplayName ( dpd.getDisplayName() );
        updatedDesc.setShortDescription ( dpd.getShortDescription() );

        // Set the original descriptor permitting property overrides to affect any
        // op not handled by our implementing coercable functions; retain a reference
        // to this context to retrieve values from kit resource bundle.
        updatedDesc.setOriginalPropDescriptor ( dpd );
        updatedDesc.setContextService ( this );
  
        // Add modified property descriptor to map for coercion
        updatedProps.put ( name, updatedDesc );      
      }

    } // for()

    // Reflect the modified properties into a new DynamicBeanInfo object.
    return new PromotionPropertiesTyper().getBeanInfoFromType ( updatedProps );

  } // coerceBeanInfoProperties  
  


  /**
   * @param pPath - Property Name or Path resulting in a bean path
   * 
   * @return - The bean description
   */
  public String getBeanDescription ( String pPath )  
  {
    // The description is the path unchanged.
    return pPath ;
  } // getBeanDescription

  
  /**
   * This class method returns bean info for a commerce item valid for a pricing rule.
   * 
   * @param pPath dotted representation of path to bean for which information is sought. 
   * Initialized by the caller.
   * @param pAdditionalExcludedPropertiesCheck true if the additional excluded properties should also be filtered out.
   * 
   * @return - the bean info for a commerce item valid for a pricing rule if succeeds otherwise null.
   * 
   */
  public DynamicBeanInfo getCommerceItemBeanInfo ( String pPath, boolean pAdditionalExcludedPropertiesCheck )
  {
    
    try {
      
      OrderTools orderTools = getOrderTools();

      // The commerce item info is built for the default commerce item type only. The properties of
      // its repository item descriptor are matched against the class mapped to that type.
      String defaultCommerceItem = orderTools.getDefaultCommerceItemType();
      
      String commerceItemDescriptorName =
          orderTools.getItemDescriptorForCommerceItemType ( defaultCommerceItem );
      
      Repository orderRepository = orderTools.getOrderRepository();
            
      RepositoryItemDescriptor orderItemDescriptor =
          orderRepository.getItemDescriptor ( commerceItemDescriptorName );
      
      DynamicPropertyDescriptor descriptors[] = orderItemDescriptor.getPropertyDescriptors();
      
      Properties classMap = orderTools.getCommerceItemTypeClassMap();
      
      String className =  ( String ) classMap.get ( defaultCommerceItem );

      // If the class map has no entry for the type, this throws. The catch below then logs the
      // error and the method returns null.
      Class<?> itemClass = Class.forName ( className );

      return getCoercableBeanInfo ( descriptors, pPath, itemClass, pAdditionalExcludedPropertiesCheck );
      
    } catch ( Exception exc ) {
      
      // Any failure on the way is logged, not thrown, and callers get null.
      if ( isLoggingError() ) {
        logError ( exc );
      } // if ()
      
    } // catch ()
    
    return null;
    
  } // getCommerceItemBeanInfo


  /**
   * This class method returns bean info for an order valid for a pricing rule.
   * 
   * @param pPath - dotted representation of path to bean for which information is sought.
   * 
   * @return the bean info for an order if succeeds otherwise null.
   */
  public DynamicBeanInfo getOrderBeanInfo ( String pPath )
  {

    try {

      OrderTools orderTools = getOrderTools();
      // As for commerce items, only the default order type and its mapped class are used.
      String defaultOrder = orderTools.getDefaultOrderType();
      String orderItemDescriptorName = orderTools.getItemDescriptorForOrderType ( defaultOrder );
      Repository orderRepository = orderTools.getOrderRepository();       
      RepositoryItemDescriptor orderItemDescriptor = orderRepository.getItemDescriptor ( orderItemDescriptorName );      
      DynamicPropertyDescriptor descriptors[] = orderItemDescriptor.getPropertyDescriptors();
      Properties classMap = orderTools.getOrderTypeClassMap();      
      String className =  ( String ) classMap.get ( defaultOrder );
      Class<?> orderClass = Class.forName ( className );

      return getCoercableBeanInfo ( descriptors, pPath, orderClass, false );

    } catch ( Exception exc ) {
      
      if ( isLoggingError() ) {
        logError ( exc );
      } // if ()
      
    } // catch()
    
    return null;
    
  } // getOrderBeanInfo
  
  
  /**
   * This class method returns bean info for a shipping group valid for a pricing rule.
   * 
   * @param pPath - Dotted representation of path to bean for which information is sought.
   * 
   * @return the bean info for a shipping group if succeeds otherwise null.
   */
  public DynamicBeanInfo getShippingGroupBeanInfo ( String pPath )
  {
    
    try {

      OrderTools orderTools = getOrderTools();
      
      // Only the default shipping group type and its mapped class are used.
      String defaultShipping = orderTools.getDefaultShippingGroupType();
      
      String shippingGroupDescriptorName =
          orderTools.getItemDescriptorForShippingType ( defaultShipping );

      Repository orderRepository = orderTools.getOrderRepository();        
      RepositoryItemDescriptor orderItemDescriptor = orderRepository.getItemDescriptor ( shippingGroupDescriptorName );      
      DynamicPropertyDescriptor descriptors[] = orderItemDescriptor.getPropertyDescriptors();
      Properties classMap = orderTools.getShippingTypeClassMap();      
      String className =  ( String ) classMap.get ( defaultShipping );
      Class<?> shippingClass = Class.forName ( className );

      return getCoercableBeanInfo ( descriptors, pPath, shippingClass, false );
      
    } catch ( Exception exc ) {
      
      if ( isLoggingError() ) {
        logError ( exc );
      } // if ()
      
    } // catch()
    
    return null;
    
  } // getShippingGroupBeanInfo


  /**
   * This class method returns bean info for bean info valid for a pricing rule.
   * 
   * @param pDescriptors - Repository fragment property descriptors.
   * @param pPath - Base path mapping to bean to supply
   * @param pClass - Class instance to use when generating bean info.
   * @param pAdditionalExcludedPropertiesCheck - true if the additional excluded properties should also be filtered out.
   * 
   * @return a coerced instance of the repository bean info for the supplied class if 
   * succeeds otherwise null.
   */
  public CoercableBeanInfo getCoercableBeanInfo ( DynamicPropertyDescriptor pDescriptors[], 
          String pPath, Class<?> pClass, boolean pAdditionalExcludedPropertiesCheck )
  {
    
    try {

      // A null descriptor array or class yields null without an exception.
      if ( ( null == pDescriptors ) || ( null == pClass ) ) {
        if ( isLoggingDebug() ) {
          logDebug ( "Null parameters" );
        } // if ()
        
        return null;
        
      } // if ()
      
      // Introspect the class for basic property descriptors
      DynamicBeanInfo beanInfo = DynamicBeans.getBeanInfoFromType ( pClass );
      
      // Instantiate a CoercableBeanInfo object to return
      CoercableBeanInfo coercedBeanInfo = new CoercableBeanInfo ( beanInfo );

      // Create the property descriptor instances for this class from the repository bean info
      for ( DynamicPropertyDescriptor propDesc : pDescriptors ) {
        
        // Ensure that only properties that are included as part of the introspected class are included in the coercion
        if ( null != coercedBeanInfo.getPropertyDescriptor ( propDesc.getName() ) ) {
          // Only repository properties that are also bean properties of the introspected class are
          // added. Repository-only properties therefore never reach the editor.
          coercedBeanInfo.addPropertyDescriptor ( propDesc );
        }
        
      } // for()
  
      // store the prefix for the given bean info
      //
      String prefix = ( String )  getItemPrefixMap().get ( pPath );
      
      if ( prefix == null ) {
        
        // Without a prefix mapping the path plus a dot is used. For the path "order" and a
        // property "total", the name checked against the exclusion lists is "order.total".
        prefix = pPath + '.';
        
      } // if ()
  
      // now walk through the properties and remove those that are not allowed
      boolean propertyRemoved = false;
      
      for ( DynamicPropertyDescriptor propDesc : coercedBeanInfo.getPropertyDescriptors() ) {

        String propDescName = propDesc.getName();
        
        // No type check is done here, so only the exclusion lists remove properties. The
        // additional set applies only when the caller asks for it.
        if ( !isPropertyAllowed ( propDesc, prefix + propDescName, false, false, pAdditionalExcludedPropertiesCheck ) ) {
          
          propertyRemoved = true;
          
          // Removal goes through the property map, so the removed names are absent from the
          // returned bean info.
          coercedBeanInfo.getPropertyMap().remove ( propDescName );
          
        } // if ()
        
      } // for()

      return coercedBeanInfo;
      
    } catch ( Exception exc ) {
    	
      if ( isLoggingError() ) {
        logError ( exc );
      } // if ()
      
    } // catch ()
      
    return null;
    
  } // getCoercableBeanInfo

  
  /**
   * This class method returns bean info for a profile valid for a pricing rule.
   * 
   * @return the item descriptor of the profile repository default view if succeeds otherwise null.
   */
  public RepositoryItemDescriptor getProfileItemDescriptor ()
  {

    try {

      Repository repository = getProfileTools().getProfileRepository();
      
      // The profile info comes from the repository's default view, so other profile item types are
      // not offered.
      RepositoryView view = repository.getView ( repository.getDefaultViewName() );
      
      return view.getItemDescriptor();

    } catch ( Exception exc ) {
      
      if ( isLoggingError() ) {
        logError ( exc );
      } // if ()
      
    } // catch ()
    
    return null;
    
  } // getProfileItemDescriptor


  /**
   * @return the catalog bean info for a product
   */
  public DynamicBeanInfo getMergedProductBeanInfo ()
  {
    return getMergedCatalogBeanInfo ( getCatalogTools().getProductBeanInfos() );
  } // getMergedProductBeanInfo

  
  /**
   * @return the catalog bean info for a sku
   */
  public DynamicBeanInfo getMergedSKUBeanInfo ()
  {
    return getMergedCatalogBeanInfo ( getCatalogTools().getSKUBeanInfos() );
  } // getMergedSKUBeanInfo
  

  /**
   * @param pBeanInfos Map of catalog item descriptors.
   * 
   * @return the merged catalog bean info
   */
  private DynamicBeanInfo getMergedCatalogBeanInfo ( Map pBeanInfos )
  {
    // The LinkedHashSet drops duplicates and keeps order. The configured descriptors come first
    // and their subtypes follow, each descriptor once.
    Collection<RepositoryItemDescriptor> infos = new LinkedHashSet<RepositoryItemDescriptor>
        ( pBeanInfos.values () );
    
    // This call treats the map's values as GSAItemDescriptor instances.
    infos.addAll ( getAllSubtypeItemDescriptors ( pBeanInfos.values() ) );

    DynamicBeanInfo[] infoArray = new DynamicBeanInfo[infos.size()];
    
    infos.toArray ( infoArray );
    
    // The merged info offers the properties of all these descriptors under one product or sku
    // path.
    return new MergedDynamicBeanInfo ( infoArray );
    
  } // getMergedCatalogBeanInfo
  

  /** 
   * @param pItemDescriptors Collection of items repository item descriptor.
   * 
   * @return Collection of RepositoryItemDescriptor 
   */
  private Collection<RepositoryItemDescriptor> getAllSubtypeItemDescriptors ( 
                                                      Collection<GSAItemDescriptor> pItemDescriptors )
  {
    Collection<RepositoryItemDescriptor> itemTypes = new LinkedHashSet<RepositoryItemDescriptor>();
    
    Collection<RepositoryItemDescriptor> subTypes = null;
    
    for ( GSAItemDescriptor pItemDescriptor : pItemDescriptors ) {
      
      try {
        
        // A descriptor whose subtypes cannot be read is logged at debug level and skipped. The
        // loop goes on with the rest.
        subTypes = RepositoryUtils.getAllSubtypeItemDescriptors ( pItemDescriptor );
        
        if ( subTypes != null ) {
          
          itemTypes.addAll ( RepositoryUtils.getAllSubtypeItemDescriptors ( pItemDescriptor ) );
          
        } // if ()
        
      } catch ( RepositoryException re ) {
        
        if ( isLoggingDebug() ) {
          logDebug ( "getAllSubtypeItemDescriptors; sub types could not be determine for "
                     + pItemDescriptor.getItemDescriptorName() );
        } // if ()
        
      } // catch ()
    
    } // for ()
    
    return itemTypes;
    
  } // getAllSubtypeItemDescriptors
  
  
  //-------------------------------------
  /**
   * Load and return a collection of context-related data as a map.
   * 
   * @param pContextDataKey specify which data to load.
   * 
   * @return collection of context-related data.
   */
  public Object getContextData ( String pContextDataKey ) {
    // The cache map is created lazily and stored back only when an entry is added. Each key, such
    // as qualifierAggregator or targetAggregator, is cached separately until a refresh or a
    // catalog type change clears the map.
    Map contextDataCache = mContextDataCache;
    boolean refreshCache = false;
    
    // Refresh the cached data when the user locale has changed
    Locale requestLocale = ServletUtil.getUserLocale();
    if ( null == getUserLocale() ) {

      // The stored locale is set on the first call and updated whenever the request locale
      // differs from it.
      mUserLocale = requestLocale;
      
    } else if ( !mUserLocale.equals ( requestLocale ) ) {

      // Once the request locale differs from the stored one, the entries cached for the old
      // locale are dropped and the requested key is rebuilt on this call.
      mUserLocale = requestLocale;
      contextDataCache = null;
      refreshCache = true;

    } // if ()
    
    // Find out if a cached version of the necessary is available
    if ( null == contextDataCache ) {

      contextDataCache = new HashMap();
      
    } // if()
    
    Object contextData = contextDataCache.get ( pContextDataKey );

    // populateContextData returns null for any key other than the two aggregator keys. Such keys
    // are looked up again on every call because a null value never counts as cached.
    if ( ( null == contextData ) || refreshCache ) {
      
      contextData = populateContextData ( pContextDataKey );      
      contextDataCache.put ( pContextDataKey, contextData );
      mContextDataCache = contextDataCache;  // put the map in the cache
      
    } // if ()

    return contextData;
    
  } // getContextData


  /**
   * <p>Populates a Map of aggregator data based on the pContextDataKey String
   * provided.
   * 
   * <p>The allowed values for pContextDataKey are:
   * - qualifierAggregator    : property aggregators along with any applicable operations and related properties.
   * - targetAggregator       : target aggregators; mirrors the above but discrete from
   *                          : qualifier context in order to fine tune the list of related properties.
   * 
   * @param pContextDataKey - describe which set of properties and information are needed as a Map
   * 
   * @return a Map of attribute maps keyed by aggregator key, or null for any other key.
   */
  private Object populateContextData ( String pContextDataKey ) {
    Object contextData = null;

    if ( pContextDataKey.equals ( QUALIFIER_AGGREGATOR ) )  {

      // Retrieve the map, persist into cache
      contextData = getQualifierAggregatorData();

    } else if ( pContextDataKey.equals ( TARGET_AGGREGATOR ) ) {
      // used only by target part of a promotion

      contextData = getTargetAggregatorData();

    } // if ()

    return contextData;
    
  } // populateContextData


  /**
   * Retrieves the qualifier aggregator map
   * @return the qualifier aggregator properties
   */
    protected Map< String, Map > getQualifierAggregatorData()
  {
    Map< String, Map > operationsData = getQualifierAggregatorOperationData();
    Map< String, Map > numericProperties = getQualifierAggregatorNumericPropertyData();
    Map< String, Map > mergedAggregatorData = new LinkedHashMap<String, Map>();
    
    // A _SELECT_ entry goes first, and the LinkedHashMap keeps it ahead of the operation and
    // property combinations. The target list has no such entry.
    mergedAggregatorData.put ( SELECT_PROPERTY_NAME,
        createAttributeMap ( LOCALIZED_NAME, getStringResource ( RESOURCE_KEY_PROPERTY_PREFIX + SELECT_PROPERTY_NAME,
                SELECT_PROPERTY_NAME, false ) ) );
    
    // Combinations are added in operation order, with each operation's properties following in
    // their own order.
    mergeAggregatorData ( mergedAggregatorData, operationsData, numericProperties );

    return mergedAggregatorData;
    
  } // getQualifierAggregatorData


  /**
   * Retrieves the target aggregator map
   * @return the target aggregator properties
   */
  protected Map< String, Map > getTargetAggregatorData()
  {
    Map< String, Map > operationsData = getTargetAggregatorOperationData();
    Map< String, Map > numericProperties = getTargetAggregatorNumericPropertyData();
    Map< String, Map > mergedAggregatorData = new LinkedHashMap<String, Map>();
    
    mergeAggregatorData ( mergedAggregatorData, operationsData, numericProperties );

    return mergedAggregatorData;
    
  } // getTargetAggregatorData


  /**
   * <p>Support method for the get*AggregatorData methods
   * 
   * <p>Takes a Map of Maps containing operation meta data and a Map of Maps containing
   * aggregated property meta data (all localized and ready for rendering) and combines
   * each operation with each numeric property for which the AggregatorManager reports
   * a valid operation. The localized name of each combination is taken from the resource
   * "aggregatorOperation[&lt;operation&gt;]aggregatorInfo[&lt;property&gt;]" if it exists,
   * otherwise it is built from the operation and property localized names. Each combination
   * is put into the supplied merged map under that resource key.
   * 
   * @param pMergedAggregatorData - Existing resultant aggregator properties and information.
   * @param pOperationsData - Map of valid aggregation operations for an aggregate property of a numeric property.
   * @param pNumericProperties - Map of valid aggregate numeric properties to apply aggregation operation to.
   */
  protected void mergeAggregatorData ( Map < String, Map > pMergedAggregatorData,
                                       Map < String, Map > pOperationsData,
                                       Map < String, Map > pNumericProperties ) {
    
    // If either map is null, nothing is added and the merged map keeps only what the caller put
    // in.
    if ( null != pOperationsData && null != pNumericProperties ){

      for ( String operationKey : pOperationsData.keySet() ) {

        for ( String numericProperty : pNumericProperties.keySet() ) {

          String numericPropertyKey = numericProperty;
          
          // Property names such as item, product or sku properties are checked against the
          // operation under the single property aggregator key, not under their own names.
          if ( getAggregatorManager().isPropertyAggregator ( numericPropertyKey ) ) {

            numericPropertyKey = getAggregatorManager().getPropertyAggregatorKey();

          } // if ()

          if ( getAggregatorManager().isValidOperation ( operationKey, numericPropertyKey ) ) {
            
            Map<String, Object> operationData = pOperationsData.get ( operationKey );
            String operationDisplayName = null;

            if ( operationData.containsKey ( LOCALIZED_NAME ) ) {
              operationDisplayName = ( String ) operationData.get ( LOCALIZED_NAME );
            } // if ()

            Map<String, Object> numericData = pNumericProperties.get ( numericProperty );
            String numericDisplayName = null;
            if ( numericData.containsKey ( LOCALIZED_NAME ) ) {
              numericDisplayName = ( String ) numericData.get ( LOCALIZED_NAME );
            } // if ()

            // For an operation key "op" and a property "p", the key is
            // "aggregatorOperation[op]aggregatorInfo[p]". It is used both as the resource key and
            // as the map key, so a repeated pair overwrites the earlier entry.
            String mergedResourceKey = 
              "aggregatorOperation[" + operationKey + "]" + "aggregatorInfo[" + numericProperty + "]";
            
            // A null fallback makes a missing resource come back as null, which selects the built
            // name below.
            String mergedResourceValue = getStringResource ( mergedResourceKey, null, false );           

            // Each combination gets its own attribute map so the numeric entry stays unchanged
            Map<String, Object> mergedData = new HashMap<String, Object> ( numericData );

            if ( null != mergedResourceValue ) {
              
              mergedData.put ( LOCALIZED_NAME, 
                                mergedResourceValue );
              
            } else {
              
              // The built name is the operation name, a space, then the property name.
              mergedData.put ( LOCALIZED_NAME, 
                                operationDisplayName + " " + numericDisplayName );
              
            } // if ()

            pMergedAggregatorData.put ( mergedResourceKey, mergedData );
            
          } // if ()
          
        } // for()
        
      } // for()
      
    } // if ()

  } // mergeAggregatorData


  /**
   * <p>Populates and returns a Map of Maps of valid qualifier aggregator operations, taken from
   * the AggregatorManager, with the total operation first. Each entry holds the localized
   * operation name. The combined names of operation and property may be overridden by
   * resources named in the following format: 
   * 
   * <pre>
   * aggregatorOperation[&lt;operation&gt;]aggregatorInfo[&lt;property&gt;]
   * </pre>
   * 
   * @return Map of localized operations keyed by operation name.
   */
  protected HashMap < String, Map >  getQualifierAggregatorOperationData()
  {
    // The LinkedHashMap keeps the total operation first. The remaining operations follow sorted by
    // key, because localizeCollection returns a TreeMap.
    HashMap < String, Map > operationsData = new LinkedHashMap < String, Map > ();
    Set<String> operations = getAggregatorManager().getOperations();
    String totalOperationName = getAggregatorManager().getTotalOperationName();
    // The total operation is taken out so it is not listed a second time after being put first.
    operations.remove ( totalOperationName );
    operationsData.put ( totalOperationName, 
                         createAttributeMap ( LOCALIZED_NAME, 
                                              getStringResource ( RESOURCE_KEY_PROPERTY_PREFIX + totalOperationName,
                                                                  totalOperationName, false ) ) );    
    operationsData.putAll ( localizeCollection ( operations, RESOURCE_KEY_PROPERTY_PREFIX ) );

    return operationsData;
    
  } // getQualifierAggregatorOperationData


  /**
   * <p>Populates the qualifier numeric properties: the quantity aggregator first, then the
   * other aggregator keys and, when a property aggregator is available, the allowed
   * item, product and sku properties.
   * 
   * @return Map of localized numeric properties.
   */
  protected Map < String, Map > getQualifierAggregatorNumericPropertyData()
  {
    
    if ( isLoggingDebug() ) {
      logInfo ( "Entered getQualifierAggregatorNumericPropertyData" );
    } // if ()
    
    Map < String, Map > numericProperties = new LinkedHashMap < String, Map > ();     
    String propertyAggregatorKey = getAggregatorManager().getPropertyAggregatorKey();
    String quantityAggregatorKey = getAggregatorManager().getQuantityAggregatorKey();
    Set<String> aggregatorKeys = 
        getAggregatorManager().getAggregatorKeys();

    // The quantity key is taken out so it is listed only once, as the first entry.
    aggregatorKeys.remove ( quantityAggregatorKey );
    
    numericProperties.put ( quantityAggregatorKey, 
                            createAttributeMap ( LOCALIZED_NAME, 
                                         getStringResource ( RESOURCE_KEY_PROPERTY_PREFIX + quantityAggregatorKey,
                                                             quantityAggregatorKey, false ) ) );

    // Item, product and sku properties are offered only when the manager has a property
    // aggregator. The property key itself is not listed as an entry.
    if ( aggregatorKeys.contains ( propertyAggregatorKey ) ) {

      aggregatorKeys.remove ( propertyAggregatorKey );
      numericProperties.putAll ( localizeCollection ( aggregatorKeys, RESOURCE_KEY_PROPERTY_PREFIX ) );

      Map<String, String> prefixes = getItemPrefixMap(); 
      // Item properties are built fresh with the additional exclusions applied. Product and sku
      // come from the cached getBeanInfo infos.
      numericProperties.putAll ( generatePropertyNames ( getCommerceItemBeanInfo ( ITEM, true ), 
                                                         prefixes.get ( ITEM ),
                                                         getStringResource ( RESOURCE_KEY_BEAN_PREFIX + ITEM, 
                                                                             ITEM, true ) + SEPARATOR ) );
      try {

        numericProperties.putAll ( generatePropertyNames ( getBeanInfo ( PRODUCT ), 
                                                           prefixes.get ( PRODUCT ),
                                                           getStringResource ( RESOURCE_KEY_BEAN_PREFIX + PRODUCT, 
                                                                               PRODUCT, true ) + SEPARATOR ) );
      } catch ( IntrospectionException intrE ) {

        if ( isLoggingDebug() ) {
          logInfo ( "An error occurred whilst retrieving product properties." );
        } // if ()

      } // catch ()
      
      try {
        
        numericProperties.putAll ( generatePropertyNames ( getBeanInfo ( SKU ), 
                                                           prefixes.get ( SKU ),
                                                           getStringResource ( RESOURCE_KEY_BEAN_PREFIX
                                                                               + SKU, SKU, true ) + SEPARATOR ) );

      } catch ( IntrospectionException intrE ) {

        if ( isLoggingDebug() ) {
          logInfo ( "An error occurred whilst retrieving sku properties." );
        } // if ()

      } // catch ()
      
    } else  {
      
      // Without a property aggregator, the remaining aggregator keys are listed sorted by key
      // after the quantity entry.
      numericProperties.putAll ( localizeCollection ( aggregatorKeys, RESOURCE_KEY_PROPERTY_PREFIX ) );

    } // if ()

    if ( isLoggingDebug() ) {
      logInfo ( "Leaving getQualifierAggregatorNumericPropertyData" );
    } // if ()

    return numericProperties;
    
  } // getQualifierAggregatorNumericPropertyData


  /**
   * Replaces the values in the supplied collection with a localized map.
   * 
   * @param pCollection Collection
   * @param pResourceKeyPrefix String
   * 
   * @return Map
   */  
  protected Map < String, Map > localizeCollection ( Collection < String > pCollection,
                                                           String pResourceKeyPrefix )
  {
    // The TreeMap sorts entries by key, not by display name. Each display name comes from
    // promotion.property.<key>, or is the key itself when that resource is missing.
    Map < String, Map > localizedCollection = new TreeMap < String, Map > ();

    for ( String property : pCollection ) {

      localizedCollection.put ( property, 
                                createAttributeMap ( LOCALIZED_NAME, 
                                                     getStringResource ( pResourceKeyPrefix
                                                           + property, property, false ) ) );
    } // for()
    
    return localizedCollection;

  } // localizeCollection


  /**
   * Generates properties based on the supplied prefix and display prefix from
   * the provided DynamicBeanInfo.
   * 
   * @param pDynamicBeanInfo DynamicBeanInfo
   * @param pPropertyPrefix String
   * @param pDisplayPrefix String
   * 
   * @return Map
   */  
  protected Map < String, Map > generatePropertyNames ( DynamicBeanInfo pDynamicBeanInfo,
                                                              String pPropertyPrefix,
                                                              String pDisplayPrefix )
  {
    
    Map < String, Map > properties = new TreeMap < String, Map > (); 

    List<DynamicPropertyDescriptor> propertyDescriptors = Arrays.asList ( pDynamicBeanInfo.getPropertyDescriptors() );
    
    if ( propertyDescriptors != null ) {

      StringBuilder fullPropName = new StringBuilder(); 
      
      for ( DynamicPropertyDescriptor propertyDescriptor : propertyDescriptors ) {

        // The exclusion lists are checked against the bare property name here. A type check is
        // applied, so only numeric properties are offered.
        if ( isPropertyAllowed ( propertyDescriptor, propertyDescriptor.getName(), false, true, true ) ) {
          
          fullPropName.append ( pDisplayPrefix );
          // For a display prefix "item.", a property "price" with no resource gives the display
          // name "item.price". The map key is the property prefix followed by "price".
          fullPropName.append ( getStringResource ( RESOURCE_KEY_PROPERTY_PREFIX + propertyDescriptor.getName(),
                                                    propertyDescriptor.getName(), false ) );
          Map < String, Object > attributes = createAttributeMap ( LOCALIZED_NAME, fullPropName.toString() ); 
          attributes.put ( PROPERTY_TYPE, propertyDescriptor.getPropertyType() ); 
          properties.put ( pPropertyPrefix + propertyDescriptor.getName(), attributes );

        } // if ()

        // The builder is reused, so it is emptied after every descriptor, also for descriptors
        // that were skipped.
        fullPropName.setLength ( 0 );
        
      } // for ()
      
    } // if ()
    
    return properties;
    
  } // generatePropertyNames


  /**
   * <p>Populates and returns a Map of Maps holding only the total operation, for use
   * as target aggregator operation.
   * 
   * @return Map of the localized total operation.
   */
  protected Map < String, Map > getTargetAggregatorOperationData()
  {
    // The target side offers the total operation only.
    Map < String, Map > operations = new LinkedHashMap < String, Map > (1);
    String totalOperationName = getAggregatorManager().getTotalOperationName();
    operations.put ( totalOperationName, 
                     createAttributeMap ( LOCALIZED_NAME, 
                                          getStringResource ( RESOURCE_KEY_PROPERTY_PREFIX + totalOperationName,
                                                              totalOperationName, false ) ) );
    
    return operations;
    
  } // getTargetAggregatorOperationData


  /**
   * <p>Populates and returns a Map of Maps holding only the quantity aggregator, for use
   * as target aggregator numeric property.
   * 
   * @return Map of the localized quantity aggregator.
   */  
  protected Map< String, Map > getTargetAggregatorNumericPropertyData()
  {
    // The target side offers the quantity aggregator only, so its combinations are limited to what
    // isValidOperation allows for total and quantity.
    Map < String, Map > numericProperties = new LinkedHashMap < String, Map > (1);
    String quantityAggregatorKey = getAggregatorManager().getQuantityAggregatorKey();
    numericProperties.put ( quantityAggregatorKey, 
                            createAttributeMap ( LOCALIZED_NAME, 
                                         getStringResource ( RESOURCE_KEY_PROPERTY_PREFIX + quantityAggregatorKey,
                                                             quantityAggregatorKey, false ) ) );
    
    return numericProperties;
    
  } // getTargetAggregatorNumericPropertyData


  protected Map<String, Object> createAttributeMap ( String key, Object value ) {
    // A new mutable map is returned each time, so callers may add entries such as PROPERTY_TYPE.
    Map<String, Object> attributes = new HashMap<String, Object> (1);
    attributes.put ( key, value );
    
    return attributes;
    
  } // createAttributeMap


  /**
   * Test to determine whether or not a target property descriptor is constrained
   * by the list of excludedProperties or, when type checking is requested, by its
   * absence in the allowedTypes.
   * 
   * @param pDesc Property DynamicPropertyDescriptor both interfaces being covered
   * @param pName Property name
   * @param pIsMandatory true indicates that the property cannot be removed by the exclusion lists
   * @param pTypeCheck true indicates check to be done on the property type otherwise false
   * @param pAdditionalExcludedPropertiesCheck true if the additional excluded properties should also be checked.
   * 
   * @return boolean True if property is allowed otherwise false
   */
  protected boolean isPropertyAllowed ( DynamicPropertyDescriptor pDesc, String pName, 
                              boolean pIsMandatory, boolean pTypeCheck, boolean pAdditionalExcludedPropertiesCheck )
  {
    boolean isAllowed = true;
    
    // Mandatory properties skip both exclusion lists. The additional set is checked only when its
    // flag is true.
    if ( !pIsMandatory && ( 

        ( mExcludedPropertySet != null &&
          mExcludedPropertySet.contains ( pName ) ) ||
          
        ( pAdditionalExcludedPropertiesCheck == true &&
          mAdditionalExcludedPropertySet != null &&
          mAdditionalExcludedPropertySet.contains ( pName ) ) 
        
     ) ) {

      if ( isLoggingDebug() ) {
        logDebug ( "EXCLUDED property: " + pName );
      } // if ()
        
      isAllowed =  false;
      
    } else if ( pTypeCheck  ) {

      // The descriptor is read only when the type is checked. Without a type check it is not used.
      Class<?> propertyType = pDesc.getPropertyType();
      
      // Map-typed properties are never allowed when types are checked.
      if ( Map.class.isAssignableFrom ( propertyType ) ) {
        // exclude Map properties
        return false;
      } // if ()

      // for multivalued properties, set the property type
      // to be the component's property type
      //
      if ( pDesc.isMultiValued() ) {
        
        // A multi-valued property is judged by its element type. A list of Integer values
        // therefore passes as numeric.
        propertyType = pDesc.getComponentPropertyType();
        
      } // if ()
      
      // if it is Object, then nothing tells us whether
      // it should be numeric, so it must be disallowed
      if ( propertyType == Object.class ) {
        
        return false;
        
      } else if ( getAllowedTypes() != null ) {
        
        boolean found = false;
        
        // exclude allowed types not in the list...
        for ( Class<?> type : getAllowedTypes() ) {

          // Assignability lets wrappers such as Integer pass through Number and a primitive int
          // through int.class. With the default list a primitive boolean or byte is rejected.
          if ( type.isAssignableFrom ( propertyType ) ) {

            found = true;
            
            break;
            
          } // if ()
          
        } // for()
        
        if ( !found ) {
          
          if ( isLoggingDebug() ) {
            
            logDebug ( "EXCLUDED property by type: " + pName + " type=" + propertyType.getName() );
            
          } // if ()
        
          return false;
          
        } // if ()
        
      } // if ()
      
    } // if ()

    return isAllowed;
    
  } // isPropertyAllowed
  

  /**
   * Convenience method that wraps a lookup to the resource bundle to
   * acquire the supplied resource name if it exists and automatically
   * returns that or a supplied backup name.
   * 
   * @param pResourceName String resource key to be retrieved based on naming convention.
   * @param pAlternativeName String Alternate name to supply if/when the resource lookup fails.
   * @param pToLowercase true if the returned string should be converted to lower case.
   * 
   * @return String
   */
  public String getStringResource ( String pResourceName, String pAlternativeName, boolean pToLowercase ) {
    String stringResource;
    
    try {
      
      // The lookup uses the localized bundle, so the result follows the current request locale.
      stringResource = getLocalizedResourceBundle().getString ( pResourceName );
      
    } catch ( MissingResourceException exc ) {
      
      // A missing key gives the fallback, which may be null. mergeAggregatorData relies on that
      // null to detect an absent resource.
      stringResource = pAlternativeName;
      
    } // catch ()
    
    // Lowercasing is skipped for a null result.
    if ( null != stringResource && pToLowercase ) {
      return stringResource.toLowerCase();
    }
    
    return stringResource;
    
  } // getStringResource
  
  
  /**
   * CoercableIsExpertPropertyDescriptor
   * 
   * Internal class containing property path data and delegating calls contained in local
   * method expressions to the original property descriptor 
   */
  protected static class CoercableIsExpertPropertyDescriptor extends 
    RepositoryPropertyDescriptor 
  {
	private static final long serialVersionUID = 1L;
    /** Property descriptor sub-properties/components. */
    protected Map<String, CoercableIsExpertPropertyDescriptor> mSubPropertyDescriptors =
      new HashMap<String, CoercableIsExpertPropertyDescriptor> ();

    /**
     * Get the coercable-enabled property descriptors.
     * 
     * @return the map of sub-these CoercableIsExpertPropertyDescriptor
     * component instances.
     */
    public Map<String, CoercableIsExpertPropertyDescriptor>
      getSubPropertyDescriptors () 
    {
      return mSubPropertyDescriptors;
    } // getSubPropertyDescriptors

    /**
     * Set the coercable-enabled property descriptors.
     * 
     * @param pSubPropDesc the map of sub-these CoercableIsExpertPropertyDescriptor
     * component instances.
     */
    public void setSubPropertyDescriptors
      ( Map<String, CoercableIsExpertPropertyDescriptor> pSubPropDesc )
    {
      mSubPropertyDescriptors = pSubPropDesc;
    } // setSubPropertyDescriptors    
    
    
    /** The original property descriptor. */
    protected DynamicPropertyDescriptor mOriginalPropDescriptor = null;

    /**
     * Get the original property descriptor.
     * 
     * @return the original property descriptor.
     */
    public DynamicPropertyDescriptor getOriginalPropDescriptor ()
    {
      return mOriginalPropDescriptor;
    } // getOriginalPropDescriptor

    /**
     * Set the original property descriptor.
     * 
     * @param  pOriginalPropDescriptor  the original property descriptor.
     */
    public void setOriginalPropDescriptor (DynamicPropertyDescriptor pOriginalPropDescriptor)
    {
      mOriginalPropDescriptor = pOriginalPropDescriptor;
    } // setOriginalPropDescriptor    
    
    
    /** Modifier service context. */
    protected PromotionExpressionContext mContextService = null;

    /**
     * Get the modifier service context.
     * 
     * @return the modifier service context.
     */
    public PromotionExpressionContext getContextService ()
    {
      return mContextService;
    } // getContextService

    /**
     * Set the modifier service context.
     * 
     * @param pContextService the modifier service context.
     */
    public void setContextService ( PromotionExpressionContext pContextService )
    {
      mContextService = pContextService;
    } // setContextService    
    
    
    /** Property bean info. */
    private DynamicBeanInfo mPropertyBeanInfo = null;
        
    /**
     * CoercableIsExpertPropertyDescriptor
     * 
     * Constructor that builds a new CoercableIsExpertPropertyDescriptor as a copy
     * of the supplied repository property descriptor.
     * 
     * @param  pDpd  RepositoryPropertyDescriptor
     */
    public CoercableIsExpertPropertyDescriptor ( RepositoryPropertyDescriptor pDpd )
    {
      // This copies the repository descriptor. Flags changed on the copy do not reach the source.
      super ( pDpd );
    } // Constructor

    
    /**
     * CoercableIsExpertPropertyDescriptor
     * 
     * Constructor that builds a new CoercableIsExpertPropertyDescriptor with the
     * supplied property name and property type.
     * 
     * @param  pPropertyName String
     * @param  pPropertyType Class
     */
    public CoercableIsExpertPropertyDescriptor ( String pPropertyName, Class pPropertyType )
    {
      super ( pPropertyName );
      setPropertyType ( pPropertyType );
      
    } // Constructor

    /**
     * Overrides a parent function to return a coercable property bean info for the 
     * purpose of traversing expert properties in the case of a complex property or
     * collection. The result is cached on first call.
     * 
     * @return DynamicBeanInfo
     * @throws IntrospectionException if an error occurs during introspection
     */
    @Override
    public DynamicBeanInfo getPropertyBeanInfo () throws IntrospectionException 
    {
      // The first result is kept for the life of the descriptor. Sub-descriptors registered after
      // this first call do not change the returned info.
      if ( mPropertyBeanInfo != null ) {

        return mPropertyBeanInfo;
        
      } // if ()
      
      // The parent's bean info is coerced together with the sub-descriptors registered so far
      // through addToPropertyDescriptorsMap.
      mPropertyBeanInfo = coercePropDescUpdate ( super.getPropertyBeanInfo() );
      
      return mPropertyBeanInfo;
      
    } // getPropertyBeanInfo


    /**
     * Adds the supplied descriptor to the local mapping of related descriptors.
     * This is instrumental for coercion of property descriptors for complex and
     * collection types.
     * 
     * @param  pPropDescriptor  CoercableIsExpertPropertyDescriptor
     */
    public void addToPropertyDescriptorsMap 
      ( CoercableIsExpertPropertyDescriptor pPropDescriptor )
    {
      // Sub-descriptors are keyed by name, so registering another descriptor with the same name
      // replaces the earlier one.
      mSubPropertyDescriptors.put ( pPropDescriptor.getName(), pPropDescriptor );
    } // addPropertyDescriptors

    
    /**
     * Delegate of original descriptor. 
     * Creates a property editor from the original descriptor without a locale.
     *   
     * @return PropertyEditor
     */
    public PropertyEditor createPropertyEditor () 
    {
      // The original descriptor must be set before this is called. The editor is created without a
      // locale.
      return mOriginalPropDescriptor.createLocalePropertyEditor ( null );
    } // createPropertyEditor
    
    
    /**
     * @param  pLocale  Java Locale
     * 
     * @return the property editor for the locale
     */
    @Override
    public PropertyEditor createLocalePropertyEditor(Locale pLocale)
    {
      return mOriginalPropDescriptor.createLocalePropertyEditor(pLocale);
    } // createPropertyEditor

    /**
     * This is the instrumental function that populates, and initializes the provided
     * bean info with isExpert, hidden and converted properties, replacing descriptors
     * that have been registered as sub property descriptors.
     *   
     * @param  pBeanInfo  DynamicBeanInfo to be coerced
     * 
     * @return the changed bean info
     * 
     * @throws IntrospectionException if an error occurs during introspection
     */
    public DynamicBeanInfo coercePropDescUpdate ( DynamicBeanInfo pBeanInfo )
                                                throws IntrospectionException
    {
      if ( null == mSubPropertyDescriptors ) {

        // Initialize the subproperty Map
        mSubPropertyDescriptors = new HashMap<String, CoercableIsExpertPropertyDescriptor>();
        
      } // if ()
      
      // A subPropertyDescriptor exists; once per likewise named in subproperties
      Iterator<String> properties = mSubPropertyDescriptors.keySet().iterator();

      // Initialize the DynamicPropertyDescriptor holder
      CoercableIsExpertPropertyDescriptor updatedDesc = null;

      // Initialize the Map for the new DynamicPropertyDescriptors
      Map<String, DynamicPropertyDescriptor> updatedProps = null;

      
        // If no sub property descriptors exist, process from bean info
        if ( ! properties.hasNext() ) {
          
          // With no registered sub-descriptors, every descriptor of the bean info is wrapped.
          // Descriptors that are already coercable are kept as they are, so their flags survive.
          if ( null == updatedProps ) {
            
            updatedProps = 
                new HashMap<String, DynamicPropertyDescriptor> ( pBeanInfo.getPropertyNames().length ); 

          } // if ()

          
          // Populate the property descriptor holder
          for ( DynamicPropertyDescriptor dpd : pBeanInfo.getPropertyDescriptors() ) {
            
            if ( null != dpd && dpd instanceof CoercableIsExpertPropertyDescriptor ) {
              
              updatedProps.put ( dpd.getName(), dpd );
              
            } else {
              
            // Map parent property descriptor to a Coercable- and isExpert/Hidden-enabled descriptor 
            if ( dpd instanceof RepositoryPropertyDescriptor ) {
              
              updatedDesc = 
                  new CoercableIsExpertPropertyDescriptor ( ( RepositoryPropertyDescriptor ) dpd );   
              
              // Ensure resource bundle lookups default to context
              // 
              updatedDesc.setResourceBundleName 
                  ( getContextService().getResourceBundleName() );
              
              // If the property descriptor is a repository property, test for context membership descriptor
              // to enable its visibility in PromotionExpressionContext
              RepositoryItemDescriptor itemDesc = 
                  ( ( RepositoryPropertyDescriptor ) dpd ).getItemDescriptor();
              
              if ( itemDesc != null ) {
                
                RepositoryPropertyDescriptor cpd = 
                    itemDesc.getContextMembershipProperty();
                
                // Only the item descriptor's context membership property is made visible here.
                // Every other wrapped property keeps the expert and hidden values it had in the
                // copied descriptor.
                if ( ( cpd != null ) && cpd.getName().equals ( dpd.getName() ) ) {
                  updatedDesc.setExpert ( false );
                  updatedDesc.setHidden ( false );
                } // if ()
                
              } // if ()
              
            } else {
              
              updatedDesc = 
                  new CoercableIsExpertPropertyDescriptor 
                  ( dpd.getName(), dpd.getPropertyType() );
              
            } // if ()


            // Set the original descriptor permitting property overrides to affect any
            // operation not handled by our implementing coercable functions; retain a reference
            // to this context to retrieve values from kit resource bundle.
            updatedDesc.setOriginalPropDescriptor ( dpd );
            updatedDesc.setContextService ( getContextService() );
            
            // Ensure resource bundle lookups default to context
            // 
            updatedDesc.setResourceBundleName ( getContextService().getResourceBundleName() );
            
            // Add modified property descriptor to map for coercion
            updatedProps.put ( dpd.getName(),  updatedDesc );
            
          }
          
        } // for()
      } // if()

      
      // With registered sub-descriptors, each registered name is matched against the bean info's
      // descriptors. A match is replaced by, or rebuilt from, the registered descriptor, and all
      // other descriptors are wrapped as in the branch above.
      while ( properties.hasNext() ) {

        String property = properties.next();

        if ( null == updatedProps ) {

          updatedProps = new HashMap<String, DynamicPropertyDescriptor>
            ( pBeanInfo.getPropertyNames().length );
          
        } // if ()
        
        for ( DynamicPropertyDescriptor dpd : pBeanInfo.getPropertyDescriptors() ) {

          if ( property.equals ( dpd.getName() ) ) {

          // Where the bean info already holds a coercable descriptor of that name, the registered
          // sub-descriptor is put in its place directly.
          if ( null != dpd && dpd instanceof CoercableIsExpertPropertyDescriptor ) {
            
              // If this is a subproperty descriptor, add it to the list
              updatedProps.put ( dpd.getName(),
                                 mSubPropertyDescriptors.get ( property ) );
            
            } else {
              
            // Retrieve the subproperty
            DynamicPropertyDescriptor subPropertyDescriptor = 
                mSubPropertyDescriptors.get ( property );
            
            // Map parent property descriptor to a Coercable- and isExpert/Hidden-enabled descriptor 
            if ( subPropertyDescriptor instanceof RepositoryPropertyDescriptor ) {
              
              updatedDesc = 
                  new CoercableIsExpertPropertyDescriptor ( ( RepositoryPropertyDescriptor ) subPropertyDescriptor );    
              
              // Ensure resource bundle lookups default to context
              // 
              updatedDesc.setResourceBundleName ( getContextService().getResourceBundleName() );
              
              // If the property descriptor is a repository property, test for context membership descriptor
              // to enable its visibility in PromotionExpressionContext
              RepositoryItemDescriptor itemDesc = 
                  ( ( RepositoryPropertyDescriptor ) subPropertyDescriptor).getItemDescriptor();
              
              if ( itemDesc != null ) {
                
                RepositoryPropertyDescriptor cpd = 
                    itemDesc.getContextMembershipProperty();
                
                if ( ( cpd != null ) && cpd.getName().equals ( subPropertyDescriptor.getName() ) ) {
                  updatedDesc.setExpert ( false );
                  updatedDesc.setHidden ( false );
                } // if ()
                
              } // if ()
              
            } else {
              
              updatedDesc = 
                  new CoercableIsExpertPropertyDescriptor ( dpd.getName(), dpd.getPropertyType() );
              
            } // if ()
            
            // Set the original descriptor permitting property overrides to affect any
            // operation not handled by our implementing coercable functions; retain a reference
            // to this context to retrieve values from kit resource bundle.
            updatedDesc.setOriginalPropDescriptor  ( subPropertyDescriptor );
            updatedDesc.setContextService ( getContextService() );
            
            // Ensure resource bundle lookups default to context
            // 
            updatedDesc.setResourceBundleName ( getContextService().getResourceBundleName() );
            
            // Add modified property descriptor to map for coercion
            updatedProps.put ( dpd.getName(), updatedDesc );
            
            }

          } else if ( null != dpd && dpd instanceof CoercableIsExpertPropertyDescriptor ) {
            
            // Non subproperty descriptor
            updatedProps.put ( dpd.getName(), dpd );
            
          } else {

            // Map parent property descriptor to a Coercable- and isExpert/Hidden-enabled descriptor 
            if ( dpd instanceof RepositoryPropertyDescriptor ) {
              
              updatedDesc = 
                  new CoercableIsExpertPropertyDescriptor ( ( RepositoryPropertyDescriptor ) dpd );   
              
              // Ensure resource bundle lookups default to context
              // 
              updatedDesc.setResourceBundleName ( getContextService().getResourceBundleName() );

              // If the property descriptor is a repository property, test for context membership descriptor
              // to enable its visibility in PromotionExpressionContext
              RepositoryItemDescriptor itemDesc = 
                  ( ( RepositoryPropertyDescriptor ) dpd ).getItemDescriptor();
              
              if ( itemDesc != null ) {
                
                RepositoryPropertyDescriptor cpd = 
                    itemDesc.getContextMembershipProperty();
                
                if ( ( cpd != null ) && cpd.getName().equals ( dpd.getName() ) ) {
                  updatedDesc.setExpert ( false );
                  updatedDesc.setHidden ( false );
                } // if ()
                
              } // if ()
              
            } else {
              updatedDesc = 
                  new CoercableIsExpertPropertyDescriptor 
                  ( dpd.getName(), dpd.getPropertyType() );
            } // if ()
            
            // Set the original descriptor permitting property overrides to affect any
            // operation not handled by our implementing coercable functions; retain a reference
            // to this context to retrieve values from kit resource bundle.
            updatedDesc.setOriginalPropDescriptor  ( dpd );
            updatedDesc.setContextService ( getContextService() );
            
            // Ensure resource bundle lookups default to context
            // 
            updatedDesc.setResourceBundleName ( getContextService().getResourceBundleName() );
            
            // Add modified property descriptor to map for coercion
            updatedProps.put ( dpd.getName(), updatedDesc );
            
          } // if ()
          
        } // for()
        
      } // while ()
      
      // Persist a new DynamicBeanInfo instance IFF there has been at least one successful 
      // coercion operation above, else return the unaltered supplied bean info.
      //
      if ( null != updatedProps ) {
        
        // The result is a new bean info built from the wrapped descriptors. The supplied info is
        // returned only when no map of updated descriptors was built.
        pBeanInfo = new PromotionPropertiesTyper ().getBeanInfoFromType ( updatedProps );
        
      } // if ()
      
      return pBeanInfo;
      
    } // coercePropDescUpdate


    /**
     * Overriding property getter that conditionally supplies a localized
     * property name.
     * 
     * @return Property name in selected locale.
     */
    @Override
    public String getDisplayName () 
    {
      String displayName = null;

      // Repository originals give their own display name. Other originals are looked up in the
      // context bundle under their property name, with the internal name used when the entry is
      // missing.
      if ( getOriginalPropDescriptor() instanceof RepositoryPropertyDescriptor ) {
        
        displayName = getOriginalPropDescriptor().getDisplayName();

      } else {
        
        // Attempt to retrieve a resource bundle entry for this localized property name
        try {
          
          // Each lookup replaces the context's stored bundle with the bundle localized for the
          // current request.
          getContextService().setResourceBundle 
            ( getContextService().getLocalizedResourceBundle() );

          displayName = getContextService().getResourceBundle().getString ( getOriginalPropDescriptor().getName() );

        } catch ( MissingResourceException mre ) {
          
          // Default to internal name when resource not found
          displayName = getName();
          
        } // try // catch ()

      } // if ()

      // Return the expert bean property name
      return displayName;
      
    } // getDisplayName


  } // CoercableIsExpertPropertyDescriptor
  
  public void receiveEvent(DynamicTypeEvent pEvent) {
    if (isLoggingDebug()) {
      logDebug("receiveEvent : pEvent == " + pEvent);
    } // if ()

    DynamicTypeEvent.DynamicEvent eventType = pEvent.getEventType();
    switch (eventType) {
    // Only property additions, removals and changes flush caches. Other event types are ignored.
    case PROPERTY_ADDED:
    case PROPERTY_REMOVED:
    case PROPERTY_CHANGED:
      try {

        // This matches the product descriptor and any descriptor that isTypeOfItemDesc reports for
        // it, so a property change on a subtype also flushes the product info.
        if (RepositoryUtils.isTypeOfItemDesc(
            getCatalogTools().getCatalog().getItemDescriptor(pEvent.getParentDescriptorName()),
            getCatalogTools().getCatalog().getItemDescriptor(PRODUCT))) {
          // flush caches
          invalidateBeanInfoCache(PRODUCT);
          // The context data is cleared as a whole, because the qualifier numeric property list
          // includes product and sku properties.
          if (mContextDataCache != null) {
            mContextDataCache.clear();
          }
        }

        // This is checked independently of the product test, so an event can flush both paths.
        if (RepositoryUtils.isTypeOfItemDesc(
            getCatalogTools().getCatalog().getItemDescriptor(pEvent.getParentDescriptorName()),
            getCatalogTools().getCatalog().getItemDescriptor(SKU))) {
          // flush caches
          invalidateBeanInfoCache(SKU);
          if (mContextDataCache != null) {
            mContextDataCache.clear();
          }
        }

      } catch (RepositoryException exception) {
        // A failed descriptor lookup leaves the caches as they were and is logged only at debug
        // level.
        if (isLoggingDebug()) {
          logDebug("Unable to flush bean info cache whilst processing property addition "
              + pEvent.getDescriptorName());
        } // if ()
      }
      break;
    default:
      break;
    }

  } // receiveEvent 
  
} // class PromotionExpressionContext
