package atg.remote.assetmanager.commerce.preview.service;

import atg.remote.assetmanager.commerce.preview.model.PreviewPromotionState;
import atg.repository.RepositoryItem;

/**
 * This class is used to hold information about PreviewPromotionState and
 * corresponding pricing model RepositoryItem object
 * 
 */
public class PreviewPromotionInfo {

	/**	 
	 * Holds Revision id.
	 */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/service/PreviewPromotionInfo.java#3 $$Change: 1174377 $";

	// instance variables
	// actual promotion
	private PreviewPromotionState mPreviewPromotionState;
	// pricing model
	private RepositoryItem mPricingModel;
	/**
	 * A plain holder: the setters store whatever reference they are given and validate nothing, so
	 * any field may be null. Nothing here checks that the promotion state and the pricing model
	 * belong together; callers must set them as a pair.
	 */
	private String mDiscountDescriptionKey;

	/**
	 * @return the previewPromotionState
	 */
	public PreviewPromotionState getPreviewPromotionState() {
		return mPreviewPromotionState;
	}

	/**
	 * @param pPreviewPromotionState the previewPromotionState to set
	 */
	public void setPreviewPromotionState(PreviewPromotionState pPreviewPromotionState) {
		this.mPreviewPromotionState = pPreviewPromotionState;
	}

	/**
	 * @return the pricingModel
	 */
	public RepositoryItem getPricingModel() {
		return mPricingModel;
	}

	/**
	 * @param pPricingModel
	 *            the pricingModel to set
	 */
	public void setPricingModel(RepositoryItem pPricingModel) {
		this.mPricingModel = pPricingModel;
	}

	/**
	 * @return the discountDescriptionKey
	 */
	public String getDiscountDescriptionKey() {
		return mDiscountDescriptionKey;
	}

	/**
	 * @param pDiscountDescriptionKey
	 *            the discountDescriptionKey to set
	 */
	public void setDiscountDescriptionKey(String pDiscountDescriptionKey) {
		this.mDiscountDescriptionKey = pDiscountDescriptionKey;
	}

	// Boolean whether promotion is already applied to session or not.
	private boolean mApplied = false;

	/**
	 * @return the applied
	 */
	public boolean isApplied() {
		// False until setApplied(true) is called, because the field starts as false.
		return mApplied;
	}

	/**
	 * @param pApplied
	 *            the applied to set
	 */
	public void setApplied(boolean pApplied) {
		this.mApplied = pApplied;
	}
}
