package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.web.viewmapping.MappedPropertyView;

import java.util.HashMap;
import java.util.Map;

/**
 * This property service creates and maintains the set of composite properties
 * that define the Uses property of the promotion. It includes a global flag,
 * and a field for the number of uses.
 * <p/>
 * <p>If an Asset already exists (has been saved to the repository) then this
 * service uses those repository items to construct the PropertyState. Otherwise
 * it uses defaults retrieved from the repository item descriptor.</p>
 */
public class PromotionUsesPropertyService extends RepositoryAssetPropertyServiceImpl {
    //-------------------------------------
    // Member variables
    //-------------------------------------

    public static String CLASS_VERSION =
            "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionUsesPropertyService.java#3 $$Change: 1174377 $";

    /** Property name for the global flag. */
    private final static String GLOBAL = "global";

    /** Property name for the uses field. */
    private final static String USES = "uses";

    //-------------------------------------
    // Constructor(s)
    //-------------------------------------
    public PromotionUsesPropertyService() {
    }

    //-------------------------------------
    // Method(s)
    //-------------------------------------
    /**
     * Creates a PropertyState for the Asset.
     * <p>If an Asset already exists (has been saved to the repository) then this
     * service uses those repository items to construct the PropertyState. Otherwise
     * it uses defaults retrieved from the repository item descriptor.</p>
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
                                             MappedPropertyView pPropertyView) {
        // Create the property state.
        PropertyState propertyState = super.createPropertyState(pEditorInfo,
                pPropertyDescriptor,
                pPropertyView);

        // Create the property value and set it into the property state.
        Map<String, Object> propertyValue = new HashMap<String, Object>();


        // Get the property values from the repository if we have an Asset
        // otherwise use the default values.
        if (pEditorInfo.getAssetWrapper() != null)
        {
            // Get the Promotion Asset.
            RepositoryItem promotionAsset =
                    (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();

            // Get the global flag.
            Boolean global = (Boolean)promotionAsset.
                    getPropertyValue(GLOBAL);

            // Now set the values into the property value map.
            propertyValue.put(USES, propertyState.getValue());
            // USES was taken from propertyState.getValue(), which is the value super built for
            // this property. That read must happen before setValue below replaces it with this
            // map.
            propertyValue.put(GLOBAL, global);
        }
        else
        {
            // The Promotion has not been saved yet so use default values.
            try
            {
                // Get the appropriate descriptor to ease grabbing
                // user friendly property defaults.
                RepositoryItemDescriptor itemDesc =
                        ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(),
                                pEditorInfo.getAssetType());
                // For an unsaved promotion, both entries come from the item descriptor defaults
                // rather than an asset.
                propertyValue.put(USES,
                        ServiceUtils.getDefaultValue(itemDesc,
                                USES));
                propertyValue.put(GLOBAL,
                        ServiceUtils.getDefaultValue(itemDesc,
                                GLOBAL));
            }
            catch (RepositoryException re)
            {
                // The exception is only logged. The state is still returned with a map that may be
                // partial or empty.
                if (isLoggingError()) {
                    logError(re);
                }
            }
        }

        // This replaces the super-built value with the map. The USES entry above must be read
        // before this call.
        propertyState.setValue(propertyValue);

        return propertyState;
    }
}
