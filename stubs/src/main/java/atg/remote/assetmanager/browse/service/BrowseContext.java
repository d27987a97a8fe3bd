// Stand-in for the host platform's class: where a browse list is asked for.
package atg.remote.assetmanager.browse.service;

/** The asset whose children are listed (null at the top). */
public class BrowseContext {

  private final String mParentURI;

  public BrowseContext(String pParentURI) {
    mParentURI = pParentURI;
  }

  public String getParentURI() { return mParentURI; }
}
