// Stand-in for the host platform's class: the toolbar operations of assets.
package atg.remote.assetmanager.toolbar.service;

import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.toolbar.model.OperationState;
import atg.service.asset.AssetWrapper;

import java.util.ArrayList;
import java.util.Collection;

public class ToolbarUtils {

  /** The operations the user may run on an asset: edit unless it is read-only, delete when it is deletable. */
  public static Collection<OperationState> getOperationsForAsset(AssetWrapper pAsset) {
    Collection<OperationState> operations = new ArrayList<>();
    if (!SecurityUtils.isReadonlyAsset(pAsset))
      operations.add(new OperationState("edit"));
    if (SecurityUtils.isDeletableAsset(pAsset))
      operations.add(new OperationState("delete"));
    return operations;
  }
}
