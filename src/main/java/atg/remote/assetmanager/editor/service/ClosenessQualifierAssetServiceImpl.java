package atg.remote.assetmanager.editor.service;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.editor.model.AssetState;
import atg.remote.assetmanager.editor.model.PropertyEditorAssetViewUpdate;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * Descendant to the default service to allow custom asset services for published asets.
 * Handle the case where the asset is for a published/read-only CQ and its parent promotion
 * has an access level of read-only.
 */
public class ClosenessQualifierAssetServiceImpl extends RepositoryAssetServiceImpl {

  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/ClosenessQualifierAssetServiceImpl.java#3 $$Change: 1174377 $";

    private static final String READ_ONLY_PROPERTY_NAME = "uiAccessLevel";
    private static final String PROMOTION_PROPERTY_NAME = "promotion";
    private static final String READ_ONLY_PROPERTY_VALUE = "read-only";
    /**
     * The bundle field below is loaded once per instance, using the user locale that applies when
     * the service is constructed, not when each request is made.
     */
    private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";
	  // resources
	  private ResourceBundle mResourceBundle = LayeredResourceBundle.getBundle(
	          RESOURCE_NAME, ServletUtil.getUserLocale());

  /**
   * Creat a AssetState instance for the specified asset wrapper containing all
   * of the information needed to render a client side editor for that asset instance.
   * For many services, the default implemenation of the asset state will be
   * sufficent.
   */
  @Override
  public AssetState createAssetState(AssetEditorInfo pEditorInfo) {
    AssetState state = super.createAssetState(pEditorInfo);

    // Replaces the type display name set by the default service with the localized closeness
    // qualifier name.
    String typeDisplayName = ResourceUtils.getUserMsgResource("merchandising.closenessQualifier.typeDisplayName",
            RESOURCE_NAME, mResourceBundle);

    state.setTypeDisplayName(typeDisplayName);
    return state;

  }

  //-------------------------------------
  /**
   * If no updates were supplied for the new CQ, add an update of the
   * pmdlRule property before the default pre-validation.
   */
  @Override
  public void preValidateNewAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
    Boolean hasPMDLChangeAdded = false;
    String pmdlPropertyName = "pmdlRule";
    
    // The pmdlRule update is added only when the collection is completely empty; if any other
    // update is present, nothing is added.
    if (pUpdates.size() == 0) {
        PropertyUpdate pmdlPropertyUpdate = new PropertyUpdate();
        pmdlPropertyUpdate.setPropertyName(pmdlPropertyName);
        // This literal is not the stored rule:
        // ClosenessQualifierPMDLPropertyService.applyPropertyUpdate overwrites the value with PMDL
        // generated from the expression editor.
        pmdlPropertyUpdate.setPropertyValue("PMDL updated");

        PropertyEditorAssetViewUpdate assetViewUpdate = new PropertyEditorAssetViewUpdate();
        
        // The update is routed by this view id, so it has to match the view that holds pmdlRule.
        assetViewUpdate.setId("AmIvmCloseQualGen");
        
        Collection<PropertyUpdate> propertyUpdates = new ArrayList<>();
        propertyUpdates.add(pmdlPropertyUpdate);

        assetViewUpdate.setPropertyUpdates(propertyUpdates);

       pUpdates.add(assetViewUpdate);
    }
   
    // The update is added before the default pre-validation so that it is validated and applied
    // like an update from the client.
    super.preValidateNewAsset(pEditorInfo, pUpdates);
  }

  //-------------------------------------
  /**
   * Lock the editor if the default service locks it, or if the parent
   * promotion has an access level of read-only.
   */
  @Override
  public boolean isLockedAsset(AssetEditorInfo editorInfo) {
    
    //If the editor is locked, return that result
    if(super.isLockedAsset(editorInfo)) {
      // A lock from the default service always takes precedence; the promotion is not looked at.
      return true;
    }
 
    //Check if the node is a read-only CQ
    if(editorInfo.getAssetWrapper() != null && 
       isReadOnlyCQ((RepositoryItem) editorInfo.getAssetWrapper().getAsset())) {
      return true;
    }

    return false;
  }

  //-------------------------------------
  /**
   * Return true if the parent promotion is read-only.
   */
  private boolean isReadOnlyCQ(RepositoryItem pCQItem) {
    //Get the parent promotion of the CQ
    RepositoryItem promotionItem = (RepositoryItem) pCQItem.getPropertyValue(PROMOTION_PROPERTY_NAME);
    // A CQ with no parent promotion stays editable.
    if(promotionItem == null) {
      return false;
    }

    //Get the access level property
    String accessLevel = (String) promotionItem.getPropertyValue(READ_ONLY_PROPERTY_NAME);
    // A promotion with no access level set stays editable.
    if(accessLevel == null) {
      return false;
    }

    //Is this promotion read-only.
    if (accessLevel.equalsIgnoreCase(READ_ONLY_PROPERTY_VALUE)) {
        return true;
    }

    return false;
  }

}
