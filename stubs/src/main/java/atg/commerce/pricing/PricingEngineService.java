// Stand-in for the host platform's class: a pricing engine, as far as the calculators it offers.
package atg.commerce.pricing;

import atg.nucleus.GenericService;

public class PricingEngineService extends GenericService {

  private CalculatorInfo[] mCalculatorTypes = new CalculatorInfo[0];

  public CalculatorInfo[] getCalculatorTypes() { return mCalculatorTypes; }
  public void setCalculatorTypes(CalculatorInfo[] pTypes) { mCalculatorTypes = pTypes; }
}
