package atg.remote.assetmanager.editor.model;

/**
 * Light table asset viewstate that contains an editor image for coupon
 * manager promotion batches.  In addition to the standard info found in the
 * PropertyCategoryAssetViewState, it contains:
 *
 *  AssetURI      - The Factory URI for the asset being edited.
 *
 *  Transient     - An indicator stating if the asset is new (transient) or
 *                  was loaded.
 *
 *  LockInitialProperties - If this asset is a multi-part promotion
 *                  some properties cannot be edited.  This flag indicates
 *                  if this is editor for an instance with locked properties.
 *
 *  RedemptionRate  - The maximum number of times this coupon can be redeemed.
 */
public class CouponBatchAssetViewState extends PropertyCategoryAssetViewState {

  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/model/CouponBatchAssetViewState.java#3 $$Change: 1174377 $";

  /**
   * Asset URI, transient flag and lock flag are not copied from the parent state, so they default
   * to null and false until a caller sets them.
   */
  private String mAssetURI;
  private boolean mTransient;
  private boolean mLockInitialProperties;
  /**
   * The redemption values are kept as unparsed strings, just as they were entered.
   */
  private String mRedemptionRate;
  /**
   * Redemption number is not described in the class comment but is carried the same way as the
   * redemption rate.
   */
  private String mRedemptionNumber;

  //-------------------------------------
  public String getAssetURI() {
    return this.mAssetURI;
  }

  //-------------------------------------
  public void setAssetURI(String pAssetURI) {
    this.mAssetURI = pAssetURI;
  }

  //-------------------------------------
  public boolean getTransient() {
    return this.mTransient;
  }

  //-------------------------------------
  public void setTransient(boolean pTransient) {
    this.mTransient = pTransient;
  }

  //-------------------------------------
  public boolean getLockInitialProperties() {
    return this.mLockInitialProperties;
  }

  //-------------------------------------
  public void setLockInitialProperties(boolean pLockInitialProperties) {
    this.mLockInitialProperties = pLockInitialProperties;
  }

  //-------------------------------------
  public String getRedemptionRate() {
    return this.mRedemptionRate;
  }

  //-------------------------------------
  public void setRedemptionRate(String pRedemptionRate) {
    this.mRedemptionRate = pRedemptionRate;
  }

  //-------------------------------------
  public String getRedemptionNumber() {
    return this.mRedemptionNumber;
  }

  //-------------------------------------
  public void setRedemptionNumber(String pRedemptionNumber) {
    this.mRedemptionNumber = pRedemptionNumber;
  }

  //-------------------------------------
  /**
   * Constructor. Initialize the base clas values from the passesd in
   * AssetViewState.
   */
  public CouponBatchAssetViewState(PropertyCategoryAssetViewState pParentState) {
    // Only the id, module name, property category states and view class come from the parent
    // state; every other field of the base state keeps its default value.
    this.setId(pParentState.getId());
    this.setModuleName(pParentState.getModuleName());
    this.setPropertyCategoryStates(pParentState.getPropertyCategoryStates());
    this.setViewClass(pParentState.getViewClass());
  }

}
