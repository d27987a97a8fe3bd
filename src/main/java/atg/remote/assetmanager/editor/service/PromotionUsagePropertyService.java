package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This property service creates and maintains the set of composite properties
 * that define the Usage property of the promotion. It includes 2 dates, a
 * global flag, and a date expiration pair.
 * <p/>
 * <p>If an Asset already exists (has been saved to the repository) then this
 * service uses those repository items to construct the PropertyState.
 * However, the format for dates in the repository is different than what
 * the PromotionPropertiesEditor would like to display.  Thus we use
 * java.sql.Timestamp to do conversions on those items.<p/>
 * <p>If the Asset has not been saved to the repository the properties are
 * filled with null or default values.</p>
 */
public class PromotionUsagePropertyService extends RepositoryAssetPropertyServiceImpl {
    //-------------------------------------
    // member variables
    //-------------------------------------

    public static String CLASS_VERSION =
            "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionUsagePropertyService.java#3 $$Change: 1174377 $";

    /** Property name for the start date. */
    private final static String START_DATE = "beginUsable";

    /** Property name for the end date. */
    private final static String END_DATE = "endUsable";

    /** Property name for the relative expiration boolean. */
    private final static String RELATIVE_EXPIRATION = "relativeExpiration";

    /** Property name for the time until expire value. */
    private final static String TIME_UNTIL_EXPIRE = "timeUntilExpire";

    /** Property name for the global flag. */
    private final static String GLOBAL = "global";

    /**
     * Property name for the context help string displayed next to
     * the time until expire field.
     */
    private final static String REDEEMABLE_CONTEXT_HELP =
            "redeemableContextHelp";

    /** The resource bundle to get internationalized messages from. */
    private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

    /** The max int value we are allowed. */
    private static final int MAX_INT_VALUE = 0x3fffffff;

    //-------------------------------------
    // Constructor(s)
    //-------------------------------------
    public PromotionUsagePropertyService() {
    }

