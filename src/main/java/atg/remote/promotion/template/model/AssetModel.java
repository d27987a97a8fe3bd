package atg.remote.promotion.template.model;

/**
 * Asset model class to hold the row information of the asset entries in the
 * datagrid
 * 
 * 
 */
public class AssetModel {
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/AssetModel.java#4 $$Change: 1179550 $";
	/**
	 * Every field starts as null and nothing is checked on set. Each value is stored and returned
	 * as given.
	 */
	private String mAssetId;
	private String mAssetDisplayName;
	private String mAssetURI;
	private String mAssetType;
	/**
	 * Quantity is kept as text, so no parsing or range check happens here. Callers needing a
	 * number must convert it and handle bad input themselves.
	 */
	private String mQuantity;

	/**
	 * @return the assetId
	 */
	public String getAssetId() {
		return mAssetId;
	}

	/**
	 * @param pAssetId
	 *            the assetId to set
	 */
	public void setAssetId(String pAssetId) {
		mAssetId = pAssetId;
	}

	/**
	 * @return the assetDisplayName
	 */
	public String getAssetDisplayName() {
		return mAssetDisplayName;
	}

	/**
	 * @param pAssetDisplayName
	 *            the assetDisplayName to set
	 */
	public void setAssetDisplayName(String pAssetDisplayName) {
		mAssetDisplayName = pAssetDisplayName;
	}

	/**
	 * @return the assetURI
	 */
	public String getAssetURI() {
		return mAssetURI;
	}

	/**
	 * @param pAssetURI
	 *            the assetURI to set
	 */
	public void setAssetURI(String pAssetURI) {
		mAssetURI = pAssetURI;
	}

	/**
	 * @return the assetType
	 */
	public String getAssetType() {
		return mAssetType;
	}

	/**
	 * @param pAssetType
	 *            the assetType to set
	 */
	public void setAssetType(String pAssetType) {
		mAssetType = pAssetType;
	}

	/**
	 * @return the quantity
	 */
	public String getQuantity() {
		return mQuantity;
	}

	/**
	 * @param pQuantity
	 *            the quantity to set
	 */
	public void setQuantity(String pQuantity) {
		mQuantity = pQuantity;
	}

}
