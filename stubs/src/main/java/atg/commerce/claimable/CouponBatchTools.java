// Stand-in for the host platform's class: coupon batch rules.
package atg.commerce.claimable;

import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The largest batch allowed, and the codes of a batch: its prefix followed by a number from 1 to
 * the batch's number of coupons, zero-padded to the width of that number.
 */
public class CouponBatchTools extends GenericService {

  private double mMaxBatchSize = 10000;
  private String mPrefixPropertyName = "prefix";
  private String mNumberOfCouponsPropertyName = "numberOfCoupons";

  public Double getMaxBatchSize() { return mMaxBatchSize; }
  public void setMaxBatchSize(double pMaxBatchSize) { mMaxBatchSize = pMaxBatchSize; }

  /** All codes of a batch; a ClaimableException when it has no prefix or count. */
  public List<String> generateCouponBatchCodes(RepositoryItem pCouponBatch) throws ClaimableException {
    Object prefix = pCouponBatch.getPropertyValue(mPrefixPropertyName);
    Object count = pCouponBatch.getPropertyValue(mNumberOfCouponsPropertyName);
    if (prefix == null || !(count instanceof Number))
      throw new ClaimableException("Coupon batch " + pCouponBatch.getRepositoryId() + " has no prefix or number of coupons");
    int number = ((Number) count).intValue();
    String format = "%s%0" + String.valueOf(number).length() + "d";
    List<String> codes = new ArrayList<>();
    for (int i = 1; i <= number; i++)
      codes.add(String.format(format, prefix, i));
    return codes;
  }
}
