// Stand-in for the host platform's class: an operation the client asks for on chosen assets.
package atg.remote.assetmanager.operations.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The assets and the operation's parameters (for a custom operation, its <code>operationName</code>). */
public class RepositoryOperationInvocationState {

  private List<String> mSubjectAssetURIs = new ArrayList<>();
  private Map mAdditionalParameters = new HashMap();

  public List<String> getSubjectAssetURIs() { return mSubjectAssetURIs; }
  public void setSubjectAssetURIs(List<String> pURIs) { mSubjectAssetURIs = pURIs; }
  public Map getAdditionalParameters() { return mAdditionalParameters; }
  public void setAdditionalParameters(Map pParameters) { mAdditionalParameters = pParameters; }
}