    //-------------------------------------
    // Method(s)
    //-------------------------------------
    /**
     * Creates a PropertyState for the Asset.
     * <p>If an Asset already exists (has been saved to the repository) then this
     * service uses those repository items to construct the PropertyState.
     * However, the format for dates in the repository is different than what
     * the PromotionPropertiesEditor would like to display.  Thus we use
     * java.sql.Timestamp to do conversions on those items.<p/>
     * <p>If the Asset has not been saved to the repository the properties are
     * filled with null or default values.</p>
     *
     * @param pEditorInfo the Asset Editor info
     * @param pPropertyDescriptor the property descriptor describing the property
     * @param pPropertyView the view for the property
     *
     * @return the PropertyState with a map for the value
     *
     * @see PropertyState
     */
    @Override
    public PropertyState createPropertyState(AssetEditorInfo pEditorInfo,
                                             DynamicPropertyDescriptor pPropertyDescriptor,
                                             MappedPropertyView pPropertyView)
    {
        // Create the property state.
        PropertyState propertyState = super.createPropertyState(pEditorInfo,
                pPropertyDescriptor,
                pPropertyView);

        // Create the property value and set it into the property state.
        Map<String, Object> propertyValue = new HashMap<String, Object>();

        // Get the property values from the repository if we have an Asset
        // otherwise set null or default values.
        String redeemableContextHelp = getContextHelp(TIME_UNTIL_EXPIRE,
                (RepositoryPropertyDescriptor )pPropertyDescriptor,
                pPropertyView, null /* currentValue */);
        // An asset wrapper is present only for a promotion already saved to the repository.
        // Without one, the fields are filled from nulls and item-descriptor defaults instead.
        if (pEditorInfo.getAssetWrapper() != null)
        {
            // Get the Promotion Asset.
            RepositoryItem promotionAsset =
                    (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();

            // ---- Get the property values (we should convert the date values) ----

            // Get the start date.
            Date startDate = (Date)promotionAsset.getPropertyValue(START_DATE);
            // This stays null unless the stored value is a java.sql.Timestamp or java.sql.Date.
            // Any other Date class, including a plain java.util.Date, reaches the editor as a null
            // start date.
            String startDateString = null;
            if(startDate != null
                    && (startDate.getClass().equals(Timestamp.class) ||
                    startDate.getClass().equals(java.sql.Date.class)))
            {
                // Both types are printed as a Timestamp, "yyyy-mm-dd hh:mm:ss.f...".
                // applyPropertyUpdate parses this string back with
                // Timestamp.valueOf.
                startDateString = new Timestamp(startDate.getTime()).toString();
            }

            // Get the end date.
            Date endDate = (Date)promotionAsset.getPropertyValue(END_DATE);
            // This follows the same rule as the start date: only Timestamp and java.sql.Date
            // values become a string, and anything else stays null.
            String endDateString = null;
            if(endDate != null
                    && (endDate.getClass().equals(Timestamp.class) ||
                    endDate.getClass().equals(java.sql.Date.class)))
            {
                // This string is parsed back with Timestamp.valueOf when the edit is applied.
                endDateString = new Timestamp(endDate.getTime()).toString();
            }

            // Get the relative expiration value.
            Boolean relativeExpiration =
                    (Boolean)promotionAsset.
                            getPropertyValue(RELATIVE_EXPIRATION);

            // Get the time until expire value.
            Integer timeUntilExpire =
                (Integer)promotionAsset.
                        getPropertyValue(TIME_UNTIL_EXPIRE);

            // Get the global flag.
            Boolean global = (Boolean)promotionAsset.
                    getPropertyValue(GLOBAL);

            // Now set the values into the property value map.
            propertyValue.put(START_DATE, startDateString);
            // The map keys are the repository property names. applyPropertyUpdate and
            // validatePropertyUpdate read back the same keys, so renaming one here means renaming
            // it there too.
            propertyValue.put(END_DATE, endDateString);
            propertyValue.put(TIME_UNTIL_EXPIRE, timeUntilExpire);
            propertyValue.put(RELATIVE_EXPIRATION, relativeExpiration);
            propertyValue.put(GLOBAL, global);
            // The context help was computed before the branch, so both saved and unsaved
            // promotions carry it.
            propertyValue.put(REDEEMABLE_CONTEXT_HELP, redeemableContextHelp);
        }
        else
        {
            // The Promotion has not been saved yet so create empty values.
            try
            {
                // Get the appropriate descriptor to ease grabbing
                // user friendly property defaults.
                RepositoryItemDescriptor itemDesc =
                        ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(),
                                pEditorInfo.getAssetType());
                // The keys are put with explicit nulls so the map still has an entry for every
                // field of the composite.
                propertyValue.put(START_DATE, null);
                propertyValue.put(END_DATE, null);
                propertyValue.put(TIME_UNTIL_EXPIRE, null);
                // For an unsaved promotion, the relativeExpiration and global defaults come from
                // the item descriptor.
                propertyValue.put(RELATIVE_EXPIRATION,
                        ServiceUtils.getDefaultValue(itemDesc,
                                RELATIVE_EXPIRATION));
                propertyValue.put(GLOBAL,
                        ServiceUtils.getDefaultValue(itemDesc,
                                GLOBAL));
                propertyValue.put(REDEEMABLE_CONTEXT_HELP, redeemableContextHelp);
            }
            catch (RepositoryException re)
            {
                // The exception is only logged. The state below is still returned, with whatever
                // entries were put before the failure, which may be none.
                if (isLoggingError()) {
                    logError(re);
                }
            }
        }

        // This replaces the value set by super.createPropertyState with the composite map.
        propertyState.setValue(propertyValue);

        return propertyState;
    }

