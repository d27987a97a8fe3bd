package atg.remote.assetmanager.editor.service;

import atg.adapter.secure.GenericSecuredRepository;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.CollectionPropertyColumnState;
import atg.remote.assetmanager.editor.model.CollectionPropertyState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.remote.assetmanager.editor.model.ReferenceCollectionPropertyDescriptorState;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.RepositoryViewImpl;
import atg.repository.rql.RqlStatement;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Implementation of the steady state Asset Property Service for the promotions
 * property of stacking rule items.
 * 
 * It builds displayable promotion rows for the collection editor and clears
 * the stacking rule property of previously associated promotions.
 */
public class SRPromotionsPropertyService extends RepositoryAssetPropertyServiceImpl
  implements AssetPropertyService
  
  
{
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/SRPromotionsPropertyService.java#3 $$Change: 1174377 $";

  /**
   * Private fields and accessors
   */
  private int mPageSize;

  public int getPageSize() {
    return mPageSize;
  }

  public void setPageSize(int pSize) {
    mPageSize = pSize;
  }
  
  
  // The repository to use when looking up promotions
  private Repository mRepository;
  
  
  //-------------------------
  public Repository getRepository() {
    return mRepository;
  }

  //-------------------------
  public void setRepository(Repository pRepository) {
    mRepository = pRepository;
  }

  
  //-------------------------------------
  // The name of the stacking rule property on promotions
  private String mSRPropertyName = "stackingRule";
  
  //-------------------------------------
  // The name of the promotions property on stacking rules
  private String mPromoPropertyName =  "promotions";
  
  //-------------------------------------
  // Resource Bundle used when looking up the display names of descriptors
  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";
  private static final String PRICING_MODELS_RESOURCES = "atg.commerce.PricingModelsTemplateResources";
 
  private String mPromotionItemType = "promotion";
  
  /*
   * Synchronises the stacking rule property of promotions with the promotions
   * list edited for the current stacking rule.
   */
  public void applyPropertyUpdate (AssetEditorInfo pEditorInfo,
                                   PropertyUpdate  pUpdate)
  {
    // The current stacking rule being edited
    RepositoryItem currSR = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
    
    
    // This info is created and stored under the promotions property name by createPropertyState.
    // Its propertyValue is the edited list compared below.
    CollectionPropertyServiceInfo serviceInfo = (CollectionPropertyServiceInfo)
      pEditorInfo.getAssetPropertyServiceData().get( mPromoPropertyName );
    
    // This is the version of the promotions property in the stacking rule 
    // being edited. It may not reflect promotions which have been created 
    // or deleted
    List<RepositoryItem> cachedPromotions = serviceInfo.propertyValue;
    
    // The promotions currently stored against the stacking rule
    List<RepositoryItem> currentPromos = getPersistedPromotionsForStackingRule( currSR );

    
    // List of stacking rules which were on previously added promotions
    List<RepositoryItem> stacking_updatedRules = new ArrayList<>();
    
    // For all promotions which were previously on the stacking rule but not 
    // now, set the stacking rule property to NULL
    for ( RepositoryItem promo : currentPromos )
    {
      // Membership uses RepositoryItem equality. A promotion dropped from the edited list is
      // detached by clearing its stacking rule.
      if ( !cachedPromotions.contains( promo ) )
      {
        setPromotionStackingRule( null, promo );
      }
    }
    
    // For all promotions which are now on the stacking rule
    for ( RepositoryItem promo : cachedPromotions )
    {
      if ( !currentPromos.contains( promo ) )
      {
        // This must be read before setPromotionStackingRule overwrites the property, or the
        // previous rule is lost and never re-saved.
        RepositoryItem oldSR = (RepositoryItem)promo.getPropertyValue( mSRPropertyName );
        
        // Remember the stacking rule the promotion was previously on so it
        // can be re-saved
        if ( oldSR != null )
        {
          // No de-duplication. A rule that loses several promotions is listed, and re-saved, once
          // per promotion.
          stacking_updatedRules.add( oldSR );
        }
          
        // A promotion points at one stacking rule, so assigning it here takes it away from the
        // rule read above.
        setPromotionStackingRule( currSR, promo );
        
      }
    }
    
    // The writes above change which promotions match the stacking-rule RQL query. The cached query
    // results must be dropped so later lookups see the new assignments.
    invalidateQueryCache();
    
    // A failure on one rule is logged, and rules later in the list are still re-saved.
    try
    {
      // Signal a change to the stacking rule so the stacking rule editor reflects
      // the changed promotions property
      pEditorInfo.getAssetService().addPropertyChanged(
        AssetUtils.createAssetURI( currSR ), mPromoPropertyName );
    }
    catch (AssetResolverException e)
    {
      if( isLoggingError() ) 
        logError( e );
    }
    for ( RepositoryItem currItem : stacking_updatedRules )
    {
      try
      {
        // Manually re-save the previous stacking rule
        MutableRepository repository = (MutableRepository)currItem.getRepository();
        // This uses the old rule's own repository and item descriptor, not the promotion
        // repository.
        MutableRepositoryItem mutableSR = repository.getItemForUpdate( currItem.getRepositoryId(), currItem.getItemDescriptor().getItemDescriptorName() );
        repository.updateItem( mutableSR );
        
        pEditorInfo.getAssetService().addChangeDetails( AssetUtils.createAssetURI( currItem ), false, false, true );
      }
      catch (AssetResolverException e)
      {
        if( isLoggingError() ) 
          logError( e );
      }
      catch (RepositoryException re)
      {
        if( isLoggingError() ) 
          logError( re );
      }
    }
  } // applyPropertyUpdate

  
  /*
   * Builds the collection property state for the promotions associated with
   * the stacking rule being edited, including the id, display name and item
   * type columns.
   */
  public PropertyState createPropertyState ( AssetEditorInfo          pEditorInfo,
                                             DynamicPropertyDescriptor   pDesc,
                                             MappedPropertyView pPropertyView )
  {   
    String displayNameProperty="displayName";
    ResourceBundle resourceBundle =
      LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale());

    // The display-name property is looked up only when there is a single asset. In multi-edit it
    // stays "displayName".
    if (pEditorInfo.getAssetWrapper() != null) {
      try {
        // If the descriptor lookup fails, the default "displayName" is kept and the error is
        // logged.
        displayNameProperty=mRepository.getItemDescriptor( mPromotionItemType ).getDisplayNameProperty().getName();
      } catch (RepositoryException e) {
        if( isLoggingError() )
          logError( "Error getting descriptor for promotion item typeitem" );
      }
    }

    // descriptor state
    ReferenceCollectionPropertyDescriptorState descriptorState = new ReferenceCollectionPropertyDescriptorState();
    
    // Set up the promotions property within the stacking rule
    descriptorState.setPropertyName( mPromoPropertyName );
    descriptorState.setDisplayName( ResourceUtils.getUserMsgResource(
      "merchandising.promotion.displayName", RESOURCE_NAME, resourceBundle ) );
    
    // The unwrapped repository must be a GenericService, or this cast throws. Its absolute name is
    // the path sent to the editor.
    GenericService repository = (GenericService)ServiceUtils.getUnwrappedRepository( mRepository );
    
    // Set up the repository item for promotions
    descriptorState.setRepositoryPath( repository.getAbsoluteName() );
    descriptorState.setItemType( mPromotionItemType );
  
    // Set up the properties for SRs.
    descriptorState.setProhibitDuplicates( true );
    // With prohibitDuplicates, a promotion can appear at most once in the collection.
    descriptorState.setIsSet( true );
    
    // Attributes for the collection editor
    Map<String,Object> attributes = new HashMap<>( );
    
    // Regardless, use column headers in the UI
    attributes.put ("useColumnHeaders", "true");
    attributes.put ("subPropertyColumns", "$id,displayName,itemType");
    attributes.put ("defaultColumnWidth", 125);
    
    // If the displayName property on this repository has been configured to
    // not be 'displayName', it is necessary to specify the property when
    // looking up promotion and that property's value in a display name
    if (!"displayName".equalsIgnoreCase(displayNameProperty)) {
      // The comparison ignores case, so "DisplayName" is treated as the default and adds no
      // attribute.
      attributes.put("configuredDisplayNameProperty", displayNameProperty);
    }

    // By default promotions are read only in multiedit
    attributes.put( "readOnlyInMultiEdit", "true" );
    
    // Creating new promotions through this UI is not supported
    attributes.put( "hideAddNew", "true" );
    descriptorState.setAttributes( attributes );
    
    // set view class
    descriptorState.setViewClass( "atg.assetmanager.editor.view.property.collection.SRPromotionsCollectionEditor" );
    //Assign the page size
    descriptorState.setPageSize( mPageSize );

    // Get all promotion item types
    try
    {
      // If the descriptor lookup fails, no subtypes are set and the error is only logged.
      descriptorState.setSubTypes(
          ServiceUtils.getSubTypes( ServiceUtils.getItemDescriptor( mRepository.getRepositoryName(),
                                                                    mPromotionItemType ), false ) );
    }
    catch ( RepositoryException re )
    {
      if( isLoggingError() )
        logError( re );
    } // try
    
    // column state
    List<CollectionPropertyColumnState> columnStates = new ArrayList<CollectionPropertyColumnState>();
    
    // Columns for the id, display name and item type name
    CollectionPropertyColumnState column = new CollectionPropertyColumnState();
    column.setPropertyName( "id" ); 
    column.setDisplayName( ResourceUtils.getUserMsgResource(
      "merchandising.promotion.idLabel", RESOURCE_NAME, resourceBundle ) );
    column.setType( 3 );
    columnStates.add(column);
    
    column = new CollectionPropertyColumnState();
    column.setPropertyName( "displayName" ); 
    column.setDisplayName( ResourceUtils.getUserMsgResource(
      "merchandising.promotion.displayNameLabel", RESOURCE_NAME, resourceBundle ) );
    column.setType( 4 );
    columnStates.add( column );
    
    column = new CollectionPropertyColumnState();
    column.setPropertyName( "itemType" );
    column.setDisplayName( ResourceUtils.getUserMsgResource(
      "merchandising.promotion.itemTypeLabel", RESOURCE_NAME, resourceBundle ) );
    column.setType( 5 );
    // The itemType column is filled through getSubPropertyColumnValue, which this class overrides
    // to return the localised type name.
    column.setSubPropertyName("itemType");
    columnStates.add( column );
    
    
    // Set columnstates on descriptorstate
    descriptorState.setColumns( columnStates );

    // create service data
    CollectionPropertyServiceInfo propertyServiceInfo = (CollectionPropertyServiceInfo)pEditorInfo
      .getAssetPropertyServiceData().get( mPromoPropertyName );
    
    // An existing info is reused, so applyPropertyUpdate finds it under the same key.
    if ( propertyServiceInfo == null ) {
      propertyServiceInfo = new CollectionPropertyServiceInfo();
      pEditorInfo.getAssetPropertyServiceData().put( mPromoPropertyName, propertyServiceInfo );
    }
    
    // Set the page size based on the configured page size
    propertyServiceInfo.pageSize = mPageSize;
    propertyServiceInfo.columnInfo = columnStates;
    propertyServiceInfo.collectionDescriptorInfo = descriptorState;
    
    // rows and property state
    CollectionPropertyState propertyState = new CollectionPropertyState();
    List<Map<String, Object>> propertyStateValue = new ArrayList<Map<String, Object>>();
    
    List<RepositoryItem> promotionItems = null;
    
    // Look up all the promotions where the stacking rule of interest is 
    // set as the stacking rule property value
    if ( pEditorInfo.getAssetWrapper() != null )
    {
      RepositoryItem sritem = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      promotionItems = getPersistedPromotionsForStackingRule( sritem );
         
      // applyPropertyUpdate later reads this list back as the edited promotions.
      propertyServiceInfo.propertyValue = promotionItems;
      

      // Each row holds id, displayName, itemType and, when it can be built, uri.
      propertyStateValue = getPropertyStateValue( promotionItems );
    
    
      // option rows
      // no selection info
      propertyState.setSize( promotionItems.size() );
    }
    // For multi edit, hide all existing promotions
    else
    {
      // Multi-edit shows no rows, and the value stays an empty list.
      propertyState.setSize( 0 );
    }
    
    propertyState.setValue( propertyStateValue );
    
    
    // set descriptor
    propertyState.setDescriptor( descriptorState );

    return propertyState;
  } // createPropertyState

  
  /*
   * Override here to handle getting the subproperty columns to return the "local" version of the item.
   */
  protected Object getSubPropertyColumnValue( RepositoryItem pItemValue, CollectionPropertyColumnState pColumnState )
  {
    String property = pColumnState.getSubPropertyName();
    
    // Matching ignores case. Any other sub-property is handled by the superclass.
    if ( property.equalsIgnoreCase( "itemType" ) ) {
      return getLocalisedItemType( pItemValue );
    }
    
    return super.getSubPropertyColumnValue( pItemValue, pColumnState );
  } // getSubPropertyColumnValue
  

  /**
   * Always returning true makes every update reach applyPropertyUpdate, where the
   * one-rule-per-promotion link is kept.
   */
  public boolean isModifiedPropertyUpdate (AssetEditorInfo pEditorInfo,
                                           PropertyUpdate pPropertyUpdate)
  {
    // Changes to the promotions property must always be tracked in order to 
    // manage the single promotion to stacking rule relationship
    return true;
  } // isModifiedPropertyUpdate

  /**
   * No validation is done; every update is accepted.
   */
  public void validatePropertyUpdate (AssetEditorInfo pEditorInfo,
                                      PropertyUpdate pPropertyUpdate)
  {
    // nothing
  }// validatePropertyUpdate
  
  
  //-------------------------
  /**
   * Find the promotions associated with the supplied stacking rule.
   */
  private List<RepositoryItem> getPersistedPromotionsForStackingRule( RepositoryItem pSR ) 
    
  {
   
    // This is the id of the stacking rule of interest
    String currSRId = pSR.getRepositoryId();
    
    // This is the property-based RQL query which will bring back all promotion 
    // items where the value of the stackingRule property matches the supplied
    // stacking rule
    String rql = mSRPropertyName+".id = ?0";
    
    // Will hold the promotions returned
    RepositoryItem[] results = null;
    
    // On a query failure the error is logged and an empty list returned. Callers then see the same
    // result as for a rule with no promotions.
    try
    {
      // Get a promotion view
      RepositoryView promotionsView = mRepository.getView( mPromotionItemType );
      
      // Parse the RQL query and execute it against the promotion view
      RqlStatement statement = RqlStatement.parseRqlStatement( rql );
      // The id binds to ?0, the first parameter of the query.
      Object[] params = new Object[] { currSRId };
      results = statement.executeQuery( promotionsView, params );
    } 
    catch (RepositoryException e)
    {
      if( isLoggingError() ) 
        logError( "Error finding promotions for stacking rule with ID " + currSRId );
    } // try
    
    // Return a list version of the promotions, if any were returned
    if ( results != null )
    {
      // Arrays.asList is fixed-size, so it is copied into an ArrayList callers may modify.
      return new ArrayList<RepositoryItem>( Arrays.asList( results ) );
    }
    // Otherwise, return an empty list
    else
    {
      return new ArrayList<RepositoryItem>();
    }
    
  } // getPersistedPromotionsForStackingRule

  
  //-------------------------
  /*
   * Convenience method to get state ready to return as a result of createPropertyState.
   */
  private List<Map<String, Object>> getPropertyStateValue( List<RepositoryItem> pPromotions ) {
    
    List<Map<String, Object>> propertyStateValue = new ArrayList<>();

    for ( RepositoryItem item : pPromotions ) {
     
      // add in columns for each promotion
      HashMap<String, Object> columns = new HashMap<>();      
      columns.put( "id", item.getPropertyValue( "id" ) );
      columns.put( "displayName", item.getItemDisplayName() );

      String itemType = "";
      // The empty default is always replaced; getLocalisedItemType itself returns "" on a
      // repository error.
      itemType = getLocalisedItemType( item );

      columns.put( "itemType", itemType );
      
      // add the URI of the promotions
      try {
        // If the URI cannot be built, the row is still added, without a "uri" entry.
        columns.put( "uri", AssetUtils.createAssetURI( item ) );
      } catch (AssetResolverException e) {
        if( isLoggingError() ) 
          logError( "Failed to generate Asset URI for promotion with ID "+item.getRepositoryId() );
      }

      // add the stacking rule promotion map
      propertyStateValue.add( columns );
    }
    return propertyStateValue;
    
  } // getPropertyStateValue

  //-------------------------
  /*
   * Set the supplied stacking rule to the stacking rule property on the 
   * supplied promotion, and update that promotion in the repository
   */
  public void setPromotionStackingRule( RepositoryItem stackingRule, RepositoryItem promotion ) {
   
    try
    {
      // This cast requires the configured repository to be mutable. Passing a null stacking rule
      // clears the property.
      MutableRepository repository = (MutableRepository)mRepository;
      MutableRepositoryItem promotionToModify =
        repository.getItemForUpdate( promotion.getRepositoryId(), mPromotionItemType );
    
      // A failure here is only logged, so applyPropertyUpdate carries on with the other
      // promotions.
      promotionToModify.setPropertyValue( mSRPropertyName, stackingRule );
      repository.updateItem( promotionToModify );
    } 
    catch (RepositoryException e)
    {
      if( isLoggingError() ) 
        logError( "Error assigning stacking rule "+ stackingRule + " to promotion " + promotion.getRepositoryId() );
    } // try
  } // setPromotionStackingRule

  
  //-------------------------
  protected String getLocalisedItemType(RepositoryItem pItem) {

    try
    {
      String resourceKey = pItem.getItemDescriptor().getBeanDescriptor().getDisplayNameResource();
      // A key absent from the bundle makes getString throw MissingResourceException, which is
      // caught below.
      return LayeredResourceBundle.getBundle( PRICING_MODELS_RESOURCES, ServletUtil.getUserLocale() )
        .getString(resourceKey);

    } catch ( RepositoryException re ) {
      if( isLoggingError() )
        logError( re );

      return "";
    } catch ( MissingResourceException mre ) {
      if( isLoggingError() )
        logError( mre );

      return "";
    }
  }
  //-------------------------
  /*
   * In general, repositories available to the Asset Manager will be secured.
   * If that repository's internal implementation is an instance of RepositoryImpl,
   * there is a cache in place which must be notified of update activity in order
   * to make RQL query results return as expected.
   * 
   * This method will check to see if the wrapped repository is a RepositoryImpl
   * and invalidate the promotion view's query cache.  Otherwise it is a no op.
   */
  protected void invalidateQueryCache()
  {
    // Only a secured repository wrapping a RepositoryImpl has its promotion view's query cache
    // cleared. Any other repository is left untouched.
    if ( mRepository instanceof GenericSecuredRepository &&
       ((GenericSecuredRepository)mRepository).getWrappedRepository() instanceof RepositoryImpl )
    {
      RepositoryImpl wrappedRepo =
        (RepositoryImpl)((GenericSecuredRepository)mRepository).getWrappedRepository();
      
      try
      {
        // This cast assumes the wrapped repository returns a RepositoryViewImpl for the promotion
        // type.
        RepositoryViewImpl promoView = 
          (RepositoryViewImpl)wrappedRepo.getView(mPromotionItemType);
        promoView.invalidateQueryCache();
      }
      catch (RepositoryException re)
      {
        if (isLoggingError())
        {
          logError(re);
        }
      }
    } // if the repository is caching
  } // invalidateQueryCache
  
}
