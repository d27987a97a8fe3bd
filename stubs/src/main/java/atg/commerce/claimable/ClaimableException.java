// Stand-in for the host platform's class: a claimable (coupon) operation failed.
package atg.commerce.claimable;

public class ClaimableException extends Exception {
  public ClaimableException(String pMessage) { super(pMessage); }
}
