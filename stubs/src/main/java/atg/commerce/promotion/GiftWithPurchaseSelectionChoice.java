// Stand-in for the host platform's class: one choice a gift offers, with the SKUs it may be.
package atg.commerce.promotion;

import java.util.Collection;

public class GiftWithPurchaseSelectionChoice {

  private final Collection mSkus;

  public GiftWithPurchaseSelectionChoice(Collection pSkus) {
    mSkus = pSkus;
  }

  /** The SKUs (repository items) the gift may be. */
  public Collection getSkus() { return mSkus; }
  public int getSkuCount() { return mSkus.size(); }
}
