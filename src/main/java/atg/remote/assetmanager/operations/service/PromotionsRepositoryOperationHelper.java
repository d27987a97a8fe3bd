/*
 * Runs the "enable" and "disable" custom operations on promotion assets. customOperation takes one
 * asset URI and first checks that it is a promotion and that the invocation's "operationName"
 * parameter names enable or disable. It then writes the boolean "enabled" property through
 * updateProperty and, on success, records a refresh entry. afterCustomOperation receives the
 * collected successes and failures and passes them to RepositoryOperationService.assembleResult
 * with the matching success key, but only when some subject asset is a promotion. Assets that are
 * not promotions, and any other operation, leave the result untouched.
 */
package atg.remote.assetmanager.operations.service;

import atg.core.util.StringUtils;
import atg.remote.assetmanager.common.service.RefreshUtils;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.operations.model.RepositoryOperationInvocationState;
import atg.remote.assetmanager.operations.model.RepositoryOperationResultState;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.web.util.AssetUtil;

import java.util.List;
import java.util.Map;

public class PromotionsRepositoryOperationHelper extends BaseRepositoryOperationServiceHelper {
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/operations/service/PromotionsRepositoryOperationHelper.java#2 $$Change: 1174377 $";

  /**
   * This one property is written by both operations and is also the property named in the refresh
   * info.
   */
  private static String ENABLED_PROPERTY = "enabled";
  private static String PROMOTION_TYPE_NAME = "promotion";
  private static String ENABLE_OP_NAME = "enable";
  private static String DISABLE_OP_NAME = "disable";

  /**
   * Resource keys returned as failure codes when the property already holds the requested value.
   */
  private static String FAILURE_ENABLE_NO_CHANGE = "operation.enable.failure.nochange";
  private static String FAILURE_DISABLE_NO_CHANGE = "operation.disable.failure.nochange";

  public String customOperation(String pAssetURI, RepositoryOperationInvocationState pInvocationState,
      RepositoryOperationResultState pResult) 
  {
    // The method returns null when nothing applies. Otherwise it returns updateProperty's code,
    // where "" means success.
    String failureCode = null;
    if (isPromotion(pAssetURI)) {
      if (isOperationEnable(pInvocationState)) {
        failureCode = updateProperty(pAssetURI, ENABLED_PROPERTY, true);
        // The refresh entry is added only on a blank code, so the client is told to reload the
        // property only when it was actually written.
        if (StringUtils.isBlank(failureCode))
          RefreshUtils.addPropertyChanged(pResult.getRefreshInfo(), pAssetURI, ENABLED_PROPERTY);
      }
      else if (isOperationDisable(pInvocationState)) {
        failureCode = updateProperty(pAssetURI, ENABLED_PROPERTY, false);
        if (StringUtils.isBlank(failureCode))
          RefreshUtils.addPropertyChanged(pResult.getRefreshInfo(), pAssetURI, ENABLED_PROPERTY);
      }
    }
    
    return failureCode;
  }
  
  
  public void afterCustomOperation(RepositoryOperationInvocationState pInvocationState,
      RepositoryOperationResultState pResult, List<String> pSuccesses, Map<String, List<String>> pFailures)
  {
    String successResourceKey = null;
    
    // Any one promotion among the subject URIs is enough, so a mixed selection still gets the
    // promotion success message.
    if (containsPromotion(pInvocationState.getSubjectAssetURIs())) {
      if (isOperationEnable(pInvocationState)) {
        successResourceKey = "operation.enable.success";
      }
      else if (isOperationDisable(pInvocationState)) {
        successResourceKey = "operation.disable.success";
      }
    }
    
    // Returning here without calling assembleResult leaves pResult as it was.
    if (successResourceKey == null) {
      return;
    }
    
    RepositoryOperationService.assembleResult(pResult, pFailures, pSuccesses, successResourceKey);
  }

