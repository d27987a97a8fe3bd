package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;

import java.util.Map;

/**
 * Handles the Promotion media property.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class PromotionMediaPropertyService extends
    RepositoryAssetPropertyServiceImpl {

  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionMediaPropertyService.java#3 $$Change: 1174377 $";

  /** The prefix expected in the PropertyName. */
  private static final String MEDIA_PROPERTY_PREFIX="media-";
  
  /** The name of the media map property. */
  private static final String MEDIA_PROPERTY_NAME="media";

  /** 
   * This method checks to see if this update needs to actually be applied.
   * If there is an update for the Asset URI of a media property, and that
   * new value is the same as what is currently in the map, then it does not
   * need to be applied.  The method checks the current URI to see if it is
   * the same as what is stored in the map.
   * 
   * @param pEditorInfo  The editor context information that stores the current
   *                     state of the editing session.
   * @param pUpdate  The value that the PropertyDescriptor will be changed to.
   * @return  <CODE>true</CODE> if the update should be applied, 
   *          <CODE>false</CODE> otherwise
   */
  @Override
  public boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo, 
                                          PropertyUpdate pUpdate) {
    RepositoryItem repositoryItem = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
    
    String mediaItemKey = getKeyFromPropertyName(pUpdate.getPropertyName());
    Map<String, RepositoryItem> mediaItems = (Map<String, RepositoryItem>)
      repositoryItem.getPropertyValue(MEDIA_PROPERTY_NAME);
    // When the map has no entry for the key, the current URI stays "", so any non-empty new URI
    // counts as a change.
    RepositoryItem mediaRepositoryItem = mediaItems.get(mediaItemKey);
    String updatedAssetUri = (String)pUpdate.getPropertyValue();
    String repositoryAssetUri = "";
    try {
      if (mediaRepositoryItem != null) {
        repositoryAssetUri = AssetUtils.createAssetURI(mediaRepositoryItem);
      }
    } catch (AssetResolverException e) {
      // On failure the current URI stays "", so the update is treated as modified and will be
      // applied.
      logError("Failed to generate Asset URI for asset with ID " + repositoryItem.getRepositoryId());   
    }
    
    // A null update never matches here, so clearing an entry always counts as a modification.
    if (repositoryAssetUri.equalsIgnoreCase(updatedAssetUri)) { // URIs are compared ignoring case
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Ensure that the edited asset is a valid 
   * RepositoryItem.
   *
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pUpdate The information on what the value of the PropertyDescriptor
   *                will be changed to.
   */
  @Override
  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, 
                                     PropertyUpdate pUpdate) {
    // A null value is valid
    if (pUpdate.getPropertyValue() != null) {
      Object o = pEditorInfo.getAssetWrapper().getAsset();
      // This checks the asset being edited, not the supplied value. A null value skips the check
      // entirely.
      if (!RepositoryItem.class.isInstance(o)) {
        pEditorInfo.getAssetService().addError
          (pUpdate.getPropertyName(), "Supplied update value is not a " +
            "valid repository item");
      }
    }    
  }


  /**
   * Apply the updates to the property map.  This method only applies the update
   * if the update value is a String or null.  If it is not a String or null, then
   * <code>super.applyPropertyUpdate</code> is called.  This method also assumes that
   * if the property name does not begin with "media-", then the value is also not
   * a String or null.  
   * 
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pUpdate The PropertyUpdate object to apply.
   * @see #validatePropertyUpdate
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo,
      PropertyUpdate pUpdate) {
    // A String is the asset URI for one entry of the media map, and null removes that entry. Any
    // other value goes to the default property handling.
    if (pUpdate.getPropertyValue() instanceof String || 
        pUpdate.getPropertyValue() == null) {
      RepositoryItem repositoryItem = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();

      String mediaItemKey = getKeyFromPropertyName(pUpdate.getPropertyName());
      
      Map<String, RepositoryItem> mediaItems = (Map<String, RepositoryItem>)
        repositoryItem.getPropertyValue(MEDIA_PROPERTY_NAME);
      
      // process asset URI
      String updateAssetUri = (String)pUpdate.getPropertyValue();
      AssetWrapper assetWrapper = null;
      if(updateAssetUri != null){
        try {
          // The entry is changed directly in the map returned by the item. If the URI cannot be
          // resolved, the map is left unchanged and the failure is only logged.
          assetWrapper = AssetUtils.getAssetResolver().resolveAsset(updateAssetUri);
          mediaItems.put(mediaItemKey, (RepositoryItem)assetWrapper.getAsset());
        } catch (AssetResolverException e) {
          logError("Could not get asset from supplied asset URI: " + updateAssetUri);
        }
      } else {
        // Removing a key that is not present leaves the map unchanged.
        mediaItems.remove(mediaItemKey);
      }
      
    } else {
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
    }
  }
  
  /**
   * Returns the key portion of the property name, that is, the
   * portion of the name after the prefix.  The assumption is
   * that the property name is of the form "media-key", where
   * "key" is the key in the media map.
   * 
   * @param pPropertyName  The name that will be cut, to reveal
   *                       the key.
   * @return  The key of the media map
   */
  private String getKeyFromPropertyName(String pPropertyName) {
    // replaceFirst treats the prefix as a regular expression and removes its first occurrence
    // anywhere in the name. A name without "media-" is returned unchanged.
    return pPropertyName.replaceFirst(MEDIA_PROPERTY_PREFIX, "");
  }
}
