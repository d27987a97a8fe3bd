package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.MappedPropertyView;

import java.util.HashMap;
import java.util.Map;

/**
 * This service is used for the template property.  Its property state
 * value is a Map holding the template, the item type and an isTransient
 * attribute.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class PromotionTemplatePropertyService extends
    RepositoryAssetPropertyServiceImpl {

  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionTemplatePropertyService.java#3 $$Change: 1174377 $";

  /**
   * Method to add in the template, item type and isTransient attributes.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, 
                                           DynamicPropertyDescriptor pDesc,
                                           MappedPropertyView pPropertyView){
    
    PropertyState propertyState = 
        super.createPropertyState(pEditorInfo, pDesc, pPropertyView);
    Map<String, Object> propertyStateValue = new HashMap<String, Object>();
    // The raw value from the base state is kept under "template" because the state value is
    // replaced by this map.
    propertyStateValue.put("template", propertyState.getValue());
    propertyStateValue.put("itemType", pEditorInfo.getAssetType());

    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem promotionAsset =
          (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      // isTransient is read from the promotion itself. Without an asset wrapper, the value always
      // defaults to false.
      Boolean isTransient = promotionAsset.isTransient();
      propertyStateValue.put("isTransient", isTransient);
    } else{
      propertyStateValue.put("isTransient", new Boolean(false));
    }

    propertyState.setValue(propertyStateValue);
    return propertyState;
  }

  /**
   * This method only applies the update if there is an update value that is
   * not null.
   * 
   * @param pEditorInfo  The editor context information that stores the current
   *                     state of the editing session.
   * @param pUpdate  The value that the PropertyDescriptor will be changed to.
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo, 
                                  PropertyUpdate pUpdate) {
    // A null update is ignored, so this service never clears the template. Any non-null value goes
    // to the default handling.
    if(pUpdate.getPropertyValue() != null){
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
    }
  }
}
