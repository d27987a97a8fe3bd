package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.web.viewmapping.MappedPropertyView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits the upsell flag and closenessQualifiers together, as one property holding a map with those
 * two keys.
 */
public class PromotionCQPropertyService extends RepositoryAssetPropertyServiceImpl
{
 public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionCQPropertyService.java#3 $$Change: 1174377 $";

 /**
  * Holds the name "upsell", which is used both as the item property and as the map key.
  */
 private static final String ENABLED_PROPERTY_NAME = "upsell";
 private static final String CQ_PROPERTY_NAME = "closenessQualifiers";
 
 /**
  * Builds a map holding the upsell flag and the closeness qualifiers,
  * taking the flag from the asset or from the item descriptor default.
  */
 public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor, MappedPropertyView pPropertyView)
 {
   PropertyState propertyState = super.createPropertyState(pEditorInfo, pPropertyDescriptor, pPropertyView);
   
   Map<String, Object> propertyValue = new HashMap<String, Object>();
   
   
   
   // For an existing asset the flag is read from the item. Otherwise the descriptor default is
   // used, and the key is left out if the lookup fails.
   if (pEditorInfo.getAssetWrapper() != null)
   {
     RepositoryItem promotionAsset = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
     Boolean enabled = (Boolean)promotionAsset.getPropertyValue(ENABLED_PROPERTY_NAME);
     propertyValue.put(ENABLED_PROPERTY_NAME, enabled);
   }
   else
   {
     try
     {
       RepositoryItemDescriptor itemDesc = ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(), pEditorInfo.getAssetType());  
       propertyValue.put(ENABLED_PROPERTY_NAME, ServiceUtils.getDefaultValue(itemDesc, ENABLED_PROPERTY_NAME));
     }
     catch (RepositoryException re)
     {
       if (isLoggingError())
         logError(re);
     }
   }
   
   // The superclass value is taken as the closeness qualifiers in both cases.
   propertyValue.put(CQ_PROPERTY_NAME, propertyState.getValue());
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
    // Null updates and non-map values go straight to the superclass unchanged.
    if(pUpdate == null || !(pUpdate.getPropertyValue() instanceof Map))
    {
      // don't change behavior unless this property is updated with a map
      // with two values.
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
      return;
    }

    Map<String, Object> updateValues = (Map<String, Object>)pUpdate.getPropertyValue();
    
    // Closeness qualifiers are applied before the upsell flag. A missing key yields null, and that
    // null is passed on as the value.
    Collection closenessQualifiers = (Collection)updateValues.get(CQ_PROPERTY_NAME);
    PropertyUpdate cqPropertyUpdate = new PropertyUpdate();
    cqPropertyUpdate.setPropertyName(CQ_PROPERTY_NAME);
    cqPropertyUpdate.setPropertyValue(closenessQualifiers);
       
    super.applyPropertyUpdate(pEditorInfo, cqPropertyUpdate);
    
    Boolean enabled = (Boolean)updateValues.get(ENABLED_PROPERTY_NAME);
    PropertyUpdate enabledPropertyUpdate = new PropertyUpdate();
    enabledPropertyUpdate.setPropertyName(ENABLED_PROPERTY_NAME);
    enabledPropertyUpdate.setPropertyValue(enabled);
    
    super.applyPropertyUpdate(pEditorInfo, enabledPropertyUpdate);
  } 
  
  /**
   * Always treats the property update as modified.
   */
  protected boolean isModifiedPropertyUpdate(AssetEditorInfo editorInfo, RepositoryItem assetRepoItem, PropertyUpdate propertyUpdate)
  {
    // Every update of this property counts as a change, even when the values match the stored
    // ones.
    return true;
  }
}
