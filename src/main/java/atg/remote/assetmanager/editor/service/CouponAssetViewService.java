package atg.remote.assetmanager.editor.service;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedItemView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This view service overrides the default implementation provided by RepositoryAssetViewServiceImpl. It overrides the
 * category id property category to customize the label and input field limits of the id property.
 */
public class CouponAssetViewService extends RepositoryAssetViewServiceImpl {
    @SuppressWarnings("hiding")
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponAssetViewService.java#3 $$Change: 1174377 $";

    private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

    /**
     * The bundle is fetched once per instance, using the locale current when the instance is
     * built.
     */
    private ResourceBundle mResourceBundle = LayeredResourceBundle.getBundle(
            RESOURCE_NAME, ServletUtil.getUserLocale());

    /**
     * Overridden to set the label and input field limits of the id property editor.
     * 
     * @param pMappedItemView
     *            - a MappedItemView from the original mapping
     * @param pEditorInfo
     *            - an AssetEditorInfo from the session
     * @param pItem
     *            - a RepositoryItem reflecting the current state of the asset
     * @return a PropertyCategoryState for the id property
     */
    @Override
    public PropertyCategoryState createIdPropertyCategoryState(
            MappedItemView pMappedItemView, AssetEditorInfo pEditorInfo,
            RepositoryItem pItem) {
        PropertyCategoryState pcs = super.createIdPropertyCategoryState(
                pMappedItemView, pEditorInfo, pItem);

        Iterator iter = pcs.getPropertyStates().iterator();
        while (iter.hasNext()) {
            PropertyState ps = (PropertyState) iter.next();
            // "$id" is matched ignoring case, and every matching property state is updated.
            if (ps.getDescriptor().getPropertyName().equalsIgnoreCase("$id")) {
                ps.getDescriptor().setDisplayName(
                        ResourceUtils.getUserMsgResource(
                                "merchandising.coupon.idLabel", RESOURCE_NAME,
                                mResourceBundle));
                // An empty attributes map is created when none exists, so the puts below have a
                // map to write to.
                if (ps.getDescriptor().getAttributes() == null) {
                    ps.getDescriptor().setAttributes(new HashMap());
                }

                // The id input accepts at most 40 characters and is at most 360 wide.
                ps.getDescriptor().getAttributes()
                        .put("inputFieldMaxlength", 40);
                ps.getDescriptor().getAttributes()
                        .put("inputFieldMaxWidth", 360);
            }
        }

        return pcs;
    }

    /**
     * When multisite is not enabled, removes the redeemableOnPromotionSites property from the view.
     * 
     * @param pEditorInfo
     *            - an AssetEditorInfo from the session
     * @param pItemView
     *            - a MappedItemView from the original mapping
     * @param pViewIndex
     *            - the index of the view
     * @return the AssetViewState for the view
     */
    @Override
    public AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo,
            MappedItemView pItemView, int pViewIndex) {
        AssetViewState avs = super.createAssetViewState(pEditorInfo, pItemView,
                pViewIndex);

        // Only property-category views can have the property removed, and only when multisite is
        // disabled.
        if (avs instanceof PropertyCategoryAssetViewState) {
            // If we don't have multisite enabled remove the redeemable on
            // sites property.
            if (!ServiceUtils.isMultisiteEnabled()) {
                ServiceUtils.removePropertyFromView(
                        "redeemableOnPromotionSites",
                        (PropertyCategoryAssetViewState) avs);
            }
        }

        return avs;
    }
}