    /**
     * Checks if the new value of the property is legal.
     * <p>The property value is a map containing start date, end date, time
     * until expiration, the expiration (relative or absolute) boolean
     * and the global flag.</p>
     *
     * @param pEditorInfo the Asset Editor info
     * @param pUpdate the property update
     */
    @Override
    public void validatePropertyUpdate(AssetEditorInfo pEditorInfo,
                                       PropertyUpdate pUpdate) {
        // This is a multi-edit erase; nothing to validate.
        if(pEditorInfo instanceof MultiEditEditorInfo &&
                pUpdate.getPropertyValue() == null)
        {
            // We're good.
            return;
        }
        // Otherwise we must not be doing a multi-edit erase.
        else if ( pUpdate.getPropertyValue() instanceof Map ) {

            // Check whether the new value is legal.

            // First figure out if we're going to be using a relative
            // expiration (duration) or an absolute expiration (date).
            Map<String, Object> updateValues =
                    (Map<String, Object>)pUpdate.getPropertyValue();

            // The map must carry a non-null relativeExpiration, because it is unboxed in the check
            // below. When it is false, nothing in the map is checked.
            Boolean relativeExpiration = (Boolean)updateValues.get(RELATIVE_EXPIRATION);

            // Get the time until expire value which is used if relativeExpiration is true.
            Object expire = updateValues.get(TIME_UNTIL_EXPIRE);

            // If we're using a relative expiration then the time until expire field
            // must be set, non-zero and not above the maximum.
            if (relativeExpiration)
            {
                // The message bundle, in the current user's locale.
                ResourceBundle resourceBundle =
                        LayeredResourceBundle.getBundle(RESOURCE_NAME,
                                ServletUtil.getUserLocale());
                // A missing duration in relative mode gets the "not defined" message.
                if (expire == null)
                {
                    pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                            ResourceUtils.getUserMsgResource("merchandising.promotions.usageEditorNotDefined",
                                    RESOURCE_NAME, resourceBundle));
                }
                else if (!(expire instanceof Integer))
                {
                    // Only a Double within the maximum is accepted here.
                    boolean error = true;
                    // A Double passes when its truncated int value is at most MAX_INT_VALUE, which
                    // is 0x3fffffff = 1073741823. For example, 1.5e9 truncates to 1500000000 and
                    // fails, and any Double above the int range truncates to Integer.MAX_VALUE and
                    // also fails.
                    if (expire instanceof Double)
                    {
                        Double doubleValue = (Double)expire;
                        int intValue = doubleValue.intValue();
                        if (intValue <= MAX_INT_VALUE)
                        {
                            error = false;
                        }
                    }
                    // Any value that is neither an Integer nor a Double also ends up here and gets
                    // the "too long" message.
                    if (error)
                    {
                        pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                                ResourceUtils.getUserMsgResource("merchandising.promotions.usageEditorError",
                                        RESOURCE_NAME, resourceBundle));
                    }
                }
                else
                {
                    // For an Integer, only zero is reported here, using the same message as a
                    // missing value.
                    if (((Integer)expire).intValue() == 0)
                    {
                        pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                                ResourceUtils.getUserMsgResource("merchandising.promotions.usageEditorNotDefined",
                                        RESOURCE_NAME, resourceBundle));
                    }
                }
            }
        }
    }

    /**
     * Sets a new value for the property
     * <p>The property value is a map containing start date, end date, time
     * until expiration and the expiration (relative or absolute) boolean.
     * The global flag is not applied here.</p>
     *
	 * @param pEditorInfo the Asset Editor info
	 * @param pUpdate the property update
     */
    @Override
    public void applyPropertyUpdate(AssetEditorInfo pEditorInfo,
                                    PropertyUpdate pUpdate) {
        // This is a multi-edit erase. We're going to erase all of these values.
        if(pEditorInfo instanceof MultiEditEditorInfo &&
                pUpdate.getPropertyValue() == null)
        {
            // An erase nulls the dates, the relative flag and the duration. The global flag is not
            // written.
            applyMultiEditErase(pEditorInfo, pUpdate);
            return;
        }
        else if ( !( pUpdate.getPropertyValue() instanceof Map ) )
        {
            // Not a map of values, so just apply the update.
            super.applyPropertyUpdate(pEditorInfo, pUpdate);
            // A non-map value is handed to super unchanged, so none of the conversions below apply
            // to it.
            return;
        }

        // Otherwise we must have a map of property values.
        Map<String, Object> updateValues =
                (Map<String, Object>)pUpdate.getPropertyValue();

        // Get the start date string.
        String startDateString = (String)updateValues.get(START_DATE);
        // Store the date we're going to create from the startDateString value.
        Date startDate = null;
        // If we have a valid startDateString create the Timestamp and convert it.
        if(startDateString != null && startDateString.length() != 0)
        {
            // Parse the string as a java.sql.Timestamp.
            Timestamp startTimeStamp = Timestamp.valueOf(startDateString);
            // getTime() already includes the milliseconds of the nanos.
            long milliseconds = startTimeStamp.getTime();
            // Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
            // IllegalArgumentException for other input. Converting through milliseconds drops
            // precision below one millisecond.
            startDate = new Date(milliseconds);
        }

        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate startDatePropertyUpdate = new PropertyUpdate();
        // The name must match a repository property, because super applies the update by this
        // name. An empty or null string leaves the date null.
        startDatePropertyUpdate.setPropertyName(START_DATE);
        startDatePropertyUpdate.setPropertyValue(startDate);

        // Get the end date string.
        String endDateString = (String)updateValues.get(END_DATE);
        // Store the date we're going to create from the endDateString value.
        Date endDate = null;
        // If we have a valid endDateString create the Timestamp and convert it.
        if(endDateString != null && endDateString.length() != 0)
        {
            // Parse the string as a java.sql.Timestamp.
            Timestamp endTimeStamp = Timestamp.valueOf(endDateString);
            // getTime() already includes the milliseconds of the nanos.
            long milliseconds = endTimeStamp.getTime();
            // The same parsing rules apply as for the start date. An empty or null string leaves
            // the end date null.
            endDate = new Date(milliseconds);
        }

        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate endDatePropertyUpdate = new PropertyUpdate();
        endDatePropertyUpdate.setPropertyName(END_DATE);
        endDatePropertyUpdate.setPropertyValue(endDate);

        // Get the relative expiration boolean.
        Boolean relativeExpiration = (Boolean)updateValues.get(RELATIVE_EXPIRATION);

        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate relativeExpirationPropertyUpdate = new PropertyUpdate();
        // This value is also unboxed further down, so a missing relativeExpiration entry cannot
        // get past the mode check.
        relativeExpirationPropertyUpdate.setPropertyName(RELATIVE_EXPIRATION);
        relativeExpirationPropertyUpdate.setPropertyValue(relativeExpiration);

        // Get the time until expire value.
        Integer expire = null;
        // The value may arrive as a Double; convert it to an Integer.
        Object temp = updateValues.get(TIME_UNTIL_EXPIRE);
        if (temp instanceof Double)
        {
            // The Double is truncated toward zero, so 30.7 is stored as 30.
            expire = new Integer(((Double)temp).intValue());
        }
        else
        {
            // Only Integer or null passes this cast. Any other type throws ClassCastException.
            expire = (Integer)temp;
        }
        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate expirePropertyUpdate = new PropertyUpdate();
        expirePropertyUpdate.setPropertyName(TIME_UNTIL_EXPIRE);
        expirePropertyUpdate.setPropertyValue(expire);

        // Depending on the relativeExpiration value we will set the dates
        // or the time until expire value to null before sending these updates in for processing.
        if(relativeExpiration)
        {
            // Set dates to null.
            startDatePropertyUpdate.setPropertyValue(null);
            // Only one mode is persisted. Relative mode writes null dates, and absolute mode
            // writes a null duration, so values left over from the other mode are cleared.
            endDatePropertyUpdate.setPropertyValue(null);
        }
        else
        {
            // Set time until expire to null.
            expirePropertyUpdate.setPropertyValue(null);
        }

        // Now we've created all of our property updates, we just want to call
        // super for each one to do the actual work of setting them in the repo.

        // Start date
        super.applyPropertyUpdate(pEditorInfo, startDatePropertyUpdate);

        // End date.
        super.applyPropertyUpdate(pEditorInfo, endDatePropertyUpdate);

        // Relative expiration.
        super.applyPropertyUpdate(pEditorInfo, relativeExpirationPropertyUpdate);

        // Time until expire.
        super.applyPropertyUpdate(pEditorInfo, expirePropertyUpdate);
    }

    /**
     * This method directly sets the properties to null data.  This is used
     * by the multi-edit erase property path.
     *
     * @param pUpdate The property update (not used).
     * @param pEditorInfo the Asset Editor info
     */
    protected void applyMultiEditErase(AssetEditorInfo pEditorInfo,
                                       PropertyUpdate pUpdate)
    {
        // Persist null values for start and end date.
        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate startDatePropertyUpdate = new PropertyUpdate();
        // This ignores pUpdate and writes nulls for the four usage properties. The global flag is
        // left as stored.
        startDatePropertyUpdate.setPropertyName(START_DATE);
        startDatePropertyUpdate.setPropertyValue(null);

        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate endDatePropertyUpdate = new PropertyUpdate();
        // The end date is cleared in the same way as the start date.
        endDatePropertyUpdate.setPropertyName(END_DATE);
        endDatePropertyUpdate.setPropertyValue( null );

        // Create a new property update with a null relative expiration.
        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate relativeExpirationPropertyUpdate = new PropertyUpdate();
        // A null here also clears the relative or absolute mode choice, not just the values.
        relativeExpirationPropertyUpdate.setPropertyName(RELATIVE_EXPIRATION);
        relativeExpirationPropertyUpdate.setPropertyValue( null );

        // Create a new property update with null time until expire.
        // Create a temporary PropertyUpdate we can send into
        // RepositoryAssetPropertyServiceImpl to do the actual work.
        PropertyUpdate expirePropertyUpdate = new PropertyUpdate();
        // The duration is cleared regardless of which mode was stored.
        expirePropertyUpdate.setPropertyName(TIME_UNTIL_EXPIRE);
        expirePropertyUpdate.setPropertyValue( null );

        // Now we've created all of our property updates, we just want to call
        // super for each one to do the actual work of setting them in the repo.
        // Start date
        super.applyPropertyUpdate(pEditorInfo, startDatePropertyUpdate);
        // End date.
        super.applyPropertyUpdate(pEditorInfo, endDatePropertyUpdate);
        // Relative expiration.
        super.applyPropertyUpdate(pEditorInfo, relativeExpirationPropertyUpdate);
        // Time until expire.
        super.applyPropertyUpdate(pEditorInfo, expirePropertyUpdate);
    }

    /**
     * Override so we can return true for the erase multi-edit case where
     * 'value' for the property update is null.
     *
     * @param pEditorInfo the Asset Editor info
     * @param pUpdate the property update
     *
     * @return true if the update should be applied
     */
    @Override
    public boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo,
                                            PropertyUpdate pUpdate)

    {
        // If this is multi-edit and we got a null value for our property update
        // then we return true.
        if(pEditorInfo instanceof MultiEditEditorInfo &&
                pUpdate.getPropertyValue() == null)
        {
            // A multi-edit erase carries a null value, and this reports it as a modification so
            // the erase is applied.
            return true;
        }
        else
        {
            // Not multi-edit or we have property value, use super's impl.
            return
                    super.isModifiedPropertyUpdate(pEditorInfo, pUpdate);
        }
    }

}  // end of class
