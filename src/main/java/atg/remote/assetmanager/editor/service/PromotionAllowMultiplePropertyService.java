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
 * Property service for the Allow Multiple property of a Promotion item. The
 * property state value is a map that holds both the Allow Multiple value and
 * the Global value of the promotion.

 */
public class PromotionAllowMultiplePropertyService
  extends RepositoryAssetPropertyServiceImpl
{
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionAllowMultiplePropertyService.java#3 $$Change: 1174377 $";

  private static final String GLOBAL = "global";
  private static final String ALLOW_MULTIPLE = "allowMultiple";

  /**
   * Create and initialize the property state of Allow Multiple property. A map
   * with two values is stored: <br>
   * a) the value of Allow Multiple <br>
   * b) the value of Global <br>
   * For a new promotion both values are the defaults of its item descriptor.
   * 
   * @param editorInfo the information about the asset manager editor
   * @param propertyDescriptor the property descriptor of the property. If this
   *          value is <code>null</code>, the property state is obtained from
   *          the repository item descriptor.
   * @param propertyView the property view of the property. If this value is
   *          <code>null</code>, the property state is obtained from the default
   *          preview view of the repository item descriptor.
   * @return a new instance of PropertyState for allow multiple property
   */
  @Override
  public PropertyState createPropertyState(
    AssetEditorInfo editorInfo,
    DynamicPropertyDescriptor propertyDescriptor,
    MappedPropertyView propertyView) {

    PropertyState propertyState = super.createPropertyState(editorInfo,
                                                            propertyDescriptor,
                                                            propertyView);
    // The property value is replaced by this map with keys allowMultiple and global. The client
    // view must read both values from it.
    Map<String, Object> propertyValue = new HashMap<String, Object>();
    if (editorInfo.getAssetWrapper() != null) {
      RepositoryItem promotionAsset = (RepositoryItem) editorInfo
        .getAssetWrapper().getAsset();
      // The global flag is read from the stored item, while allowMultiple comes from the state
      // built by the base service.
      Boolean global = (Boolean) promotionAsset.getPropertyValue(GLOBAL);

      // Retrieve the value of allow multiple property from the current view
      // state
      propertyValue.put(ALLOW_MULTIPLE, propertyState.getValue());
      propertyValue.put(GLOBAL, global);
    } else {
      // If a new promotion is being created, set the default values for Allow
      // Multiple and Global from its item descriptor.
      RepositoryItemDescriptor itemDesc;
      try {
        // With no asset yet, both values come from the item descriptor defaults for the editor's
        // container and asset type.
        itemDesc = ServiceUtils.getItemDescriptor(
          editorInfo.getAssetContainerPath(),
          editorInfo.getAssetType());
        propertyValue.put(ALLOW_MULTIPLE, ServiceUtils
          .getDefaultValue(itemDesc, ALLOW_MULTIPLE));
        propertyValue
          .put(GLOBAL, ServiceUtils.getDefaultValue(itemDesc, GLOBAL));
      } catch (RepositoryException re) {
        if (isLoggingError()) {
          logError(re);
        }
      }
    }

    propertyState.setValue(propertyValue);
    return propertyState;
  }
}
