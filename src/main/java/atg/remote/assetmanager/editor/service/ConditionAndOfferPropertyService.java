package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItem;
import atg.web.viewmapping.MappedItemView;
import atg.web.viewmapping.MappedPropertyView;

import java.beans.IntrospectionException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Property service for promotion item display and update
 */
@SuppressWarnings("unchecked")
public class ConditionAndOfferPropertyService extends
        RepositoryAssetPropertyServiceImpl {
    @SuppressWarnings("hiding")
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/ConditionAndOfferPropertyService.java#4 $$Change: 1179550 $";

    /**
     * The template values property name.
     */
    private static final String TEMPLATE_VALUES_PROPERTY_NAME = "templateValues";

    /**
     * The begin usable property name.
     */
    private static final String BEGIN_USABLE_PROPERTY_NAME = "beginUsable";

    /**
     * The end usable property name.
     */
    private static final String END_USABLE_PROPERTY_NAME = "endUsable";

    /**
     * The pmdl version property name.
     */
    private static final String PMDL_VERSION_PROPERTY_NAME = "pmdlVersion";

    /**
     * The start date property name.
     */
    private static final String START_DATE_PROPERTY_NAME = "startDate";

    /**
     * The end date property name.
     */
    private static final String END_DATE_PROPERTY_NAME = "endDate";

    /**
     * The closeness qualifier property name.
     */
    private static final String CQ_PROPERTY_NAME = "closenessQualifiers";

    /**
     * The evaluate target items first property name.
     */
    private static final String EVALUATE_TARGET_ITEMS_FIRST_PROPERTY_NAME = "evaluateTargetItemsFirst";

    /**
     * The current PMDL version number.
     */
    private static final int PMDL_VERSION_NUMBER = 2;

    /**
     * The date property names array.
     */
    private static final String[] DATE_PROPERTY_NAMES = {
            BEGIN_USABLE_PROPERTY_NAME, END_USABLE_PROPERTY_NAME,
            START_DATE_PROPERTY_NAME, END_DATE_PROPERTY_NAME };

    /**
     * String resource name for this class.
     */
    private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

    /**
     * The Coupons property service.
     */
    private PromotionCouponsPropertyService mCouponsPropertyService;

    /**
     * The new PromotionMediaPropertyService property.
     */
    private PromotionMediaPropertyService mPromotionMediaPropertyService;

    /**
     * mExcludedProperties cache.
     */
    protected String[] mExcludedProperties;

    /**
     * @return the Coupons property service.
     */
    public PromotionCouponsPropertyService getCouponsPropertyService() {
        return mCouponsPropertyService;
    }

    /**
     * @param pCouponsPropertyService
     *            the Coupons property service to set.
     */
    public void setCouponsPropertyService(
            PromotionCouponsPropertyService pCouponsPropertyService) {
        mCouponsPropertyService = pCouponsPropertyService;
    }

    /**
     * @return the PromotionMediaPropertyService
     */
    public PromotionMediaPropertyService getPromotionMediaPropertyService() {
        return mPromotionMediaPropertyService;
    }

    /**
     * @param pPromotionMediaPropertyService
     *            the new value of PromotionMediaPropertyService.
     */
    public void setPromotionMediaPropertyService(
            PromotionMediaPropertyService pPromotionMediaPropertyService) {
        mPromotionMediaPropertyService = pPromotionMediaPropertyService;
    }

    /**
     * @return the array of properties to be excluded from the item
     */
    public String[] getExcludedProperties() {
        return mExcludedProperties;
    }

    /**
     * Set the array of properties to be excluded from the item
     * 
     * @param pExcludedProperties
     *            the array of properties to be excluded from the item
     */
    public void setExcludedProperties(String[] pExcludedProperties) {
        mExcludedProperties = pExcludedProperties;
    }

    /**
     * Override this method to pull all info from the specified asset rather
     * than from the promotion view mapping definition, so that the editing
     * property page shows the current property values.
     */
    @Override
    public PropertyState createPropertyState(AssetEditorInfo pEditorInfo,
            DynamicPropertyDescriptor pPropertyDescriptor,
            MappedPropertyView pPropertyView) {
        // The state from super is kept for its descriptor, but its value is replaced by a map
        // holding every non-excluded property of the asset plus "itemType".
        PropertyState ps = super.createPropertyState(pEditorInfo,
                pPropertyDescriptor, pPropertyView);
        Map<String, Object> newMap = new HashMap<String, Object>();

        // Without an asset wrapper the map holds only "itemType".
        if (pEditorInfo.getAssetWrapper() != null) {
            RepositoryItem promoAsset = (RepositoryItem) pEditorInfo
                    .getAssetWrapper().getAsset();
            try {
                DynamicBeanInfo bi = DynamicBeans.getBeanInfo(promoAsset);
                String[] pp = bi.getPropertyNames();

                // The excluded list must be configured, because Arrays.asList rejects a null
                // array. Names are matched exactly and case-sensitively.
                List<String> excludedPropertiesList = Arrays
                        .asList(getExcludedProperties());

                for (String p : pp) {
                    if (!excludedPropertiesList.contains(p)) {
                        // If a property cannot be found, it is logged and left out of the map, and
                        // the loop goes on with the next name.
                        try {
                            Object value = DynamicBeans.getPropertyValue(
                                    promoAsset, p);

                            // if property is a date, convert value to string
                            boolean propIsDate = isDateProperty(p);
                            // Only values whose class is exactly Timestamp or java.sql.Date become
                            // strings, both in the Timestamp JDBC escape format ("yyyy-mm-dd
                            // hh:mm:ss.f..."). Subclasses and other date types stay as objects,
                            // and a null value stays null.
                            if (propIsDate) {
                                String ts = null;
                                if (value != null) {
                                    if (value.getClass().equals(
                                            Timestamp.class)
                                            || value.getClass().equals(
                                                    java.sql.Date.class)) {
                                        ts = new Timestamp(((java.util.Date) value).getTime()).toString();
                                        value = ts;
                                    }
                                }
                            }

                            // if property is evaluateTargetItemsFirst, convert
                            // value in boolean to string
                            if (p.equals(EVALUATE_TARGET_ITEMS_FIRST_PROPERTY_NAME)) {
                                // The editor gets "true" or "false". applyPropertyUpdate turns the
                                // string back into a Boolean.
                                if (value != null && value instanceof Boolean) {
                                    Boolean bvalue = (Boolean) value;
                                    value = bvalue.toString();
                                }
                            }

                            DynamicBeans.getPropertyDescriptor(promoAsset, p);

                            newMap.put(p, value);
                        } catch (PropertyNotFoundException pnfe) {
                            logError("Failed to find property " + p
                                    + " for bean "
                                    + promoAsset.getRepositoryId());
                        }

                    }
                }
            } catch (IntrospectionException ie) {
                // On introspection failure the map keeps whatever was collected so far and is
                // still returned with "itemType".
                logError("Failed to get DynamicBeanInfo for promotion asset with ID "
                        + promoAsset.getRepositoryId());
            }

            // for the transient item, let's set PMDL version to the latest, and
            // then get saved in persistent item, do not force the
            // conversion for an existing promotion.
            if (promoAsset.isTransient()
                    && newMap.containsKey(PMDL_VERSION_PROPERTY_NAME)) {
                // The containsKey check means only item types that already expose pmdlVersion get
                // the key, so other item types gain no new property.
                newMap.put(PMDL_VERSION_PROPERTY_NAME, PMDL_VERSION_NUMBER);
            }
        }

        // This is put last, so it overrides any asset property of the same name.
        newMap.put("itemType", pEditorInfo.getAssetType());

        ps.setValue(newMap);

        return ps;
    }

    /**
     * Take the submitted map and apply changes for each contained property.
     */
    @Override
    public void applyPropertyUpdate(AssetEditorInfo pEditorInfo,
            PropertyUpdate pUpdate) {
        // A map value is split into one PropertyUpdate per entry. Any other value goes to super
        // unchanged.
        if (pUpdate.getPropertyValue() instanceof Map) {
            Map<String, Object> updateMap = (Map<String, Object>) pUpdate
                    .getPropertyValue();

            for (Iterator<Map.Entry<String, Object>> it = updateMap.entrySet()
                    .iterator(); it.hasNext();) {
                Map.Entry<String, Object> update = it.next();

                PropertyUpdate propUpdates = new PropertyUpdate();
                propUpdates.setPropertyName(update.getKey());
                propUpdates.setPropertyValue(update.getValue());

                // Branch order matters: a key caught by an earlier branch never reaches the
                // collection or type-conversion paths. The "templateValues", date and "coupons"
                // checks ignore case, while "media-" and "evaluateTargetItemsFirst" must match
                // exactly.
                if (update.getKey().equalsIgnoreCase(TEMPLATE_VALUES_PROPERTY_NAME)) {
                    // The template values are stored as submitted, with no type conversion.
                    applyTemplateValuesUpdate(pEditorInfo, propUpdates);
                } else if (isDateProperty(update.getKey())) {
                    applyDateValueUpdate(pEditorInfo, propUpdates);
                } else if (update.getKey().startsWith("media-")) {
                    // The whole key, prefix included, is passed on to the media service.
                    mPromotionMediaPropertyService.applyPropertyUpdate(
                            pEditorInfo, propUpdates);
                } else if (update.getKey().equalsIgnoreCase("coupons")) {
                    // The value must be a single asset URI string. If it cannot be resolved, the
                    // error is logged and couponItem stays null, so no coupon is linked.
                    RepositoryItem promoItem = (RepositoryItem) pEditorInfo
                            .getAssetWrapper().getAsset();
                    RepositoryItem couponItem = null;
                    try {
                        AssetWrapper couponAssetWrapper = ServiceUtils
                                .getAsset((String) update.getValue());
                        couponItem = (RepositoryItem) couponAssetWrapper
                                .getAsset();
                    } catch (AssetResolverException are) {
                        logError(are);
                    }
                    if (couponItem != null) {
                        mCouponsPropertyService.addPromotionToCoupon(promoItem,
                                couponItem);
                    }
                } else if (update.getKey().equals(
                        EVALUATE_TARGET_ITEMS_FIRST_PROPERTY_NAME)) {
                    // Convert the submitted string value to a Boolean
                    Boolean b = Boolean.valueOf((String) propUpdates
                            .getPropertyValue());
                    // Boolean.valueOf yields true only for "true" in any case; null or any other
                    // text gives false.
                    propUpdates.setPropertyValue(b);
                    super.applyPropertyUpdate(pEditorInfo, propUpdates);
                } else if (isCollectionProperty(pEditorInfo, update.getKey())) {
                    // 'Closeness Qualifiers' has multiple editors. When the
                    // value comes from the multi-select editor it is stored
                    // as a List, rather than a normal String. Thus we need to
                    // set the asset URI of the first entry to the
                    // closenessQualifiers property.
                    if (update.getKey().equalsIgnoreCase(CQ_PROPERTY_NAME)) {
                        // Only the first entry of the multi-select list is used, so the list must
                        // be non-empty and hold maps with an "assetURI" key. This rewrites the
                        // entry in updateMap only: propUpdates still carries the original list,
                        // and that list is what super receives.
                        update.setValue(((Map) ((List) update.getValue()).get(
                                0)).get("assetURI"));
                    }

                    // remember to cache the property value before updating, so
                    // we could display the updated property value next time.
                    if (!collectionPropertyCacheExists(pEditorInfo,
                            update.getKey())) {
                        // valueInCollection reads this cache, so it has to be created before that
                        // check.
                        createCollectionPropertyCache(pEditorInfo,
                                update.getKey());
                    }
                    if (collectionPropertyCacheExists(pEditorInfo,
                            update.getKey())
                            && !valueInCollection(pEditorInfo, update.getKey(),
                            update.getValue())) {
                        // The value is inserted at index 0 only when it is absent, so resubmitting
                        // the same value adds no duplicate.
                        addCollectionPropertyValue(pEditorInfo, update.getKey(),
                                0, null, update.getValue(), false, 0, 0);
                    }
                    super.applyPropertyUpdate(pEditorInfo, propUpdates);
                } else {
                    String name = update.getKey();
                    String displayName = null;
                    // check if the object is a mutable repository item
                    Object a = getAssetForUpdate(pEditorInfo);
                    // Items that are not MutableRepositoryItem skip the type check and get this
                    // entry's update unconverted.
                    if (a instanceof MutableRepositoryItem) {
                        // checking for property type mismatches
                        MutableRepositoryItem reposItem = (MutableRepositoryItem) a;
                        String itemDescName = null;
                        DynamicPropertyDescriptor dpd = null;
                        Object convVal = null;
                        try {
                            dpd = getPropertyDescriptor(pEditorInfo,
                                    reposItem.getItemDescriptor(), name);
                            if (dpd != null) {
                                displayName = dpd.getDisplayName();
                            }
                            itemDescName = reposItem.getItemDescriptor()
                                    .getItemDescriptorName();
                        } catch (RepositoryException e) {
                            String msg = AssetManagerResources
                                    .format("RepositoryAssetPropertyServiceImpl.error.repositoryPropertyException",
                                            ServletUtil.getCurrentRequest());
                            pEditorInfo.getAssetService().addError(name,
                                    displayName, msg);
                            if (isLoggingError()) {
                                logError("error updating proprety " + name);
                            }
                            // A descriptor lookup failure records an error and returns, so the
                            // entries of the map not yet visited are not applied.
                            return;
                        }
                        try {
                            // super.convertValue is called explicitly because this class's own
                            // convertValue returns its input unconverted.
                            convVal = super.convertValue(update.getValue(),
                                    dpd.getPropertyType());
                            update.setValue(convVal);
                            propUpdates.setPropertyValue(convVal);
                            super.applyPropertyUpdate(pEditorInfo, propUpdates);
                            if (isLoggingDebug()) {
                                logDebug("applyItemPropertyUpdate Obj: setPropertyValue "
                                        + convVal);
                            }
                        } catch (IllegalArgumentException iae) {
                            // A failed conversion is reported against this property only, and the
                            // loop continues with the next entry.
                            String typeName = getUserFriendlyTypeName(dpd
                                    .getPropertyType());
                            String msg = AssetManagerResources
                                    .format("RepositoryAssetPropertyServiceImpl.error.typeConversion",
                                            typeName,
                                            ServletUtil.getCurrentRequest());
                            pEditorInfo.getAssetService().addError(name,
                                    displayName, msg);
                        }
                    } else {
                        // it's a regular asset, treat as usual
                        super.applyPropertyUpdate(pEditorInfo, propUpdates);
                    }
                }
            }
        } else {
            super.applyPropertyUpdate(pEditorInfo, pUpdate);
        }
    }

    /**
     * Adds an invalid PMDL error when the update has no value, otherwise
     * validates as usual.
     */
    @Override
    public void validatePropertyUpdate(AssetEditorInfo pEditorInfo,
            PropertyUpdate pUpdate) {
        // Any update with a null value is reported under "pmdlRule", whatever property it names,
        // and super validation is skipped for it.
        if (pUpdate.getPropertyValue() == null) {
            String invalidMsg = ResourceUtils.getUserMsgResource(
                    "merchandising.promotion.invalidPMDL", RESOURCE_NAME,
                    LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale()));
            pEditorInfo.getAssetService().addError("pmdlRule", invalidMsg);

        } else {
            super.validatePropertyUpdate(pEditorInfo, pUpdate);
        }
    }

    /**
     * Returns the value as given, without conversion.
     * 
     * @param pValue
     *            a Object value
     * @return the same value
     */
    @Override
    protected Object convertValue(Object pValue, Class pClass) {
        // Base-class paths that call convertValue therefore pass submitted values through
        // unchanged. Callers that need conversion use super.convertValue.
        return pValue;
    }

    /**
     * Check if the specified property is a date property
     */
    private boolean isDateProperty(String pPropertyName) {
        // The match ignores case, so "STARTDATE" also counts as a date property.
        for (int i = 0; i < DATE_PROPERTY_NAMES.length; i++) {
            if (DATE_PROPERTY_NAMES[i].equalsIgnoreCase(pPropertyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set M&T property TemplateValues.
     * 
     * @param pEditorInfo
     *            the AssetEditorInfo object
     * @param pPropertyUpdate
     *            the PropertyUpdate object
     */
    private void applyTemplateValuesUpdate(AssetEditorInfo pEditorInfo,
            PropertyUpdate pPropertyUpdate) {
        // This assumes the asset for update is a MutableRepositoryItem; any other type throws
        // ClassCastException.
        MutableRepositoryItem item = (MutableRepositoryItem) getAssetForUpdate(pEditorInfo);

        item.setPropertyValue(pPropertyUpdate.getPropertyName(),
                pPropertyUpdate.getPropertyValue());
    }

    /**
     * Set value to a date property.
     * 
     * @param pEditorInfo
     *            the AssetEditorInfo object
     * @param pPropertyUpdate
     *            the PropertyUpdate object
     */
    private void applyDateValueUpdate(AssetEditorInfo pEditorInfo,
            PropertyUpdate pPropertyUpdate) {
        MutableRepositoryItem item = (MutableRepositoryItem) getAssetForUpdate(pEditorInfo);

        // The value must be a String in Timestamp.valueOf form "yyyy-[m]m-[d]d hh:mm:ss[.f...]",
        // otherwise valueOf throws IllegalArgumentException. A null or empty string sets the
        // property to null.
        String sDate = (String) pPropertyUpdate.getPropertyValue();
        java.util.Date date = null;
        if (sDate != null && sDate.length() != 0) {
            java.sql.Timestamp timeStamp = java.sql.Timestamp.valueOf(sDate);
            // getTime() already includes the fractional milliseconds
            long milliseconds = timeStamp.getTime();
            // The value is stored as a plain java.util.Date, not as the Timestamp.
            date = new java.util.Date(milliseconds);
        }
        item.setPropertyValue(pPropertyUpdate.getPropertyName(), date);
    }

    /**
     * Check if the specified property is a multi-valued property
     */
    private boolean isCollectionProperty(AssetEditorInfo pEditorInfo,
            String pPropertyName) {
        boolean isCollectionProperty = false;

        // Assets that are not repository items are never treated as collections.
        Object asset = pEditorInfo.getAssetWrapper().getAsset();
        if (!(asset instanceof RepositoryItem)) {
            return isCollectionProperty;
        }

        RepositoryItem repositoryItem = (RepositoryItem) asset;
        try {
            DynamicPropertyDescriptor dpd = repositoryItem.getItemDescriptor()
                    .getPropertyDescriptor(pPropertyName);
            isCollectionProperty = dpd.isMultiValued();
        } catch (RepositoryException re) {
            // A lookup failure is logged, and the property is then handled as single-valued.
            logError("Unable to get property descriptor for property "
                    + pPropertyName + " on asset" + repositoryItem);
        }

        return isCollectionProperty;
    }

    /**
     * Check if a collection property cache exists for the specified property.
     * 
     * @param aei
     *            the AssetEditorInfo object
     * @param propertyName
     *            the property name
     * @return true if the cache exists
     */
    private boolean collectionPropertyCacheExists(
            AssetEditorInfo aei, String propertyName) {
        // The cache is keyed by property name in the editor info's property service data.
        CollectionPropertyServiceInfo cpInfo = (CollectionPropertyServiceInfo) aei
                .getAssetPropertyServiceData().get(propertyName);
        return cpInfo != null;
    }

    /**
     * Create collection property cache.
     * 
     * @param pEditorInfo
     *            the AssetEditorInfo object
     * @param pPropertyName
     *            the PropertyName object
     */
    private void createCollectionPropertyCache(AssetEditorInfo pEditorInfo,
            String pPropertyName) {
        try {
            RepositoryItem repositoryItem = (RepositoryItem) pEditorInfo
                    .getAssetWrapper().getAsset();
            DynamicPropertyDescriptor cqDpd = repositoryItem.getItemDescriptor()
                    .getPropertyDescriptor(pPropertyName);
            MappedItem mappedItem = ServiceUtils.getItemMapping(pEditorInfo
                    .getAssetWrapper());

            // Only the first view mapping is consulted. If it has no entry for the property, no
            // state is created.
            List viewMappings = mappedItem.getViewMappings();
            MappedItemView mappedItemView = (MappedItemView) viewMappings.get(0);
            Map map = mappedItemView.getPropertyMappings();

            if (map.get(pPropertyName) != null) {
                MappedPropertyView cqMappedPropertyView = (MappedPropertyView) map
                        .get(pPropertyName);
                // super is called so that this class's map-building override of
                // createPropertyState is bypassed. The returned state is discarded.
                super.createPropertyState(pEditorInfo, cqDpd,
                        cqMappedPropertyView);
            }
        } catch (RepositoryException re) {
            logError(re);
        } catch (ItemMappingException ime) {
            logError(ime);
        }
    }

    /**
     * Check if the specified property has the value.
     * 
     * @param pEditorInfo
     *            the AssetEditorInfo object
     * @param pPropertyName
     *            the PropertyName object
     * @param pPropertyValue
     *            the PropertyValue object
     * @return the boolean value
     */
    private boolean valueInCollection(AssetEditorInfo pEditorInfo,
            String pPropertyName, Object pPropertyValue) {
        CollectionPropertyServiceInfo cpInfo = (CollectionPropertyServiceInfo) pEditorInfo
                .getAssetPropertyServiceData().get(pPropertyName);

        try {
            // The value must be an asset URI string. If it cannot be resolved, the error is logged
            // and false is returned, so the caller adds the value.
            AssetWrapper pa = ServiceUtils.getAsset((String) pPropertyValue);

            if (!cpInfo.propertyValue.contains(pa.getAsset())) {
                return false;
            } else {
                return true;
            }
        } catch (AssetResolverException are) {
            logError(are);
        }

        return false;
    }
}