  /**
   * Stops at the first promotion found; an empty list gives false.
   */
  private boolean containsPromotion(List<String> pAssetURIs) {
    for (String uri : pAssetURIs) {
      if (isPromotion(uri)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Determines whether this is a Promotion.
   * 
   * @param pAssetURI
   *          asset URI
   * @return boolean
   */
  private boolean isPromotion(String pAssetURI) {
    try {
      return AssetUtil.isAssetOfType(pAssetURI, PROMOTION_TYPE_NAME);
    }
    catch (AssetResolverException e) {
      // An asset that cannot be resolved is logged and treated as not a promotion, so
      // customOperation returns null for it.
      if (isLoggingError())
        logError("Error determining type of asset: " + pAssetURI);
      return false;
    }
  }
  
  private boolean isOperationEnable(RepositoryOperationInvocationState pInvocationState) {
    String opName = getOperationName(pInvocationState);
    return (opName != null && opName.equals(ENABLE_OP_NAME));
  }
  
  private boolean isOperationDisable(RepositoryOperationInvocationState pInvocationState) {
    String opName = getOperationName(pInvocationState);
    return (opName != null && opName.equals(DISABLE_OP_NAME));
  }
  
  /**
   * A null state, a missing parameter map or a missing "operationName" key all yield null, which
   * both operation checks treat as no match. A non-String value fails the cast with
   * ClassCastException.
   */
  private String getOperationName(RepositoryOperationInvocationState pInvocationState) {
    if (pInvocationState == null) {
      return null;
    }
    
    if (pInvocationState.getAdditionalParameters() == null) {
      return null;
    }
    
    if (pInvocationState.getAdditionalParameters().containsKey("operationName")) {
      return (String)pInvocationState.getAdditionalParameters().get("operationName");
    }
    
    return null;
  }

  private String updateProperty(String pAssetURI, String pPropertyName, Boolean pPropertyValue) {
    if (pAssetURI == null) {
      return RepositoryOperationService.FAILURE_UNEXPECTED;
    }

    try {
      // The wrapper is resolved first because the read-only check needs it. The mutable item is
      // fetched separately, and either lookup can throw AssetResolverException, which is mapped to
      // item-not-found.
      AssetWrapper itemWrapper = AssetUtils.getAssetResolver().resolveAsset(pAssetURI);
      MutableRepositoryItem itemToUpdate = getMutableRepositoryItem(pAssetURI);
      if (itemToUpdate == null) {
        return RepositoryOperationService.FAILURE_ITEM_NOT_FOUND;
      }
      
      // This check runs after the existence check, so a missing item reports not-found rather than
      // no-access.
      if (SecurityUtils.isReadonlyAsset(itemWrapper)) {
        return RepositoryOperationService.FAILURE_NO_ACCESS;
      }
      
      Boolean currentValue = (Boolean)itemToUpdate.getPropertyValue(pPropertyName);
      // When the stored value already matches, nothing is written. For example, enabling a
      // promotion that is already enabled returns FAILURE_ENABLE_NO_CHANGE.
      if (currentValue != pPropertyValue) {
        // The new value is set on the item and then persisted through the item's own repository,
        // cast to MutableRepository.
        itemToUpdate.setPropertyValue(pPropertyName, pPropertyValue);
        ((MutableRepository)itemToUpdate.getRepository()).updateItem(itemToUpdate);
      }
      else {
        if (pPropertyValue) {
          return FAILURE_ENABLE_NO_CHANGE;
        }
        else {
          return FAILURE_DISABLE_NO_CHANGE;
        }
      }
    }
    catch (AssetResolverException are) {
      return RepositoryOperationService.FAILURE_ITEM_NOT_FOUND;
    }
    catch (RepositoryException re) {
      // Any RepositoryException raised during the read or the update is reported as
      // property-not-found.
      return RepositoryOperationService.FAILURE_PROPERTY_NOT_FOUND;
    }
    
    // An empty string signals success; customOperation tests it with StringUtils.isBlank.
    return "";
  }

  /**
   * Returns null for a blank URI or when the resolved repository item is not mutable;
   * updateProperty turns that null into FAILURE_ITEM_NOT_FOUND.
   */
  protected MutableRepositoryItem getMutableRepositoryItem(String pAssetURI) throws AssetResolverException {
    if (StringUtils.isBlank(pAssetURI))
      return null;

    RepositoryItem asset = ServiceUtils.getAssetRepositoryItem(ServiceUtils.getAsset(pAssetURI));

    if (asset != null && asset instanceof MutableRepositoryItem)
      return (MutableRepositoryItem) asset;
    else
      return null;
  }
}
