// Stand-in for the host platform's class: a result for the client with its warnings and errors.
package atg.remote.assetmanager.common.model;

import java.util.ArrayList;
import java.util.List;

public class ResultStateImpl {

  private final List<String> mWarningMessages = new ArrayList<>();
  private final List<String> mErrorMessages = new ArrayList<>();

  public List<String> getWarningMessages() { return mWarningMessages; }
  public List<String> getErrorMessages() { return mErrorMessages; }

  /** Adds a warning (about the asset of a URI, when given). */
  public void addWarningMessage(String pMessage, String pAssetURI) { mWarningMessages.add(pMessage); }

  /** Adds an error (about the asset of a URI, when given). */
  public void addErrorMessage(String pMessage, String pAssetURI) { mErrorMessages.add(pMessage); }
}
