package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asset view service for the promotion preview. It adds the coupons property
 * to the first category of the promotion's view state and shows the stacking
 * rule and excluded promotions properties together with the properties of the
 * promotion's stacking rule.
 * 
 */
public class PreviewPromotionAssetViewService 
  extends RepositoryAssetViewServiceImpl
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PreviewPromotionAssetViewService.java#3 $$Change: 1174377 $";

  private String mCouponsPropertyServicePath;

  /**
   * @return the expression and service path of the coupons property service
   *         for the manage coupons link in promotions.
   */
  public String getCouponsPropertyServicePath() {
    return mCouponsPropertyServicePath;
  }

  /**
   * @param pCouponsPropertyServicePath service path for manage coupons link in promotions.
   */
  public void setCouponsPropertyServicePath(
          String pCouponsPropertyServicePath) {
    mCouponsPropertyServicePath = pCouponsPropertyServicePath;
  }

  /**
   * Create the asset view state for an (mapped) item.
   * 
   * @param pEditorInfo the information of the editor used to edit the item
   * @param pMappedItemView the mapped item view the asset view state is
   *          created from
   * @param pViewIndex a sequence number that uniquely identifies the asset view
   *          state in the list of all the asset view states defined for the
   *          asset type. The view index will be used to obtain a particular
   *          asset view state on the server side when the present state changes
   *          to another state.
   * @return a new instance of AssetViewState for an (mapped) item
   */
  @Override
  public AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo,
                                             MappedItemView pMappedItemView,
                                             int pViewIndex) {
    PropertyCategoryAssetViewState viewState =
                (PropertyCategoryAssetViewState) super.createAssetViewState(
                                                            pEditorInfo, 
                                                            pMappedItemView, 
                                                            pViewIndex);
    
    // Get the property states for stackingRule and excludedPromotions, and remove them from
    // this promotion's property states, as they are displayed with the stacking rule's property states.
    PropertyState stackingRulePropertyState = null;
    PropertyState excludedPromotionsPropertyState = null;
    List<PropertyCategoryState> categories = viewState.getPropertyCategoryStates();
    if (categories != null) {
      for (PropertyCategoryState propCatState : categories) {
        List<PropertyState> properties = propCatState.getPropertyStates();
        if (properties != null) {
          List<PropertyState> propStatesToRemove = new ArrayList<PropertyState>();
          for (PropertyState propState : properties) {
            String propName = propState.getDescriptor().getPropertyName();
            // The last match across all categories wins if a name appears more than once. Both
            // properties are moved out so they can be shown with the stacking rule's properties.
            if (propName.equals("stackingRule")) {
              stackingRulePropertyState = propState;
              propStatesToRemove.add(stackingRulePropertyState);
            } else if (propName.equals("excludedPromotions")) {
              excludedPromotionsPropertyState = propState;
              propStatesToRemove.add(excludedPromotionsPropertyState);
            }
          }
          // Matches are removed after the loop, because removing while iterating the list would
          // throw ConcurrentModificationException.
          properties.removeAll(propStatesToRemove);
        }
      }
    }

    //Add the manage coupons link to the first category in the promotion's viewState:
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    // The coupons property service is looked up by component path on the current request. The path
    // must be set, and a request must be in scope.
    AssetPropertyService propertyService = (AssetPropertyService) request
            .resolveName(mCouponsPropertyServicePath);
    PropertyState propertyState = propertyService.createPropertyState(
            pEditorInfo, null, null);
    String propertyName = propertyState.getDescriptor().getPropertyName();
    // Multi-edit editors map property names to service objects, while other editors map them to
    // service paths. The same map is therefore filled with different value types.
    if (pEditorInfo instanceof MultiEditEditorInfo) {
      @SuppressWarnings("unchecked")
      Map<String, AssetPropertyService> propertyServiceMap = pEditorInfo
              .getAssetPropertyServices();
      propertyServiceMap.put(propertyName, propertyService);
    } else {
      @SuppressWarnings("unchecked")
      Map<String, String> propertyServicePathMap = pEditorInfo
              .getAssetPropertyServices();
      propertyServicePathMap.put(propertyName, getCouponsPropertyServicePath());
    }

    List<PropertyCategoryState> pCategories = viewState.getPropertyCategoryStates();
    // Assumes the promotion view has at least one category. The coupons link is appended to the
    // first one.
    PropertyCategoryState mainCategory = pCategories.get(0);
    List<PropertyState> propertyStateList = mainCategory.getPropertyStates();
    propertyStateList.add(propertyState);
    
    // Now get the stackingRule property, if there is one, and add its property states:
    RepositoryItem item = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
    RepositoryItem stackingRule = (RepositoryItem)item.getPropertyValue("stackingRule");
    
    AssetWrapper aw = null;
    boolean stackingRuleShown = false;
    // A promotion without a stacking rule, or whose rule asset cannot be resolved, takes the
    // fallback branch below.
    if (stackingRule != null) {
      try {
        String assetURI = AssetUtils.createAssetURI(stackingRule);
        aw = ServiceUtils.getAsset(assetURI);
      } catch (AssetResolverException e) {
        // Only the message is logged. The wrapper stays null, so the fallback category is built.
        vlogError(e.getMessage());
      }
    }

    if (aw != null) {
      /*
       * Now that we've gotten the stacking rule asset wrapper object, create a new
       * AssetEditorInfo object, get the appropriate ItemMapping, construct another AssetViewState
       * for it, iterate the PropertyStates in that, and add them to the viewState local var.  
       */
      AssetEditorInfo srEditorInfo = new AssetEditorInfo();
      srEditorInfo.setAssetContainerPath(aw.getContainerPath());
      srEditorInfo.setAssetType(aw.getType());
      srEditorInfo.setAssetWrapper(aw);
      // The stacking rule is mapped with this fixed item mapping name, not the promotion's
      // mapping.
      String itemMappingDescriptorName = "VisualMerch.promotionDetails";
      srEditorInfo.initializeItemMapping(itemMappingDescriptorName);
      srEditorInfo.initializeAssetServicePath();
      MappedItemView viewMapping = null;
      try {
        // The promotion's view index is reused, so this mapping needs a view at that same index.
        // If the lookup fails, the stacking rule's properties are left out.
        viewMapping = (MappedItemView) srEditorInfo.getItemMapping().getViewMappings().get(pViewIndex);
      } catch (ItemMappingException e) {
        vlogError(e.getMessage());
      }
      if (viewMapping != null) {
        PropertyCategoryAssetViewState stackingRuleViewState =
          (PropertyCategoryAssetViewState) super.createAssetViewState(
                                                      srEditorInfo, 
                                                      viewMapping, 
                                                      pViewIndex);
        List<PropertyCategoryState> catStates = stackingRuleViewState.getPropertyCategoryStates();
        // Assumes the stacking rule view has at least one category. The moved properties are
        // placed into it.
        PropertyCategoryState catState = catStates.get(0);
        List<PropertyState> propStates = catState.getPropertyStates();
        /*
         * Now, add the excludedPromotions property state you first collected (which has now
         * been removed from the viewState) to the end of the 'propStates' local variable, and
         * add the stackingRulePropertyState one to the beginning.
         */
        if (stackingRulePropertyState != null) {
          // The stacking rule reference goes first and the excluded promotions go last, around the
          // rule's own properties.
          propStates.add(0, stackingRulePropertyState);
        }
        if (excludedPromotionsPropertyState != null) {
          propStates.add(excludedPromotionsPropertyState);
        }
        //Finally, append the stacking rule's properties' categories to the promotion's:
        pCategories.addAll(stackingRuleViewState.getPropertyCategoryStates());
        stackingRuleShown = true;
      }
    }
    if (!stackingRuleShown) {
      /*
       * In case there isn't a stacking rule, or its view could not be built, add the category and properties anyway:
       * in a new PropertyCategoryState, set the display name and the properties,
       * then add the state to the promotion's list of categories.
       */
      if (stackingRulePropertyState != null || excludedPromotionsPropertyState != null) {
        PropertyCategoryState srCategoryState = new PropertyCategoryState();
          String displayName = 
            AssetManagerResources.format("VmIvmPdSRule.displayName", 
                            ServletUtil.getCurrentRequest());
          srCategoryState.setDisplayName(displayName);
          List<PropertyState> srPropertyStates = new ArrayList<PropertyState>();
          srCategoryState.setPropertyStates(srPropertyStates);
          // The list is attached before it is filled. This works because the category holds this
          // same list.
          pCategories.add(srCategoryState);
          if (stackingRulePropertyState != null) {
            srPropertyStates.add(stackingRulePropertyState);
          }
          if (excludedPromotionsPropertyState != null) {
            srPropertyStates.add(excludedPromotionsPropertyState);
          }
      }
    }

    return viewState;
  }
  
}
