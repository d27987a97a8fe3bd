package atg.remote.assetmanager.pricing.model;

import java.util.List;

/**
 * Represents the state of a price list.
 */
public class PriceListState {
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/PriceListState.java#3 $$Change: 1174377 $";

  /** The price list id. */
  private String mId;

  /** The price list name. */
  private String mName;

  /** The base price list id */
  private String mBaseId;

  /** The price cells contained by the price list. */
  private List<PriceCellState> mCells;

  /**
   * Gets the price list id.
   * 
   * @return the id
   */
  public String getId() {
    return mId;
  }

  /**
   * Sets the price list id.
   * 
   * @param pId
   *          the id
   */
  public void setId( String pId ) {
    this.mId = pId;
  }

  /**
   * Gets the price list name.
   * 
   * @return the name
   */
  public String getName() {
    return mName;
  }

  /**
   * Sets the price list name.
   * 
   * @param pName
   *          the name
   */
  public void setName( String pName ) {
    this.mName = pName;
  }

  /**
   * Gets the base price list id.
   * 
   * @return the mBaseId
   */
  public String getBaseId() {
    return mBaseId;
  }

  /**
   * Sets the base price list id.
   * 
   * @param pBaseId
   *          the base price list id
   */
  public void setBaseId( String pBaseId ) {
    // Nothing here stops the base id from being null or equal to this list's own id.
    this.mBaseId = pBaseId;
  }

  /**
   * Gets the price cells.
   * 
   * @return the cells
   */
  public List<PriceCellState> getCells() {
    return mCells;
  }

  /**
   * Sets the price cells.
   * 
   * @param pCells
   *          the cells
   */
  public void setCells( List<PriceCellState> pCells ) {
    // Stored as given. Nothing here sets each cell's price list to point back at this list.
    this.mCells = pCells;
  }

  /**
   * The read only flag
   */
  private boolean mReadOnly = false;

  /**
   * Gets the read only flag
   */
  public boolean isReadOnly() {
    // The list-level flag defaults to false and is separate from each cell's own read-only flag;
    // neither changes the other.
    return mReadOnly;
  }

  /**
   * Sets the read only flag
   */
  public void setReadOnly( boolean pReadOnly ) {
    this.mReadOnly = pReadOnly;
  }
}
