// Stand-in for the host platform's class: an order line, named in the order tools' class map.
package atg.commerce.order;

/** An order line: what is bought and how many. */
public class CommerceItemImpl {
  private String mId;
  private String mCatalogRefId;
  private String mProductId;
  private long mQuantity;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getCatalogRefId() { return mCatalogRefId; }
  public void setCatalogRefId(String pId) { mCatalogRefId = pId; }
  public String getProductId() { return mProductId; }
  public void setProductId(String pId) { mProductId = pId; }
  public long getQuantity() { return mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
}
