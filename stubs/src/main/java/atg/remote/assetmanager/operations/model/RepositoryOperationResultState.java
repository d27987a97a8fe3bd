// Stand-in for the host platform's class: what an operation on assets gave.
package atg.remote.assetmanager.operations.model;

import atg.remote.assetmanager.common.model.RefreshInfo;

import java.util.ArrayList;
import java.util.List;

/** Whether every asset succeeded, the messages for the user and what to show again. */
public class RepositoryOperationResultState {

  private boolean mSuccess = true;
  private List<String> mMessages = new ArrayList<>();
  private final RefreshInfo mRefreshInfo = new RefreshInfo();

  public boolean isSuccess() { return mSuccess; }
  public void setSuccess(boolean pSuccess) { mSuccess = pSuccess; }
  public List<String> getMessages() { return mMessages; }
  public RefreshInfo getRefreshInfo() { return mRefreshInfo; }

  /** Adds a message of a failure (of the asset of a URI, when given). */
  public void addErrorMessage(String pMessage, String pAssetURI) {
    mMessages.add(pMessage);
    mSuccess = false;
  }
}
