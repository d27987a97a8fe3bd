// Stand-in for the host platform's class: an operation the client's toolbar offers for an asset.
package atg.remote.assetmanager.toolbar.model;

public class OperationState {

  private final String mOperationId;

  public OperationState(String pOperationId) {
    mOperationId = pOperationId;
  }

  public String getOperationId() { return mOperationId; }
}
