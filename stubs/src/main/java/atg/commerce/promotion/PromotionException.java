// Stand-in for the host platform's class: a failure of the promotion services.
package atg.commerce.promotion;

public class PromotionException extends Exception {
  public PromotionException(String pMessage) { super(pMessage); }
}
