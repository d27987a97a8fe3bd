/*
 * Builds a map-valued editor state that pairs a property's own value with the value of a second,
 * configured boolean property. For an existing asset, the second value is read only if the item
 * descriptor defines it, and the own value is taken from the parent's state. For a new asset, both
 * values come from the descriptor defaults. Lookup errors are logged and leave the map partly
 * filled rather than failing the call.
 */
package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.web.viewmapping.MappedPropertyView;

import java.util.HashMap;
import java.util.Map;

/**
 * This property service is used to resolve the value of a filters property together with
 * the filter for target discount by any property.
 */
public class FiltersPropertyService extends RepositoryAssetPropertyServiceImpl
{
  //----------------------------------------------------------------------------------------
  // CONSTANTS
  //----------------------------------------------------------------------------------------
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/FiltersPropertyService.java#3 $$Change: 1174377 $";
  
  //----------------------------------------------------------------------------------------
  // MEMBERS
  //----------------------------------------------------------------------------------------
  String mFilterforTargetDiscountByAnyPropertyName;

  //----------------------------------------------------------------------------------------
  // GETTER AND SETTERS
  //----------------------------------------------------------------------------------------
  
  /**
   * Sets FilterforTargetDiscountByAnyPropertyName
   * @param pFilterforTargetDiscountByAnyPropertyName
   */
  public void setFilterforTargetDiscountByAnyPropertyName(String pFilterforTargetDiscountByAnyPropertyName)
  {
    // This name is used both to look up the second property and as its key in the state's value
    // map.
    mFilterforTargetDiscountByAnyPropertyName = pFilterforTargetDiscountByAnyPropertyName;
  }

  /**
   * @return FilterforTargetDiscountByAnyPropertyName
   */
  public String getFilterforTargetDiscountByAnyPropertyName()
  {
    return mFilterforTargetDiscountByAnyPropertyName;
  }
  
  //----------------------------------------------------------------------------------------
  // createPropertyState
  //----------------------------------------------------------------------------------------
  /**
   * Builds a map value holding this property's value and the value of the filter for
   * target discount by any property; for a new asset the default values are used.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDesc, MappedPropertyView pPropertyView)
  {
    // The parent's value for this property is read later from this state, before the state's value
    // is replaced by the map.
    PropertyState propertyState = super.createPropertyState(pEditorInfo, pDesc, pPropertyView);
    Map<String, Object> propertyValue = new HashMap<String, Object>();

    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem promotionAsset = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
      // Stays null when the descriptor lacks the property, so the map still gets the key with a
      // null value.
      Boolean temp = null;
      
      try {
        // getItemDescriptor can throw RepositoryException, which the broad catch below handles.
        if (promotionAsset.getItemDescriptor().hasProperty(getFilterforTargetDiscountByAnyPropertyName())) {
          temp = (Boolean)promotionAsset.getPropertyValue(getFilterforTargetDiscountByAnyPropertyName());
        }
        // Set the property value
        if (promotionAsset != null) {
          propertyValue.put(getFilterforTargetDiscountByAnyPropertyName(), temp);
        }

      } catch(Exception e) {
        // A failure here, including a stored value that is not a Boolean, leaves the filter key
        // out of the map, but the own value is still added after the catch.
        if (isLoggingError())
          logError(e);
        if (isLoggingDebug())
          logDebug("failed to retrieve property value for property:" + getFilterforTargetDiscountByAnyPropertyName());
      }
      
      // The own value is keyed by the descriptor's name, giving a map such as {filterName: true,
      // ownName: parentValue}.
      propertyValue.put(pDesc.getName(), propertyState.getValue());
    } else {
      try
      {
        // Retrieve the default values and set the property value
        RepositoryItemDescriptor itemDesc = ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(), pEditorInfo.getAssetType());
        // Unlike the existing-asset branch, the filter key is added only when the descriptor
        // defines that property.
        if (itemDesc.hasProperty(this.getFilterforTargetDiscountByAnyPropertyName()))
          propertyValue.put(getFilterforTargetDiscountByAnyPropertyName(), ServiceUtils.getDefaultValue(itemDesc, getFilterforTargetDiscountByAnyPropertyName()));
        
        propertyValue.put(pDesc.getName(), ServiceUtils.getDefaultValue(itemDesc, pDesc.getName()));
      }
      catch (RepositoryException re)
      {
        // If the lookup fails, the map may be empty or hold only the filter default when the state
        // is returned.
        if (isLoggingError())
          logError(re);
      }
    }

    // The editor receives the map as the property's value in place of the parent's scalar value.
    propertyState.setValue(propertyValue);
    return propertyState;
  }

}
