// Stand-in for the host platform's class: a calculator a pricing engine offers, and its discount types.
package atg.commerce.pricing;

import atg.nucleus.GenericService;

public class CalculatorInfo extends GenericService {

  private String mCalculatorType;
  private String[] mDiscountTypes = new String[0];
  private DiscountAttributeInfo[] mDiscountAttributeInfos = new DiscountAttributeInfo[0];

  /** e.g. standard, bulk or group. */
  public String getCalculatorType() { return mCalculatorType; }
  public void setCalculatorType(String pType) { mCalculatorType = pType; }
  /** e.g. percentOff, amountOff, fixedPrice. */
  public String[] getDiscountTypes() { return mDiscountTypes; }
  public void setDiscountTypes(String[] pTypes) { mDiscountTypes = pTypes; }

  /** The attributes of the discount details (e.g. the bands of a bulk discount). */
  public DiscountAttributeInfo[] getDiscountAttributeInfos() { return mDiscountAttributeInfos; }
  public void setDiscountAttributeInfos(DiscountAttributeInfo[] pInfos) { mDiscountAttributeInfos = pInfos; }

  @Override
  public String toString() { return mCalculatorType + java.util.Arrays.toString(mDiscountTypes); }
}
