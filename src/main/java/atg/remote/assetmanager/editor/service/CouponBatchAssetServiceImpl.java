package atg.remote.assetmanager.editor.service;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.editor.model.PropertyEditorAssetViewUpdate;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * A coupon batch service that adds a check, when a new asset is validated, that its prefix is not
 * used by another item of the same type.
 */
public class CouponBatchAssetServiceImpl extends RepositoryAssetServiceImpl {

    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponBatchAssetServiceImpl.java#3 $$Change: 1174377 $";

    private static String PREFIX_PROPERTY_NAME = "prefix";

    /**
     * String resource name for this class.
     */
    private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";
    /**
     * Resource bundle.
     */
    private ResourceBundle mResourceBundle =
      LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale());

    /**
     * Validates the new asset and checks that its prefix is unique.
     */
    @Override
    public void preValidateNewAsset(AssetEditorInfo pEditorInfo, Collection pUpdates) {
        // super validation runs first, so prefix errors come after its errors.
        super.preValidateNewAsset(pEditorInfo, pUpdates);
        // Check that the prefix is unique if the user is adding a property
        // and the property is prefix.
        checkForUniquePrefix(pEditorInfo, pUpdates);
    }

    /**
     * Adds an error if a prefix update holds a prefix already used by another item.
     * 
     * @param pEditorInfo the AssetEditorInfo from the session
     * @param pUpdates the updates from the UI
     */
    private void checkForUniquePrefix(AssetEditorInfo pEditorInfo, Collection pUpdates) {
        // The asset being added supplies the repository, the item type and the id that the query
        // excludes.
        AssetWrapper wrapper = pEditorInfo.getAssetWrapper();
        RepositoryItem item = (RepositoryItem)wrapper.getAsset();
        
        Iterator iter = pUpdates.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof PropertyEditorAssetViewUpdate) {
                Collection<PropertyUpdate> updates = ((PropertyEditorAssetViewUpdate)obj).getPropertyUpdates();
                Iterator<PropertyUpdate> propIter = updates.iterator();
                while(propIter.hasNext()) {
                    PropertyUpdate update = propIter.next();
                    // The name must equal "prefix" exactly. Every prefix update is checked, and
                    // each non-unique one adds its own error.
                    if (PREFIX_PROPERTY_NAME.equals(update.getPropertyName())) {
                        String prefix = (String)update.getPropertyValue();
                        if (!isPrefixUnique(item, prefix)) {
                            String nonUniqueErrorMessage = ResourceUtils.getUserMsgResource
                                    ("merchandising.couponBatch.uniquePrefix",
                                    RESOURCE_NAME, mResourceBundle);
                            addError(PREFIX_PROPERTY_NAME, nonUniqueErrorMessage);
                        }
                    }
                }
            }
        }

    }

    /**
     * @param pItem the item being edited
     * @param pPrefix the prefix to check
     * @return true if no other item uses the prefix
     */
    private boolean isPrefixUnique(RepositoryItem pItem, String pPrefix) {
        Repository repository = pItem.getRepository();

        // Query to look for other records with same value for prefix that 
        // aren't the current item.
        String rql = "PREFIX = ?0 AND ID != ?1";

        RepositoryItem[] items = null;
        try {
            String itemType = pItem.getItemDescriptor().getItemDescriptorName();
            RepositoryView view = repository.getView(itemType);
            RqlStatement statement = RqlStatement.parseRqlStatement(rql);
            // ?0 is bound to the prefix and ?1 to the current item's id.
            Object params[] = new Object[2];
            params[0] = pPrefix;
            params[1] = pItem.getRepositoryId();
            items = statement.executeQuery(view, params);
        } catch (RepositoryException re) {
            if (isLoggingError()) {
                logError("Unable to execute RQL query" + rql);
                logError(re);
            }
        }

        // executeQuery gives null when nothing matches, so null means the prefix is unique. A
        // failed query also leaves items null and so counts as unique.
        if (items == null) {
            return true;
        } else {
            return false;
        }
    }
}
