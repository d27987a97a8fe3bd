package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedItemView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to override RepositoryAssetViewServiceImpl.
 * We want to add one property that is not exposed via configuration.
 */
public class SRPromotionsAssetViewService extends RepositoryAssetViewServiceImpl {
    //-------------------------------------
    // Member variables
    //-------------------------------------

    public static String CLASS_VERSION =
        "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/SRPromotionsAssetViewService.java#3 $$Change: 1174377 $";

    /** The service path for assetPropertyService for
     * this PropertyType */
    private String mPromotionsPropertyServicePath;

    //-------------------------------------
    // Property method(s)
    //-------------------------------------
    /**
     * Gets the service path to the asset property service for the property.
     * <p>This is used to retrieve the service name of the Asset view property service.</p>
     *
     * @return The path of the asset property service.
     */
    public String getPromotionsPropertyServicePath() {
        // This returns the component name resolved in createAssetViewState. It must be set before
        // any view state is created.
        return mPromotionsPropertyServicePath;
    }

    /**
     * Sets the service path to the asset property service for the property.
     * <p>This is used to set the service name of the Asset view property service.</p>
     *
     * @param pPromotionsPropertyServicePath The path of the asset property service.
     */
    public void setPromotionsPropertyServicePath(String pPromotionsPropertyServicePath) {
        // The path is resolved by name against the current request each time a view state is
        // built, not just once.
        mPromotionsPropertyServicePath = pPromotionsPropertyServicePath;
    }

    //-------------------------------------
    // Method(s)
    //-------------------------------------
    /**
     * Creates an asset view state from the given information.
     * This is an override of the super's method to handle our extra property state.
     *
     * <p>The property state is created dynamically using a special property
     * service and placed into the first property category.</p>
     *
     * @param pEditorInfo the asset editor information
     * @param pMappedItemView The view to be used to populate the view state.
     * @param pViewIndex The index of this view in the composite view list.
     *
     * @return an asset view state for the asset.
     *
     * @see AssetViewState
     */
    @Override
    public AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo,
                                                                  MappedItemView pMappedItemView,
                                                                  int pViewIndex)
    {
        // Create the view state.
        PropertyCategoryAssetViewState viewState =
                (PropertyCategoryAssetViewState)super.createAssetViewState(pEditorInfo,
                                                                           pMappedItemView,
                                                                           pViewIndex);

        // Obtain the current DynamoHttpServletRequest.
        DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
        // Now resolve the property service that manages the promotion properties.
        AssetPropertyService propertyService = (AssetPropertyService)request.resolveName(mPromotionsPropertyServicePath);
        // Using the service, create the property state.
        PropertyState propertyState = propertyService.createPropertyState(pEditorInfo, null, null);
        // Now get the name of the property and register the service for it,
        // binding the property value to this service.
        String propertyName = propertyState.getDescriptor().getPropertyName();
        // This records in the editor info that this property name belongs to the configured
        // service path. No descriptor or view was passed in, so the name is taken from the
        // returned state.
        pEditorInfo.getAssetPropertyServices().put(propertyName, mPromotionsPropertyServicePath);
        // Now add that property to the property category.
        addPromotionsPropertyState(viewState, propertyState);

        // The returned state holds the promotions property in its first category, or has no such
        // property when there are no categories.
        return viewState;
    }

    /**
     * Sets the promotions property as the only property state of the first
     * PropertyCategoryState, if there is one.
     *
     * @param pViewState the view state holding the property categories
     * @param pPropertyState the property state to put into the category.
     */
    private void addPromotionsPropertyState(PropertyCategoryAssetViewState pViewState,
                                            PropertyState pPropertyState)
    {
        // Get the list of property categories.
        Iterator iterator = pViewState.getPropertyCategoryStates().iterator();
        // Only the first category is used.
        while (iterator.hasNext())
        {
            // Only the first category is touched, and the method returns before looking at any
            // other. When there are no categories, nothing is added, although the property was
            // already registered in the editor info.
            PropertyCategoryState categoryState = (PropertyCategoryState)iterator.next();
            List<PropertyState> propertyStates = new ArrayList<PropertyState>();
            propertyStates.add(pPropertyState);
            // This replaces the category's whole list, so any properties the first category
            // already held are dropped from the view.
            categoryState.setPropertyStates(propertyStates);
            // Found the first element and populated it. Return right away.
            return;
        }
    }
}
