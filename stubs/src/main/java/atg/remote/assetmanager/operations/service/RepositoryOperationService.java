// Stand-in for the host platform's service that the client calls to run operations on assets.
package atg.remote.assetmanager.operations.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.operations.model.RepositoryOperationInvocationState;
import atg.remote.assetmanager.operations.model.RepositoryOperationResultState;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Runs a custom operation on assets through the helpers (the first that takes an asset decides
 * its result), and gives the confirmation text of deleting assets.
 */
public class RepositoryOperationService extends GenericService {

  public static final String FAILURE_UNEXPECTED = "operation.failure.unexpected";
  public static final String FAILURE_ITEM_NOT_FOUND = "operation.failure.itemNotFound";
  public static final String FAILURE_NO_ACCESS = "operation.failure.noAccess";
  public static final String FAILURE_PROPERTY_NOT_FOUND = "operation.failure.propertyNotFound";

  private List<BaseRepositoryOperationServiceHelper> mHelpers = new ArrayList<>();

  public List<BaseRepositoryOperationServiceHelper> getHelpers() { return mHelpers; }
  public void setHelpers(List<BaseRepositoryOperationServiceHelper> pHelpers) { mHelpers = pHelpers; }

  private static String names(List<String> pAssetURIs) {
    StringJoiner names = new StringJoiner(", ");
    for (String uri : pAssetURIs) {
      try {
        AssetWrapper asset = ServiceUtils.getAsset(uri);
        names.add(asset.getDisplayName() != null ? asset.getDisplayName() : asset.getId());
      }
      catch (AssetResolverException e) {
        names.add(uri);
      }
    }
    return names.toString();
  }

  /**
   * The user's messages of an operation: the success message naming the assets that succeeded,
   * then a message a failure code naming its assets. The result fails when any asset failed.
   */
  public static void assembleResult(RepositoryOperationResultState pResult, Map<String, List<String>> pFailures,
                                    List<String> pSuccesses, String pSuccessKey) {
    if (!pSuccesses.isEmpty())
      pResult.getMessages().add(AssetManagerResources.format(pSuccessKey, names(pSuccesses), ServletUtil.getCurrentRequest()));
    for (Map.Entry<String, List<String>> failure : pFailures.entrySet())
      pResult.getMessages().add(AssetManagerResources.format(failure.getKey(), names(failure.getValue()),
          ServletUtil.getCurrentRequest()));
    pResult.setSuccess(pFailures.isEmpty());
  }

  /** Runs a custom operation (its name among the additional parameters) on the chosen assets. */
  public RepositoryOperationResultState performCustomOperation(RepositoryOperationInvocationState pInvocation) {
    RepositoryOperationResultState result = new RepositoryOperationResultState();
    List<String> successes = new ArrayList<>();
    Map<String, List<String>> failures = new LinkedHashMap<>();
    for (String uri : pInvocation.getSubjectAssetURIs()) {
      String code = null;
      for (BaseRepositoryOperationServiceHelper helper : mHelpers) {
        code = helper.customOperation(uri, pInvocation, result);
        if (code != null)
          break;
      }
      if (code == null)
        code = FAILURE_UNEXPECTED;
      if (code.isEmpty())
        successes.add(uri);
      else {
        if (!failures.containsKey(code))
          failures.put(code, new ArrayList<String>());
        failures.get(code).add(uri);
      }
    }
    for (BaseRepositoryOperationServiceHelper helper : mHelpers)
      helper.afterCustomOperation(pInvocation, result, successes, failures);
    return result;
  }

  /** The confirmation text of deleting the assets, with the helpers' warnings for their types. */
  public String getDeleteConfirmationMessage(List<String> pAssetURIs) throws AssetResolverException {
    Map<String, String> types = new LinkedHashMap<>();
    for (String uri : pAssetURIs) {
      AssetWrapper asset = ServiceUtils.getAsset(uri);
      types.put(asset.getContainerPath() + ":" + asset.getType(), asset.getTypeDisplayName());
    }
    StringBuilder message = new StringBuilder(AssetManagerResources.format("operation.delete.confirmation",
        names(pAssetURIs), ServletUtil.getCurrentRequest())).append("\n");
    for (BaseRepositoryOperationServiceHelper helper : mHelpers) {
      String special = helper.getSpecialDeleteConfirmationMessage(types);
      if (special != null)
        message.append(special);
    }
    return message.toString();
  }
}
