package atg.remote.assetmanager.editor.service;

import java.util.Iterator;

import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState;
import atg.remote.assetmanager.editor.model.PropertyCategoryState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedItemView;

/**
 * Promotion asset view that adds a coupons property, created at view time, to the standard
 * repository view.
 */
public class PromotionCouponsAssetViewService extends RepositoryAssetViewServiceImpl {

	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionCouponsAssetViewService.java#3 $$Change: 1174377 $";

	//---------------------------------------------------------------------------------------
	//Property to hold the name of the coupons property
	//---------------------------------------------------------------------------------------
	private String mCouponsPropertyName;

	public String getCouponsPropertyName() {
		return mCouponsPropertyName;
	}

	public void setCouponsPropertyName(String pCouponsPropertyName) {
		mCouponsPropertyName = pCouponsPropertyName;
	}

	//---------------------------------------------------------------------------------------
	//Property to hold the path of the AssetPropertyService we use to handle the
	//property we create on the fly.
	//---------------------------------------------------------------------------------------
	private String mCouponsPropertyServicePath;

	public String getCouponsPropertyServicePath() {
		return mCouponsPropertyServicePath;
	}

	public void setCouponsPropertyServicePath(String pCouponsPropertyServicePath) {
		mCouponsPropertyServicePath = pCouponsPropertyServicePath;
	}

	/**
	 * Initialize the new property and the service that is responsible to manage the newly created property.
	 * Register in the Editor's services map.
	 * @param pEditorInfo EditorInfo
	 * @param pMappedItemView MappedItemView
	 * @param pViewIndex Int
	 * @return AssetViewState
	 */
	@Override
	public AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo, MappedItemView pMappedItemView, int pViewIndex) {

		//---------------------------------------------------------------------------------------
		//Using the superclass create the view as usual
		//---------------------------------------------------------------------------------------
		PropertyCategoryAssetViewState viewState = (PropertyCategoryAssetViewState) super.createAssetViewState(pEditorInfo, pMappedItemView, pViewIndex);

		//---------------------------------------------------------------------------------------
		//Get AssetPropertyService to handle coupon property
		//---------------------------------------------------------------------------------------
		DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
		// Resolved through the current request, so this must run on a request thread. The
		// configured path must name an AssetPropertyService.
		AssetPropertyService assetPropertyService = (AssetPropertyService) request.resolveName(getCouponsPropertyServicePath());

		//---------------------------------------------------------------------------------------
		//Create the property state and register in services map
		//---------------------------------------------------------------------------------------
		PropertyState coupons2AddState = assetPropertyService.createPropertyState(pEditorInfo, null, null);
		// The map key is the name from the created descriptor, not the couponsPropertyName
		// setting.
		String couponsPropertyName = coupons2AddState.getDescriptor().getPropertyName();
		// Multi-edit editors get the resolved service object. Other editors get its path, so map
		// values differ in type by editor kind.
		if (pEditorInfo instanceof MultiEditEditorInfo) {
			pEditorInfo.getAssetPropertyServices().put(couponsPropertyName, assetPropertyService);
		} else {
			pEditorInfo.getAssetPropertyServices().put(couponsPropertyName, getCouponsPropertyServicePath());
		}

		//---------------------------------------------------------------------------------------
		//Add the property state to the view
		//---------------------------------------------------------------------------------------
		addCouponPropertyState(viewState, coupons2AddState);

		return viewState;
	}

	private void addCouponPropertyState(PropertyCategoryAssetViewState pViewState, PropertyState pCoupons2AddState) {

		//---------------------------------------------------------------------------------------
		//Find the first category which has at least 2 properties and put the coupon property
		//second from the last in it
		//---------------------------------------------------------------------------------------
		Iterator<PropertyCategoryState> propertyCategoryStates = pViewState.getPropertyCategoryStates().iterator();
		while (propertyCategoryStates.hasNext()) {
			PropertyCategoryState propertyCategoryState = propertyCategoryStates.next();
			// Categories with fewer than two properties are skipped. If none qualify, the coupons
			// property is never shown, but the view is still returned.
			if (propertyCategoryState.getPropertyStates().size() >= 2) {
				int couponPropertyIndex = propertyCategoryState.getPropertyStates().size() - 2;
				// Inserting at size - 2 places the property just before the last two existing
				// ones. For example, [a, b, c] becomes [a, coupons, b, c].
				propertyCategoryState.getPropertyStates().add(couponPropertyIndex, pCoupons2AddState);
				// Only the first qualifying category receives the property.
				break;
			}
		}
	}
}
