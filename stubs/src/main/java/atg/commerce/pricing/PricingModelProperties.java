// Stand-in for the host platform's class: the names of the promotion item's properties.
package atg.commerce.pricing;

import atg.nucleus.GenericService;

/** The names of the properties of a promotion (pricing model) item, and of its related types. */
public class PricingModelProperties extends GenericService {

  private String mTemplate = "template";
  private String mTemplateValues = "templateValues";
  private String mPMDLRule = "pmdlRule";
  private String mPaymentTypes = "paymentTypes";
  private String mStackingRule = "stackingRule";
  private String mExcludedStackingRules = "excludedStackingRules";
  private String mPricingCalculatorService = "pricingCalculatorService";
  private String mDiscountType = "discountType";
  private String mAdjuster = "adjuster";

  public String getTemplate() { return mTemplate; }
  public void setTemplate(String pTemplate) { mTemplate = pTemplate; }
  public String getTemplateValues() { return mTemplateValues; }
  public String getPMDLRule() { return mPMDLRule; }
  public String getPaymentTypes() { return mPaymentTypes; }
  public void setPaymentTypes(String pPaymentTypes) { mPaymentTypes = pPaymentTypes; }
  /** The item type of stacking rules. */
  public String getStackingRule() { return mStackingRule; }
  public void setStackingRule(String pStackingRule) { mStackingRule = pStackingRule; }
  public String getExcludedStackingRules() { return mExcludedStackingRules; }
  public String getPricingCalculatorService() { return mPricingCalculatorService; }
  public String getDiscountType() { return mDiscountType; }
  public void setDiscountType(String pDiscountType) { mDiscountType = pDiscountType; }
  public String getAdjuster() { return mAdjuster; }
  public void setAdjuster(String pAdjuster) { mAdjuster = pAdjuster; }
}
