package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;

/**
 * This property service is used to "touch" stacking rules whose promotions
 * are being added or removed.
 * 
 * Note that the repository update is done during the apply portion
 * of the property update.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class PromotionStackingRulePropertyService extends
    RepositoryAssetPropertyServiceImpl {

  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionStackingRulePropertyService.java#3 $$Change: 1174377 $";
  
  /** Name of the stacking rule property on the promotion */
  protected static final String STACKING_RULE_PROPERTY_NAME =
    "stackingRule";


  /**
   * This method "touches" the new stacking rule, and the old one, and then
   * applies the update.
   * 
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pUpdate The value that the PropertyDescriptor will be changed to.
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo, 
                                  PropertyUpdate pUpdate) {
    // Rules are touched only when there is an asset to read the current rule from. The update
    // itself is applied either way.
    if(pEditorInfo.getAssetWrapper() != null) {
      
      // First "touch" the old stacking rule
      RepositoryItem promotion =
          (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      RepositoryItem oldStackingRule =
          (RepositoryItem) promotion.getPropertyValue(STACKING_RULE_PROPERTY_NAME);
      if(oldStackingRule != null){
        // The old rule is touched so that it also records a change when the promotion leaves it.
        touchStackingRule(oldStackingRule);
      }
      
      // Now "touch" the new stacking rule
      String newAssetURI = (String)pUpdate.getPropertyValue();
      AssetWrapper newStackingRuleWrapper = null;
      try {
        // A null or empty URI means the rule is being cleared, so only the old rule is touched.
        if((newAssetURI != null) && (newAssetURI.length() != 0)){
          newStackingRuleWrapper = ServiceUtils.getAsset(newAssetURI);
          touchStackingRule((RepositoryItem)newStackingRuleWrapper.getAsset());
        }
      }
      catch(AssetResolverException are){
        // A URI that cannot be resolved is only logged; the update is still applied below.
        if(isLoggingError())
          logError("Unable to resolve asset: " + newAssetURI);
      }
    }

    // Always apply the update itself
    super.applyPropertyUpdate(pEditorInfo, pUpdate);
  }
  
  /**
   * Update the stacking rule item in its repository.
   * 
   * @param pStackingRule The stacking rule to update.
   */
  protected void touchStackingRule(RepositoryItem pStackingRule){
    try{
      MutableRepository repository = 
          (MutableRepository)pStackingRule.getRepository();
      // The item is fetched for update and written back with no property changes. The sole purpose
      // is to mark the rule as modified.
      MutableRepositoryItem item = repository.getItemForUpdate(pStackingRule.getRepositoryId(), 
          pStackingRule.getItemDescriptor().getItemDescriptorName());
      repository.updateItem(item);
    }
    catch(RepositoryException e){
      // A failed touch is logged and does not stop the property update.
      if(isLoggingError()){
        logError("Error updating Stacking Rule: " + pStackingRule);
      }
    }
  }
}
