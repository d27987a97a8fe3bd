// Stand-in for the host platform's class: a browse list could not be made.
package atg.remote.assetmanager.browse.service;

public class BrowseException extends Exception {
  public BrowseException(String pMessage) { super(pMessage); }
  public BrowseException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
