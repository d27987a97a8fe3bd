// Stand-in for the host platform's class: an import/export operation failed.
package atg.remote.assetmanager.transfer.service;

public class PropertyDatatypeResolverException extends Exception {
  public PropertyDatatypeResolverException(String pMessage) { super(pMessage); }
  public PropertyDatatypeResolverException(Throwable pCause) { super(pCause); }
}
