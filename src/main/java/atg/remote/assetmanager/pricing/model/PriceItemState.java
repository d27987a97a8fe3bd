package atg.remote.assetmanager.pricing.model;

import java.sql.Timestamp;
import java.util.List;

/**
 * Holds the state of a single price item.
 */
public class PriceItemState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/model/PriceItemState.java#2 $$Change: 1180345 $";
	
	private String mRepositoryItemId;
	/**
	 * A Double, so a missing price stays null instead of reading as 0.
	 */
	private Double mListPrice;	
	/**
	 * Start and end are set independently. Nothing here checks that either is present or that
	 * start comes before end.
	 */
	private Timestamp mStartDate;
	private Timestamp mEndDate;
	private String mScheme;	
	private String mLocalizedScheme;	
	/**
	 * Stored and returned as given, so changes made through the returned list affect this item.
	 */
	private List<VolumePriceState> mVolumePricesList;
	/**
	 * @return the repositoryItemId
	 */
	public String getRepositoryItemId() {
		return mRepositoryItemId;
	}
	/**
	 * @param pRepositoryItemId the repositoryItemId to set
	 */
	public void setRepositoryItemId(String pRepositoryItemId) {
		mRepositoryItemId = pRepositoryItemId;
	}
	/**
	 * @return the listPrice
	 */
	public Double getListPrice() {
		return mListPrice;
	}
	/**
	 * @param pListPrice the listPrice to set
	 */
	public void setListPrice(Double pListPrice) {
		mListPrice = pListPrice;
	}
	/**
	 * @return the startDate
	 */
	public Timestamp getStartDate() {
		return mStartDate;
	}
	/**
	 * @param pStartDate the startDate to set
	 */
	public void setStartDate(Timestamp pStartDate) {
		mStartDate = pStartDate;
	}
	/**
	 * @return the endDate
	 */
	public Timestamp getEndDate() {
		return mEndDate;
	}
	/**
	 * @param pEndDate the endDate to set
	 */
	public void setEndDate(Timestamp pEndDate) {
		mEndDate = pEndDate;
	}
	/**
	 * @return the scheme
	 */
	public String getScheme() {
		return mScheme;
	}
	/**
	 * @param pScheme the scheme to set
	 */
	public void setScheme(String pScheme) {
		mScheme = pScheme;
	}
	/**
	 * @return the localizedScheme
	 */
	public String getLocalizedScheme() {
		return mLocalizedScheme;
	}
	/**
	 * @param pLocalizedScheme the localizedScheme to set
	 */
	public void setLocalizedScheme(String pLocalizedScheme) {
		mLocalizedScheme = pLocalizedScheme;
	}
	/**
	 * @return the volumePricesList
	 */
	public List<VolumePriceState> getVolumePricesList() {
		return mVolumePricesList;
	}
	/**
	 * @param pVolumePricesList the volumePricesList to set
	 */
	public void setVolumePricesList(List<VolumePriceState> pVolumePricesList) {
		mVolumePricesList = pVolumePricesList;
	}
}
