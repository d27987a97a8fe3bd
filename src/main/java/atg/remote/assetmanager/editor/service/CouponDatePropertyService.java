package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Service for Coupon Date to be inserted in coupon creation where fields have to be presented
 * and read to and from user
 * </p>
 */
public class CouponDatePropertyService extends RepositoryAssetPropertyServiceImpl {
	//---------------------------------------------------------------------------------------
	// CLASS VERSION
	//---------------------------------------------------------------------------------------
	/** Version string of the class. */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponDatePropertyService.java#3 $$Change: 1174377 $";

	// Constants for Start Date and End Date
	private static final String START_DATE = "startDate";
	/**
	 * Map key exchanged with the client. The stored property it maps to is named "expirationDate".
	 */
	private static final String END_DATE = "endDate";

	// Starting and Expiration Date properties
	private static final String START_DATE_PROPERTY = "startDate";
	private static final String END_DATE_PROPERTY = "expirationDate";

	// Resource file
	private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

	// ---------------------------------------------------------------------------------------
	// PUBLIC METHODS
	// ---------------------------------------------------------------------------------------

	// Creates the Property State which is presented to user
	@Override
	public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor, MappedPropertyView pPropertyView) {
		// Create an instance of property state class 
		PropertyState propertyState = super.createPropertyState(pEditorInfo, pPropertyDescriptor, pPropertyView);
		// The client gets one map with "startDate" and "endDate" string entries instead of a
		// single date.
		Map<String, Object> propertyValue = new HashMap<>();

		// Retrieve the Start Date and End date if asset already exists
		// Correctly parse and format them to display on the front end
		if (pEditorInfo.getAssetWrapper() != null) {
			RepositoryItem asset = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();

			Date endDate = (Date) asset.getPropertyValue(END_DATE_PROPERTY);
			String endDateString = null;

			// Only an exact Timestamp or java.sql.Date is turned into a string. A plain Date or
			// any other subclass leaves the entry null.
			if ((endDate != null) && (endDate.getClass().equals(Timestamp.class) || endDate.getClass().equals(java.sql.Date.class))) {
				endDateString = new Timestamp(endDate.getTime()).toString();
			}

			Date startDate = (Date) asset.getPropertyValue(START_DATE_PROPERTY);
			String startDateString = null;

			if ((startDate != null) && (startDate.getClass().equals(Timestamp.class) || startDate.getClass().equals(java.sql.Date.class))) {
				startDateString = new Timestamp(startDate.getTime()).toString();
			}

			// Set start and end date value 
			propertyValue.put(START_DATE, startDateString);
			propertyValue.put(END_DATE, endDateString);
		} else {
			// For a new coupon, no dates are set.
			propertyValue.put(START_DATE, null);
			// Both keys are always present, even when null, so the client always receives the two
			// entries.
			propertyValue.put(END_DATE, null);
		}

		// Set the property state value and return it
		propertyState.setValue(propertyValue);
		return propertyState;
	}

	// Function to tell how to save a property update to the repository.
	@Override
	public void applyPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {

		// If the update value has been cleared then both the start and expiration date
		// properties are cleared.
		if (pUpdate.getPropertyValue() == null) {
			// A cleared value clears both the start and the expiration date.
			updateDates(pEditorInfo, null, null);
		}
		else {
			// A map value holds the start and end date strings; it is converted into
			// updates of the actual start and expiration date properties.
			if (pUpdate.getPropertyValue() instanceof Map) {
				// Unchecked cast; both entries are expected to be Strings or absent.
				Map<String, Object> updateValues = (Map<String, Object>) pUpdate.getPropertyValue();

				String startDateString = (String)updateValues.get(START_DATE);
				Date startDate = null;
				// A missing or empty string clears that date.
				if ((startDateString != null) && (startDateString.length() != 0)) {
					// Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and
					// throws IllegalArgumentException on anything else.
					Timestamp startTimeStamp = Timestamp.valueOf(startDateString);
					startDate = new Date(startTimeStamp.getTime());
				}

				String endDateString = (String)updateValues.get(END_DATE);
				Date endDate = null;
				if ((endDateString != null) && (endDateString.length() != 0)) {
					Timestamp endTimeStamp = Timestamp.valueOf(endDateString);
					endDate = new Date(endTimeStamp.getTime());
				}

				// Both dates are written every time, so a map with only one entry clears the other
				// date.
				updateDates(pEditorInfo, startDate, endDate);

				// Warn the end user if the expiration date is already in the past
				if ((endDate != null) && (endDate.before(new Date()))) {
					pEditorInfo.getAssetService().addWarning(ResourceUtils.getUserMsgResource("merchandising.coupon.expirationDateWarning", RESOURCE_NAME,
						LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale())));
				}
			} else {
				// Values that are not a map are left to the base handling.
				super.applyPropertyUpdate(pEditorInfo, pUpdate);
			}
		}
	}

	// Validate that start time precedes end time
	@Override
	public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {
		// Assumes the value is a Map or null; any other type fails this cast.
		Map<String, Object> updateValues = (Map<String, Object>) pUpdate.getPropertyValue();
		if (updateValues == null) {
			return;
		}
		String startDateString = (String)updateValues.get(START_DATE);
		Date startDate = null;
		if ((startDateString != null) && (startDateString.length() != 0)) {
			Timestamp startTimeStamp = Timestamp.valueOf(startDateString);
			startDate = new Date(startTimeStamp.getTime());
		}
		String endDateString = (String)updateValues.get(END_DATE);
		Date endDate = null;
		if ((endDateString != null) && (endDateString.length() != 0)) {
			Timestamp endTimeStamp = Timestamp.valueOf(endDateString);
			endDate = new Date(endTimeStamp.getTime());
		}


		// Checked only when both dates are given. Equal dates pass because before() is strict.
		if ((startDate != null) && (endDate != null)) {
			if (endDate.before(startDate)) {
				pEditorInfo.getAssetService().addError(ResourceUtils.getUserMsgResource("merchandising.promotions.dateError", RESOURCE_NAME,
					LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale())));
				return;
			}
		}
	}

	/**
	 * This method updates start and end date for the coupon or coupon batch
	 * @param pEditorInfo contains information for the coupon editor
	 * @param pStartDate, start date for a coupon
	 * @param pEndDate, end date for a coupon
	 */
	private void updateDates(AssetEditorInfo pEditorInfo, Date pStartDate, Date pEndDate) {
		// Both updates go to the base class directly, so they do not come back through this
		// class's map handling. The start date is applied before the expiration date.
		PropertyUpdate startDatePropertyUpdate = new PropertyUpdate();
		startDatePropertyUpdate.setPropertyName(START_DATE_PROPERTY);
		startDatePropertyUpdate.setPropertyValue(pStartDate);

		PropertyUpdate endDatePropertyUpdate = new PropertyUpdate();
		endDatePropertyUpdate.setPropertyName(END_DATE_PROPERTY);
		endDatePropertyUpdate.setPropertyValue(pEndDate);

		super.applyPropertyUpdate(pEditorInfo, startDatePropertyUpdate);
		super.applyPropertyUpdate(pEditorInfo, endDatePropertyUpdate);
	}
}
