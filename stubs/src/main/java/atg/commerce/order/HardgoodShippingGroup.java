// Stand-in for the host platform's class: a shipment of goods, named in the order tools' class map.
package atg.commerce.order;

/** A shipment: how it is sent and its state. */
public class HardgoodShippingGroup {
  private String mId;
  private String mShippingMethod;
  private String mState;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getShippingMethod() { return mShippingMethod; }
  public void setShippingMethod(String pMethod) { mShippingMethod = pMethod; }
  public String getState() { return mState; }
  public void setState(String pState) { mState = pState; }
}
