package atg.remote.assetmanager.pricing.model;

/**
 * Denotes a single volume price: a quantity and the price that applies to it.
 */
public class VolumePriceState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/VolumePriceState.java#3 $$Change: 1174377 $";

	// the quantity for which the price applies
	private Long	mQuantity;
	// the price for the given quantity
	private Double	mPrice;

	/**
	 * @return the mQuantity
	 */
	public Long getQuantity() {
		return mQuantity;
	}
	/**
	 * @param pQuantity the mQuantity to set
	 */
	public void setQuantity(Long pQuantity) {
		// Quantity and price are both null until set, and nothing here rejects zero or negative
		// values.
		mQuantity = pQuantity;
	}
	/**
	 * @return the mPrice
	 */
	public Double getPrice() {
		return mPrice;
	}
	/**
	 * @param pPrice the mPrice to set
	 */
	public void setPrice(Double pPrice) {
		mPrice = pPrice;
	}
}
