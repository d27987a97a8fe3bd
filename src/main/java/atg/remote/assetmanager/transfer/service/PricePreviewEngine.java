package atg.remote.assetmanager.transfer.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.pricing.priceLists.PriceListException;
import atg.commerce.pricing.priceLists.PriceListManager;
import atg.core.util.StringUtils;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.transfer.model.AssetExport;
import atg.remote.assetmanager.transfer.model.AssetExportProperty;
import atg.remote.assetmanager.transfer.model.AssetExportType;
import atg.remote.assetmanager.transfer.model.PreviewResult;
import atg.remote.assetmanager.transfer.model.PriceExportSelectedInfo;
import atg.remote.assetmanager.transfer.model.PriceExportTabState;
import atg.remote.assetmanager.transfer.model.TabExportState;
import atg.remote.commerce.assetmanager.CommerceAssetManagerConfiguration;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetSecurityUtils;
import atg.service.asset.AssetUtils;
import atg.web.util.AssetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class extends the PreviewEngine and provides an interface to the Price Lists and Pricing aspects of the DPS system.
 * In addition to the standard PreviewEngine interface, the following methods are implemented :
 *
 *  + public boolean showTab(AssetExportType pType, String pTypeName)
 *  + public void getTypeProperties(AssetExportType pType, TabExportState pTabExportState)
 *  + public List getPriceListNames(String pTypeName)
 *  + public PreviewResult performPreview( String pAssetType, List pAssetURIs, Object pSelectedInfo)
 *
 *
 * @see PreviewEngine
 * @see PriceListManager
 */

