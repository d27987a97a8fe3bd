package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.i18n.LayeredResourceBundle;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.promotion.template.model.ResourceBundleState;
import atg.remote.promotion.template.model.TemplateListState;
import atg.remote.promotion.template.service.PromotionTemplateService;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class queries the TemplateService to retrieve the display name based on the 
 * display name resource and resource bundle. This property service is used by the 
 * <code>templateName</code> property of <code>promotion</code>
 * asset type.

 */
public class PreviewPromotionTemplatePropertyService 
  extends RepositoryAssetPropertyServiceImpl 
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PreviewPromotionTemplatePropertyService.java#3 $$Change: 1174377 $";
  
  public static final String DISPLAY_NAME_RESOURCE_KEY = "display-name-resource";
  public static final String RESOURCE_BUNDLE_KEY = "resource-bundle";
  public static final String DISPLAY_NAME_KEY = "display-name";
  public static final String PROMOTION_TEMPLATE_BUNDLE = "atg.remote.promotion.template.Resources";
  public static final String ADVANCED_DISPLAY_NAME = "conditionAndOffer.propertyEditor.advancedTemplate";

  PromotionTemplateService mPromotionTemplateService;
  
  public PromotionTemplateService getPromotionTemplateService() {
    return mPromotionTemplateService;
  }

  public void setPromotionTemplateService(
      PromotionTemplateService pPromotionTemplateService) {
    mPromotionTemplateService = pPromotionTemplateService;
  }

  /**
   * Create and initialize the property state. This property service 
   * returns the display name for the template name that is localized
   * based on the resource keys and bundles from the tempate list. 
   * 
   * @param pEditorInfo the information about the asset manager editor
   * @param pDesc the property descriptor of the property. If this value is
   *          <code>null</code>, the property state is obtained from the
   *          repository item descriptor.
   * @param pPropertyView the property view of the property. If this value is
   *          <code>null</code>, the property state is obtained from the default
   *          preview view of the repository item descriptor.
   */
  @Override
  public PropertyState createPropertyState(
                                AssetEditorInfo pEditorInfo,
                                DynamicPropertyDescriptor pDesc,
                                MappedPropertyView pPropertyView) 
  {
    
    PropertyState propertyState = 
      super.createPropertyState(pEditorInfo, pDesc, pPropertyView);

    // The template list is chosen by the asset type being edited.
    TemplateListState tlState = getPromotionTemplateService().getTemplateList(pEditorInfo.getAssetType());
    Object tlInfo = tlState.getTemplateListInfo();
    // If the template info is not a map, the raw template name is shown unchanged.
    if(tlInfo instanceof Map){
      // The info map is keyed by the stored template name. Its entry holds the display name or a
      // resource key plus a bundle name.
      Object tsObject = ((Map)tlInfo).get(propertyState.getValue());
      if(tsObject != null && tsObject instanceof Map){
        Map<String, String> ts = (Map<String, String>) tsObject;
        String displayNameResource = ts.get(DISPLAY_NAME_RESOURCE_KEY);
        if(displayNameResource != null){
          String resourceBundleName = ts.get(RESOURCE_BUNDLE_KEY);
          ArrayList resourceList = tlState.getTemplateResourceList();
          for(Object rbStateObject : resourceList){
            if(rbStateObject instanceof ResourceBundleState){
              ResourceBundleState rbState = (ResourceBundleState) rbStateObject;
              // A resource key is resolved only in the bundle whose name matches. If several
              // states match, the last non-null display name wins. If none matches, the raw
              // template name stays.
              if(rbState.getBundleName().equals(resourceBundleName)){
                String displayName = (String) ((Map)rbState.getContent()).get(displayNameResource);
                if(displayName != null){
                  propertyState.setValue(displayName);
                }
              }
            }
          }
        } else {
          // Without a resource key the literal display name is used, and this may be null.
          propertyState.setValue(ts.get(DISPLAY_NAME_KEY));
        }
      }
      
      // A template missing from the list is renamed only when the service reports it as advanced.
      // Any other unknown name is shown as stored.
      if(tsObject == null && getPromotionTemplateService().isAdvancedTemplate((String)propertyState.getValue())){
        ResourceBundle rb = LayeredResourceBundle.getBundle(PROMOTION_TEMPLATE_BUNDLE);
        String displayName = rb.getString(ADVANCED_DISPLAY_NAME);
        propertyState.setValue(displayName);
      }
    }

    return propertyState;
  }

}
