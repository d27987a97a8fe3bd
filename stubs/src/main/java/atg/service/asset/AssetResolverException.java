// Stand-in for the host platform's class: an asset URI could not be resolved.
package atg.service.asset;

public class AssetResolverException extends Exception {
  public AssetResolverException(String pMessage) { super(pMessage); }
  public AssetResolverException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