public class PricePreviewEngine
  extends PreviewEngine
{
  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/service/PricePreviewEngine.java#4 $$Change: 1179550 $";

  public static String INHERIT_IDENTIFIER = new String("INHERIT");
  public static final String ATTR_UI_STRING_ID_TYPE="uiStringIdType";
  public static final String COMPLEX_IDENTIFIER = "COMPLEX";

  /**
   * Variable containing a concrete implementation of the PriceListManager.
   */
  private PriceListManager mPriceListManager;

  /**
   * Configuration properties for this component.
   */
  private CommerceAssetManagerConfiguration mCommerceAssetManagerConfiguration;

  /**
   * Repository property names for a product price
   */
  private List<String> mProductPricePropertyNames;

  /**
   * Repository property names for a sku price
   */
  private List<String> mSkuPricePropertyNames;

  /**
   * Repository type name for a product
   */
  private String mProductType;

  /**
   * Repository type name for a sku
   */
  private String mSkuType;

  /**
   * Repository type name for a price item
   */
  private String mPriceItemType;


  /**
   * Set the PriceListManager.
   * @param pPriceListManager an implementation of atg.commerce.pricing.priceListManager.PriceListManager
   */
  public void setPriceListManager(PriceListManager pPriceListManager){
    mPriceListManager = pPriceListManager;
  }
  /**
   * Get the PriceListManager.
   * @return the implementation of atg.commerce.pricing.priceListManager.PriceListManager
   */
  public PriceListManager getPriceListManager(){
    return mPriceListManager;
  }

  /**
   * Set the CommerceAssetManagerConfiguration configuration component.
   * @param pCommerceAssetManagerConfiguration an implementation of
   *        CommerceAssetManagerConfiguration
   */
  public void setCommerceAssetManagerConfiguration(
                                  CommerceAssetManagerConfiguration pCommerceAssetManagerConfiguration) {
    mCommerceAssetManagerConfiguration = pCommerceAssetManagerConfiguration;
  }

  /**
   * Get the CommerceAssetManagerConfiguration configuration component.
   * @return an implementation of CommerceAssetManagerConfiguration
   */
  public CommerceAssetManagerConfiguration getCommerceAssetManagerConfiguration(){
    return mCommerceAssetManagerConfiguration;
  }

  public void setProductPricePropertyNames(List<String> pProductPricePropertyNames){
    mProductPricePropertyNames = pProductPricePropertyNames;
  }

  public List<String> getProductPricePropertyNames(){
    return mProductPricePropertyNames;
  }

  public void setSkuPricePropertyNames(List<String> pSkuPricePropertyNames){
    mSkuPricePropertyNames = pSkuPricePropertyNames;
  }

  public List<String> getSkuPricePropertyNames(){
    return mSkuPricePropertyNames;
  }

  public void setProductType(String pProductType){
    mProductType = pProductType;
  }

  public String getProductType(){
    return mProductType;
  }

  public void setSkuType(String pSkuType){
    mSkuType = pSkuType;
  }

  public String getSkuType(){
    return mSkuType;
  }

  public void setPriceItemType(String pPriceItemType){
    mPriceItemType = pPriceItemType;
  }

  public String getPriceItemType(){
    return mPriceItemType;
  }

  /**
   * The ATG Repository stores and maintains the property "id".  The name of the Repository is currently
   * not property name, because it contains a ":" character.  This character is used to separate the
   * repository owner name from the repository component name.  In order to export the Repository ID as
   * an exportable property, the id field needs to be translated into a property of the Asset Manager.
   * By default this translation is turned off, and is only turned on when the transfer configuration
   * $class property is set to true ( ie <em>  "showIdProperty" begin=true" </em>  )
   */
  private Boolean mShowIdProperty = false;

  /**
   * ObtainS the current value of the ShowIdProperty control variable
   * @return boolean
   */
  public Boolean isShowIdProperty () {
    return mShowIdProperty;
  }

  /**
   * Allows the transfer configuration to set the value of the ShowIdProperty
   * @param pShowIdProperty
   */
  public void setShowIdProperty (Boolean pShowIdProperty) {
    mShowIdProperty = pShowIdProperty;
  }

  /**
   * <h6>Overview : </h6>
   * This method ascertains whether or not the the price panel is to be displayed depending on the Asset
   * Type.  Only skus or products are allowed to have prices associated, therefore those type names are
   * expected to be in parameter, otherwise this method returns false.
   * <h6>Algorithm : </h6>
   * The method first ascertains whether of not this component is part of an active configuration
   * component (the config.properties file).  In this case, either the product or the sku type need to
   * be parameters, and the config file is checked so that the panel is displayed only if the convieg is
   * set to "true"
   * @param pType required : The Asset Type
   * @param pTypeName not used
   * @return a boolean containing true if the Panel is to be displayed, false otherwise
   * @throws atg.remote.assetmanager.transfer.service.ExportException if a RepositoryException occurs
   */
  public boolean showTab(AssetExportType pType, String pTypeName) throws ExportException {
    // Without the configuration component the tab is never shown.
    if ( getCommerceAssetManagerConfiguration() == null ) return false;
    boolean isProduct = false;
    boolean isSku = false;
    try {
      // The product test wins, so a type that descends from both types follows the product price
      // list setting.
      isProduct = ServiceUtils.isChildType(pType.getName(), getProductType());
      isSku = ServiceUtils.isChildType( pType.getName(), getSkuType());
    } catch (RepositoryException re) {
      throw new ExportException( re );
    }

    if ( isProduct )
      return ( getCommerceAssetManagerConfiguration().isShowProductPriceLists() );
    //this is a sku
    else if ( isSku )
      return ( getCommerceAssetManagerConfiguration().isShowSKUPriceLists());
    //this asset is neither a sKu or a product.
    return false;
  }

  /**
   * Constructs a TabExportState containing information necessary to select properties for a type.
   * In this case, the properties are potentially  price properties ( product or sku  ), and
   * price lists the user can choose from.
   * @param pType -- The type for which the properties are required
   * @param pTabExportState -- The Tab Export State to be set
   * @throws atg.remote.assetmanager.transfer.service.ExportException
   */
  public void getTypeProperties(AssetExportType pType, TabExportState pTabExportState)
    throws ExportException {
    // With no price lists this returns before anything is set, so the caller's pTabExportState is
    // left as it was.
    List priceLists = getPriceListNames ( pType.getName() );
    if ( priceLists == null || priceLists.size() == 0 ) {
      //no price lists: this panel is to be removed
      pTabExportState = null;
      return;
    }
    PriceExportTabState info = new PriceExportTabState ();
    info.setPriceLists( priceLists );
    // A type that is neither product nor sku gives null names, and getExportPropertyNames then
    // returns null properties.
    info.setProperties ( getExportPropertyNames( pType.getName(), getTypeProperties(pType.getName()) ) );
    pTabExportState.setInfo( info );
    pTabExportState.setTabClassName( getTabClassName() );
    pTabExportState.setDisplayName( getTabDisplayName() );
  }

  /**
   * Leverages the definition of the PriceListManager to obtain a list of all defined Price Lists in the
   * repository.  The method then creates a list of AssetExportProperty instances which can be rendered
   * by the PricePanel component
   * @return List -- a list of AssetExportProperty instances representing all defined Price Lists in ATG,
   *         or null if there are none or they cannot be fetched
   * @param pTypeName
   */
  public List getPriceListNames(String pTypeName) {
    List priceLists;
    List priceListExports;
    RepositoryItem priceList;
    AssetExportProperty property;

    try {
      // Every entry is expected to be a RepositoryItem. Each becomes a single-valued property
      // named by the price list's repository id and labelled by its display name.
      priceLists = (List) getPriceListManager().getPriceLists();
      if ( priceLists == null || priceLists.size() <= 0 ) return null;
      priceListExports = new ArrayList();

      int numPriceLists = priceLists.size();
      for ( int i=0; i < numPriceLists; i++) {
        priceList = (RepositoryItem) priceLists.get(i);
        //need to format this as an ExportProperty
        property = new AssetExportProperty(pTypeName, priceList.getRepositoryId());
        property.setMultiValued(false);
        property.setDisplayName ( priceList.getItemDisplayName() );
        property.setName( priceList.getRepositoryId() );
        priceListExports.add( property );
      }
      return priceListExports;
    } catch ( PriceListException pe) {
      // A fetch failure is logged only at debug level and then treated like having no price lists.
      if ( isLoggingDebug()) logDebug("error fetching price list " + pe	);
    }
    return null;
}




  /**
   * Returns the properties which will get exported, taken from the product or sku price property
   * names of this component depending on the asset type.
   * @param pAssetType
   * @return a List of Strings containing the property names to be exported
   * @throws atg.remote.assetmanager.transfer.service.ExportException
   */
  protected List<String> getTypeProperties(String pAssetType)
  throws ExportException {
    boolean isProduct = false;
    boolean isSku = false;

    try {
      isProduct = ServiceUtils.isChildType( pAssetType, getProductType());
      isSku = ServiceUtils.isChildType( pAssetType, getSkuType());
    } catch (RepositoryException re) {
      throw new ExportException ( re );
    }
    List<String> propertyNames = null;
    if ( isProduct )
      propertyNames = getProductPricePropertyNames();
    else if (  isSku )
      propertyNames = getSkuPricePropertyNames();
    return propertyNames;
  }

  /**
   * Creates a PreviewResult object, which will ultimately be rendered on the PricePanel component.
   * The method uses the pSelectedInfo parameter to ascertain the price list id and the properties
   * of interest.
   *
   * <h6>Success and Error conditions : </h6>
   * <ul>
   * <li>At least one pAssetURIs is expected, otherwise, an ExportException is thrown
   * <li>pAssetType is a required parameter.  Without it, we cannot ascertain wheter or not this is a
   * product or a sku, which is required to determine the price list for this type,
   * <li>The pSelectedInfo object is only used if it is an instance of PriceExportSelectedInfo
   *</ul>
   * @param pAssetType required : the asset repository type name
   * @param pAssetURIs required : a List containing the URIs of the products or skus for which
   *        pricing is required.
   * @param pSelectedInfo -- a PriceExportSelectedInfo object, defining the price list and properties
   *        for which price data is required.
   * @return a PreviewResult object
   * @throws ExportException in many cases of error
   */

  public PreviewResult performPreview( String pAssetType, List<String> pAssetURIs, Object pSelectedInfo)
    throws ExportException {
    // Rejects a null or empty URI list before any lookup is done.
    if ( pAssetURIs == null || pAssetURIs.isEmpty() )
      throw new ExportException("Illegal arguments to perform a preview operation");

    String pricelistId = null;
    List<String> propertyNames = null;
    if ( pSelectedInfo instanceof PriceExportSelectedInfo ) {
      pricelistId = ( (PriceExportSelectedInfo) pSelectedInfo).getPriceListId();
      propertyNames = ( (PriceExportSelectedInfo) pSelectedInfo).getProperties();
      //Really don't care what the ID is, it's supplied automatically by the API...
      propertyNames.remove("ID");
    }

    boolean isProduct = false;
    boolean isSku = false;
    //ok, get the priceitems

    RepositoryItem priceList;
    Collection<RepositoryItem> priceItems;

    try {
      isProduct = ServiceUtils.isChildType( pAssetType, getProductType() );
      isSku = ServiceUtils.isChildType( pAssetType, getSkuType());
      priceList = null;
    } catch (RepositoryException re) {
      throw new ExportException (re);
    }
    try {
      priceList = getPriceListManager().getPriceList( pricelistId );
    } catch ( PriceListException pe) {
      throw new ExportException ( pe );
    }
    try {
      // Sets up the context for the price item type and chosen properties; the inherit rows read
      // their datatypes from it.
      initializeContext (getPriceItemType(), propertyNames, false, null );
    } catch ( TransferContextInitializationException ie){
      throw new ExportException( ie );
    }
    int numAssets = pAssetURIs.size();


    PreviewResult previewResult = new PreviewResult( getPriceItemType() );
    String pricingSchemePropertyName = getPriceListManager().getPricingSchemePropertyName();
    // The cap counts result rows, not URIs, and is only checked before each URI. One product can
    // add several price items, so with 4 rows already built, a product with 3 visible price items
    // ends the loop at 7 rows.
    for (int i=0; i < numAssets && previewResult.getAssets().size() < 5; i++) {

      try {
        String uri = (String) pAssetURIs.get(i);
        RepositoryItem item = AssetUtil.getRepositoryItem ( uri );
        String itemId = item.getRepositoryId();

        //this returns the product or sku of interest for the price list of interest
        priceItems = null;
        if ( isProduct )
          priceItems = getPriceListManager().getProductPrices ( priceList, itemId );
        else if ( isSku )
          priceItems = getPriceListManager().getSkuPrices ( priceList, null, itemId );
        AssetExport asset;

        String priceURI = null;
        if ( priceItems != null ) {
          //it is assumed that the URI is unique for all price items...
          for ( RepositoryItem priceItemAsset : priceItems ) {
            // The URI is built before the visibility check. If every price item is invisible, the
            // item adds no row at all, and no INHERIT row either, because priceItems was not null.
            priceURI = AssetUtils.createAssetURI( priceItemAsset );
            if ( AssetSecurityUtils.isInvisibleItem( priceItemAsset ) ) {
              continue;
            }
            asset = new AssetExport( priceURI );
            //need to check what kind of pricing scheme it is.  if it's list, assemble regular property
            //otherwise assemble complex property
            if ( priceItemAsset.getPropertyValue( pricingSchemePropertyName ).equals(
                                                     PriceListManager.LIST_PRICE_STRING) ) {
              // List-priced rows carry their own repository id first. Complex rows get an
              // ignorable id placeholder inside assembleHorizontalComplexPriceProperties, so every
              // row starts with an id column.
              asset.addProperty( assembleAssetPropertyId( priceItemAsset.getRepositoryId() ) );
              asset.addAllProperties( assembleHorizontalAssetProperties( priceItemAsset, propertyNames ) );
            } else {
              //need to assemble a complex property
              asset.addAllProperties( assembleHorizontalComplexPriceProperties( priceItemAsset, propertyNames ) );
            }
            previewResult.addAsset( asset );
          }
        } else {
          //need to create proxy data for this item...
          priceURI = INHERIT_IDENTIFIER;
          //assets to download
          asset = new AssetExport( priceURI );
          asset.addProperty( assembleAssetPropertyId( INHERIT_IDENTIFIER ) );
          asset.addAllProperties ( assembleHorizontalInheritPriceProperties ( itemId, pricelistId,
              propertyNames) );
          previewResult.addAsset( asset );

        }
      }
      catch ( AssetResolverException re ) {
        throw new ExportException ( re );
      }
      catch ( PriceListException pe ) {
        throw new ExportException ( pe );
      }
    } //for each asset uri
    return previewResult;
  }

  /**
   * This method builds a complex price record, when the pricing scheme is not List.
   * @param pItem
   * @param pPropertyNames
   * @return
   */
  protected List<AssetExportProperty> assembleHorizontalComplexPriceProperties (RepositoryItem pItem, List<String> pPropertyNames)
  throws ExportException {
    AssetExportProperty property;
    Object propertyValue;

    List<AssetExportProperty> properties = new ArrayList<AssetExportProperty>();

    if (pPropertyNames == null) return properties;

    // For the sake of consistency, we need to ensure that the ID property is sent back with the
    //  Horizontal properties, so that the function code on the client will be able to display
    //  each successive row consistently and not throw it off by 1.
    AssetExportProperty exportProperty = assembleAssetPropertyId( ValidationEngine.IGNORE );
    // This will be the ID for this object, which we can ignore.
    properties.add( exportProperty );

    String listPricePropertyName = (String) getPriceListManager().getListPricePropertyName();
    try {
      for ( String propName : pPropertyNames ) {
        if ( propName.equals( listPricePropertyName ) ) {
          propertyValue = COMPLEX_IDENTIFIER;
          property = new AssetExportProperty(String.class.getName(), propName, (String) propertyValue);
        } else {
          propertyValue = ServiceUtils.getPropertyValue (pItem, propName);
          property = assembleAssetProperty (propName, propertyValue );
        }
        properties.add ( property );
      }
    } catch (RepositoryException re) {
      throw new ExportException ( re );
    }
    return properties;
  }


  /**
   * Builds the properties of a proxy price record for a product or sku that has no price items
   * in the price list.
   * @param pProductSkuId
   * @param pPriceListId
   * @param pPropertyNames
   * @return
   */
protected List<AssetExportProperty> assembleHorizontalInheritPriceProperties ( String pProductSkuId, String pPriceListId, List<String> pPropertyNames)
  throws AssetResolverException, ExportException {

     List<AssetExportProperty> properties = new ArrayList<AssetExportProperty>();
     if(null != pPropertyNames)
     {
          for( String propertyName : pPropertyNames)
          {
               AssetExportProperty property = null;
               // getContext() relies on the initializeContext call that performPreview makes
               // before building rows. Calling this method without that setup has no context to
               // format the datatype from.
               String propertyType = getContext().getFormattedPropertyDatatype( propertyName);
               // The exact-name test runs before the prefix test, so the plain id property is
               // never treated as a dotted sub-property.
               if( propertyName.equals( getPriceListManager().getProductIdPropertyName() ) ||
                    propertyName.equals( getPriceListManager().getSkuIdPropertyName() ) )
                    property = new AssetExportProperty( propertyType, propertyName, pProductSkuId );
               else if(propertyName.startsWith( getPriceListManager().getProductIdPropertyName() ) ||
                    propertyName.startsWith( getPriceListManager().getSkuIdPropertyName() ))
               {
                    try {
                         String[] subPropertyString = StringUtils.splitStringAtString(propertyName, ".");
                         String prodSkuPropName = subPropertyString[0];
                         RepositoryItemDescriptor priceItemDesc = getPriceListManager().getPriceListRepository().getItemDescriptor(getPriceListManager().getPriceItemType());
                         DynamicPropertyDescriptor propDesc = priceItemDesc.getPropertyDescriptor(prodSkuPropName);
                         // The uiStringIdType attribute is expected to read
                         // "repositoryPath:itemDescriptor". With no attribute, no colon, or no
                         // item for pProductSkuId, property stays null and a null entry is still
                         // added below, keeping the column count.
                         String idType = (String)propDesc.getValue(ATTR_UI_STRING_ID_TYPE);
                         int index = -1;
                         if(idType != null)
                              index = idType.indexOf(":");
                         if(index !=-1)
                         {
                              String repositoryPath = idType.substring(0,index);
                              Repository rep = ServiceUtils.getRepositoryFromNameOrPath(repositoryPath);
                              String itemDescName = idType.substring(index+1);
                              RepositoryItem item = rep.getItem(pProductSkuId, itemDescName);
                              if(item != null)
                              {
                                   // Only the segment after the first dot is read; deeper segments
                                   // are ignored.
                                   Object propValue = item.getPropertyValue(subPropertyString[1]);
                                   String stringValue = propertyAsString ( propValue, propertyName, getMaxPreviewFieldLength() );

	                           property = new AssetExportProperty( propertyType, propertyName, stringValue );
                              }

                         }
                    } catch (RepositoryException re) {
                        throw new ExportException ( re );
                    }


               }
               else if(propertyName.equals( getPriceListManager().getPriceListPropertyName() ))
               {
                    property = new AssetExportProperty( propertyType, propertyName, pPriceListId );
               }
               else
               {
                    property = new AssetExportProperty( propertyType, propertyName, null );
               }

               properties.add( property );
          }
     }

     return properties;
}

  /**
   * Obtains the names of properties which are to be rendered on the user interface.  Not all properties
   * are relevant to the user, so this method culls from an initial list, only those items which are
   * exportable, not forbidden and visible -- given the context of this item.
   * @param pTypeName the asset type of interest
   * @param pProperties the property names to cull from
   * @return a List of AssetExportProperty instances.
   * @throws atg.remote.assetmanager.transfer.service.ExportException
   */
  protected List<AssetExportProperty> getExportPropertyNames (String pTypeName, List<String> pProperties)
  throws ExportException {

    // getPriceItemType() must have the form "repositoryPath:itemDescriptor". Without a colon,
    // tokens[1] does not exist and the call fails before any property is looked at.
    String [] tokens = StringUtils.splitStringAtCharacter(getPriceItemType(), ':');
    String repositoryPathName = tokens[0];
    String itemDescriptorName = tokens[1];

    try {
      Repository repository = getRepository(repositoryPathName);
      RepositoryItemDescriptor priceItemDesc = repository.getItemDescriptor(itemDescriptorName);

      // The null check comes after the repository lookups, so a bad price item type still throws
      // when pProperties is null.
      if ( pProperties == null ) return null;

      List<AssetExportProperty> assetExportProperties = new ArrayList<AssetExportProperty>(  );

      DynamicPropertyDescriptor propertyDescriptor;
      AssetExportProperty property;
      for ( String propertyName : pProperties ) {

        String[] subPropertyString = StringUtils.splitStringAtString( propertyName, "." );
        String prodSkuPropName = subPropertyString[0];
        propertyDescriptor = null;
        property = null;
        // A plain name is checked on the price item descriptor, including the forbidden check. A
        // dotted name such as "product.displayName" is checked on the pTypeName descriptor using
        // the part after the dot. The forbidden check does not apply to it.
        if(subPropertyString.length == 1)
        {
             propertyDescriptor = priceItemDesc.getPropertyDescriptor( propertyName );
             if ( !TransferUtils.isPropertyExportable ( priceItemDesc, propertyDescriptor ) || isPropertyForbidden ( propertyName, pTypeName) )
               continue;
             if(SecurityUtils.isInvisibleProperty( priceItemDesc, propertyName))
               continue;
             property = new AssetExportProperty( propertyDescriptor.getPropertyType().getSimpleName(), propertyName );
             property.setDisplayName( propertyDescriptor.getDisplayName() );
        }
        else
        {
             String [] typeTokens = StringUtils.splitStringAtCharacter(pTypeName, ':');
             String repositoryPath = typeTokens[0];
             String itemDescName = typeTokens[1];

             Repository subPropertyRepository = getRepository(repositoryPath);
             RepositoryItemDescriptor subPropertyItemDesc = subPropertyRepository.getItemDescriptor(itemDescName);
             propertyDescriptor = subPropertyItemDesc.getPropertyDescriptor( subPropertyString[1] );
             if ( !TransferUtils.isPropertyExportable ( subPropertyItemDesc, propertyDescriptor))
             {
               continue;
             }
             if(SecurityUtils.isInvisibleProperty(subPropertyItemDesc, subPropertyString[1]))
               continue;

             property = new AssetExportProperty( propertyDescriptor.getPropertyType().getSimpleName(), propertyName );
             // The display name is prefixed with the item descriptor's display name, so
             // sub-properties are distinguishable from price item properties of the same name.
             property.setDisplayName( AssetUtils.getRepositoryItemDescriptorDisplayName(subPropertyItemDesc) + " " +
                  propertyDescriptor.getDisplayName() );
        }
        property.setMultiValued( propertyDescriptor.isMultiValued() );
        assetExportProperties.add ( property );
      }

      // Sorting needs every display name to be non-null. The ID entry is added after sorting so it
      // always stays first.
      Collections.sort ( assetExportProperties, new Comparator<AssetExportProperty>() {
        @Override
        public int compare( AssetExportProperty aep1, AssetExportProperty aep2 ) {
          return aep1.getDisplayName().compareTo(aep2.getDisplayName()) ;
        }

      } );
      //to make sure we can display the repository ID, it has to be inserted as a 1st element.
      if ( isShowIdProperty() ) {
        property = new AssetExportProperty( String.class.getName(), "ID" );
        property.setDisplayName( "ID" );
        property.setMultiValued ( false );
        assetExportProperties.add( 0, property );
      }

      return assetExportProperties;

    } catch (RepositoryException re) {
      throw new ExportException ( re );
    }
  }


}
