// Stand-in for the host platform's class: the base of the hooks of operations on assets.
package atg.remote.assetmanager.operations.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.operations.model.RepositoryOperationInvocationState;
import atg.remote.assetmanager.operations.model.RepositoryOperationResultState;

import java.util.List;
import java.util.Map;

/** Hooks of the repository operation service; the base takes part in nothing. */
public class BaseRepositoryOperationServiceHelper extends GenericService {

  /** Runs a custom operation on an asset: "" on success, a failure code, or null when not this helper's. */
  public String customOperation(String pAssetURI, RepositoryOperationInvocationState pInvocationState,
                                RepositoryOperationResultState pResult) {
    return null;
  }

  /** Called once the custom operation ran on every asset. */
  public void afterCustomOperation(RepositoryOperationInvocationState pInvocationState, RepositoryOperationResultState pResult,
                                   List<String> pSuccesses, Map<String, List<String>> pFailures) {
  }

  /** Extra warnings for deleting assets of these types (type key to type display name), or null. */
  public String getSpecialDeleteConfirmationMessage(Map<String, String> pTypeNameMap) {
    return null;
  }
}
