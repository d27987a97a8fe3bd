// Stand-in for the host platform's class: how a promotion discounts (calculator, discount type, amount, details).
package atg.commerce.pricing.definition;

import java.util.ArrayList;
import java.util.List;

public class DiscountStructure {

  private final String mCalculatorType;
  private String mDiscountType;
  private Double mAdjuster;
  private List<DiscountDetail> mDiscountDetails = new ArrayList<>();

  public DiscountStructure(String pCalculatorType) {
    mCalculatorType = pCalculatorType;
  }

  public String getCalculatorType() { return mCalculatorType; }
  public String getDiscountType() { return mDiscountType; }
  public void setDiscountType(String pDiscountType) { mDiscountType = pDiscountType; }
  public Double getAdjuster() { return mAdjuster; }
  public void setAdjuster(Double pAdjuster) { mAdjuster = pAdjuster; }
  public List<DiscountDetail> getDiscountDetails() { return mDiscountDetails; }
  public void setDiscountDetails(List<DiscountDetail> pDetails) { mDiscountDetails = pDetails; }

  @Override
  public String toString() { return mCalculatorType + " " + mDiscountType + " " + mAdjuster + " " + mDiscountDetails; }
}
