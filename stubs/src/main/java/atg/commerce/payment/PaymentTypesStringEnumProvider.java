// Stand-in for the host platform's class: the payment types a promotion may be limited to.
package atg.commerce.payment;

import atg.nucleus.GenericService;

/** The codes of the payment types and the labels (resources) of the same types, in one order. */
public class PaymentTypesStringEnumProvider extends GenericService {

  private String[] mCodes = new String[0];
  private String[] mResources = new String[0];

  public String[] getCodes() { return mCodes; }
  public void setCodes(String[] pCodes) { mCodes = pCodes; }
  public String[] getResources() { return mResources; }
  public void setResources(String[] pResources) { mResources = pResources; }
}
