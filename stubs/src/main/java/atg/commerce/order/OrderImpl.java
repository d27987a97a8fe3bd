// Stand-in for the host platform's class: an order, named in the order tools' class map.
package atg.commerce.order;

/** An order: whose it is, its state and how many lines it has. */
public class OrderImpl {
  private String mId;
  private String mProfileId;
  private String mState;
  private int mTotalCommerceItemCount;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pId) { mProfileId = pId; }
  public String getState() { return mState; }
  public void setState(String pState) { mState = pState; }
  public int getTotalCommerceItemCount() { return mTotalCommerceItemCount; }
  public void setTotalCommerceItemCount(int pCount) { mTotalCommerceItemCount = pCount; }
}
