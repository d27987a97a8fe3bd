package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.web.viewmapping.MappedPropertyView;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits global and giveToAnonymousProfiles as one property whose value is a map with those two
 * keys.
 */
public class PromotionAvailabilityPropertyService extends RepositoryAssetPropertyServiceImpl
{
 public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionAvailabilityPropertyService.java#3 $$Change: 1174377 $";

 private static final String GLOBAL_PROPERTY = "global";
 private static final String ANON_PROPERTY = "giveToAnonymousProfiles";
 
 /**
  * Builds a map holding the global and giveToAnonymousProfiles values,
  * taken from the asset or from the item descriptor defaults.
  */
 public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor, MappedPropertyView pPropertyView)
 {
   PropertyState propertyState = super.createPropertyState(pEditorInfo, pPropertyDescriptor, pPropertyView);
   
   Map<String, Object> propertyValue = new HashMap<String, Object>();
   // The superclass value of the mapped property becomes the global entry. For an asset without a
   // wrapper, it is replaced below by the descriptor default.
   propertyValue.put(GLOBAL_PROPERTY, propertyState.getValue());
   
   if (pEditorInfo.getAssetWrapper() != null)
   {
     RepositoryItem promotionAsset = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
     Boolean giveToAnonymousProfiles = (Boolean)promotionAsset.getPropertyValue(ANON_PROPERTY);
     propertyValue.put(ANON_PROPERTY, giveToAnonymousProfiles);
   }
   else
   {
     // Without an asset wrapper, both entries come from the item descriptor defaults. If the
     // lookup fails, the error is logged and the map keeps only the global entry put in above.
     try
     {
       RepositoryItemDescriptor itemDesc = ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(), pEditorInfo.getAssetType());  
       propertyValue.put(GLOBAL_PROPERTY, ServiceUtils.getDefaultValue(itemDesc, GLOBAL_PROPERTY));
       propertyValue.put(ANON_PROPERTY, ServiceUtils.getDefaultValue(itemDesc, ANON_PROPERTY));
     }
     catch (RepositoryException re)
     {
       if (isLoggingError())
         logError(re);
     }
   }
   
   propertyState.setValue(propertyValue);
   return propertyState;
 }
  
  /**
	 * We intercept the property update before the property value
	 * is applied to the asset, these two property updates have to
	 * be set atomically.
   * @param pEditorInfo
   * @param pUpdate
   */
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate)
  {
    if(!(pUpdate.getPropertyValue() instanceof Map))
    {
      // don't change behavior unless this property is updated with a map
      // with two values.
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
      return;
    }
    
    // Both keys must hold Boolean values, which validatePropertyUpdate checks for.
    Map<String, Boolean> updateValues = (Map<String, Boolean>)pUpdate.getPropertyValue();
    
    Boolean globalPropertyValue = updateValues.get(GLOBAL_PROPERTY);
    PropertyUpdate globalPropertyUpdate = new PropertyUpdate();
    globalPropertyUpdate.setPropertyName(GLOBAL_PROPERTY);
    globalPropertyUpdate.setPropertyValue(globalPropertyValue.booleanValue());
    
    Boolean anonPropertyValue = updateValues.get(ANON_PROPERTY);
    PropertyUpdate anonPropertyUpdate = new PropertyUpdate();
    anonPropertyUpdate.setPropertyName(ANON_PROPERTY);
    anonPropertyUpdate.setPropertyValue(anonPropertyValue.booleanValue());
    
    // Both updates are built before either is applied, so a missing key fails before global is
    // written. Global is then applied before giveToAnonymousProfiles.
    super.applyPropertyUpdate(pEditorInfo, globalPropertyUpdate);
    super.applyPropertyUpdate(pEditorInfo, anonPropertyUpdate);
  } 

  /**
   * Validate that we're setting the property values to boolean values.
   * Either a validation error or a ClassCastException will occur if not.
   */
  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate)
  {
    Map<String, Boolean> propertyValue = (Map<String, Boolean>)pUpdate.getPropertyValue();
    // A missing key is not a Boolean either, so it produces the same error.
    if(!(propertyValue.get(GLOBAL_PROPERTY) instanceof Boolean) || !(propertyValue.get(ANON_PROPERTY) instanceof Boolean))
    {
      pEditorInfo.getAssetService().addError("Both global and giveToAnonymousProfiles should be Boolean values");
    }
  }
}
