// Stand-in for the host platform's class: an attribute of the discount details a calculator takes.
package atg.commerce.pricing;

import atg.nucleus.GenericService;

/** An attribute (e.g. band or adjuster): its class, whether it is required, and its values when they are listed. */
public class DiscountAttributeInfo extends GenericService {

  private String mName;
  private Class mDataType = String.class;
  private boolean mRequired;
  private String[] mEnumeratedValues;

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public Class getDataType() { return mDataType; }
  public void setDataType(Class pDataType) { mDataType = pDataType; }
  public boolean isRequired() { return mRequired; }
  public void setRequired(boolean pRequired) { mRequired = pRequired; }
  public String[] getEnumeratedValues() { return mEnumeratedValues; }
  public void setEnumeratedValues(String[] pValues) { mEnumeratedValues = pValues; }
}
