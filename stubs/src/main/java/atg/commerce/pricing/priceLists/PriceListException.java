// Stand-in for the host platform's class: a price list operation failed.
package atg.commerce.pricing.priceLists;

public class PriceListException extends Exception {
  public PriceListException(String pMessage) { super(pMessage); }
  public PriceListException(Throwable pCause) { super(pCause); }
}
