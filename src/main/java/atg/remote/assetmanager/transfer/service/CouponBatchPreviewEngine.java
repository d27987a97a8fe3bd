package atg.remote.assetmanager.transfer.service;

import atg.commerce.claimable.ClaimableException;
import atg.commerce.claimable.CouponBatchTools;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.transfer.model.AssetExport;
import atg.remote.assetmanager.transfer.model.AssetExportProperty;
import atg.remote.assetmanager.transfer.model.AssetExportPropertyInfo;
import atg.remote.assetmanager.transfer.model.AssetExportType;
import atg.remote.assetmanager.transfer.model.PreviewResult;
import atg.remote.assetmanager.transfer.model.TabExportState;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.web.util.AssetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This component is responsible for previewing a coupon batch, namely generating a
 * list of codes according the rules of the coupon batch.  The overall layout of the preview engine
 * is an overwriting of the current preview methods, invoking special logic for coupon batches.
 * <p>
 * A couple things about this preview revolve around the coupon codes:
 * <ul>
 * <li> The retrieved coupon codes list is a simple list of strings, form more sophisticated code is unnecessary in 
 * this situation since there are no properties on these coupon codes, only the code string itself.
 * <li> Used a limited AssetExport object to capture each individual asset, including one that represents the code itself.
 * Currently, the code does not have a distinct, specific property descriptor component; it is exported under the
 * property name "code".
 * </ul>
 * 
 */
public class CouponBatchPreviewEngine extends PreviewEngine {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/service/CouponBatchPreviewEngine.java#3 $$Change: 1174377 $";

	/**
	 * The property name under which each generated code appears in the preview, matching the
	 * export's code column.
	 */
	private static final String CODE_PROPERTY_NAME = "code";
	
	private CouponBatchTools mCouponBatchTools;

	//------------------------------
	// Property accessors
	//------------------------------
	
	/**
	 * Set the coupon batch tools component.
	 * @param pCouponBatchTools
	 */
	public void setCouponBatchTools(CouponBatchTools pCouponBatchTools) {
		this.mCouponBatchTools = pCouponBatchTools;
	}
	
	/**
	 * Return the coupon batch tools component.
	 * @return
	 */
	public CouponBatchTools getCouponBatchTools() {
		return this.mCouponBatchTools;
	}
	
	/**
	 * Perform the coupon preview.  Includes a try block for its included assets resolution.
	 * Looks for a coupon batch code to generate.  Then creates an artificial property that captures the
	 * code property and value.  The method has the following steps:
	 * <ul>
	 * <li> get properties in export from the selected info (the list of properties vertically set by the user)
	 * <li> get coupon code asset
	 * <li> get list of potential coupon codes from the code assets (batch info)
	 * <li> create transferable asset and add it to the preview result. Limit this to a max of 5.
	 * 		The asset itself includes the code property followed by the selected properties of the batch.
	 *<li> then create and add the result to the overall preview result
	 *</ul>
	 *<p>
	 * The asset property value is populated with the string retrieved from the repository item.
	 * 
	 * @param pAssetType
	 * @param pAssetURIs
	 * @param pSelectedInfo
	 * @return
	 * @throws ExportException
	 * @see atg.remote.assetmanager.transfer.service.PreviewEngine#performPreview(java.lang.String, java.util.List, java.lang.Object)
	 */
	@Override
	public PreviewResult performPreview(String pAssetType, List<String> pAssetURIs, Object pSelectedInfo)
			throws ExportException {

		//Step 1.
	    //Argument validation.  Not enough info to perform the preview?
		if (pAssetURIs == null || pAssetURIs.isEmpty())
			throw new ExportException("Illegal arguments to perform a preview operation");
			
		//Step 1 continued.  Retrieve list of properties to perform the export on.
		List<String> propertyNames = null;
		// For any other selected-info type, propertyNames stays null and is passed on as null.
		if (pSelectedInfo instanceof AssetExportPropertyInfo)
			propertyNames = ((AssetExportPropertyInfo)pSelectedInfo).getAssetExportProperties();

		// Vertical format is false and the file type is null, because a preview writes no file.
		try
		{
			//Necessary to call mapping resolvers on each object, must include property names explicitly listed
			//by user to export.  Set the parameter to false, denoting we will never be 
			//using vertical format.  And set the file type to null, as we are not actually producing an export file.
			initializeContext(pAssetType, propertyNames, false,null);
		}
		catch (TransferContextInitializationException ex) {
			throw new ExportException(ex);
		}
		
		
		//Step 2. Create the PreviewResult to populate and return.
		PreviewResult previewResult = new PreviewResult(pAssetType);
		
		try {
			//Step 3. Retrieve the item to refer to.  Should only be a single assets (a single coupon batch).
			String uri = pAssetURIs.get(0);
			// Only the first URI is read; the preview covers a single coupon batch.
			RepositoryItem couponBatchItem = AssetUtil.getRepositoryItem(uri);
			
			//Step 4. Generate coupon codes
			List<String> couponBatchCodes = mCouponBatchTools.generateCouponBatchCodes(couponBatchItem);
			
			// Visibility is checked only after the codes have been generated. An invisible batch
			// gives an empty preview result.
			if (SecurityUtils.isInvisibleItem(couponBatchItem))
				return previewResult;
			
			//Step 5. With the codes, we'll create assets to capture these codes, at most 5 of them.
			for (String code : couponBatchCodes) {
				// Every preview asset carries the batch URI, so the assets differ only in their
				// code property.
				AssetExport asset = new AssetExport(uri);
				// The code property is added first, so it comes before the batch's selected
				// properties.
				asset.addProperty(assembleCouponBatchId(code));
				asset.addAllProperties(assembleHorizontalAssetProperties(couponBatchItem, propertyNames));
				previewResult.addAsset(asset);
				// The limit is checked after adding, so at most 5 assets are added. Three codes
				// give 3 assets, and no codes give an empty preview.
				if (previewResult.getAssets().size() >= 5)
					break;
			}
		} catch (AssetResolverException ex) {
			throw new ExportException(ex);
		}
		//Need to catch this exception separately from generic AssetResolverException, as this occurs
		//when the coupon code generator fails to generate the codes.
		catch (ClaimableException ce){
			// Code generation failed before the loop, so the failure is reported as an error.
			if (isLoggingError())
				logError(ce);
			throw new ExportException(ce);
		}
		return previewResult;
	}
	
	
	/**
	 * The number of coupons property ("numberOfCoupons") is not displayed, it has no essential
	 * meaning to the end user.
	 * <p>
	 * To address this we perform a two-step operation:
	 * <ul>
	 * <li>Step 1. Get the list normally
	 * <li>Step 2. Cycle through the list and remove the number of coupon property
	 * </ul>
	 * 
	 * The tab class name and display name are set from the base exporter methods.
	 * 
	 * 
	 * @see atg.remote.assetmanager.transfer.service.PreviewEngine#getTypeProperties(atg.remote.assetmanager.transfer.model.AssetExportType, atg.remote.assetmanager.transfer.model.TabExportState)
	 */
	@Override
	public void getTypeProperties(AssetExportType pType,TabExportState pTabExportState)
			throws ExportException {
		pTabExportState.setTabClassName(getTabClassName());
		pTabExportState.setDisplayName(getTabDisplayName());
		
		// The full property list for the type, before "numberOfCoupons" is filtered out.
		List<AssetExportProperty> exportProperties = getExportProperties(pType);
		List<AssetExportProperty> updatedPropertyList = new ArrayList<AssetExportProperty>();
		for (AssetExportProperty exportProperty : exportProperties) {
			// The match is exact and case-sensitive; only that one property is hidden.
			if (!exportProperty.getName().equals("numberOfCoupons"))
				updatedPropertyList.add(exportProperty);
		}
		
		// A new list is stored, so the list returned by getExportProperties is left unchanged.
		pTabExportState.setInfo(updatedPropertyList);
	}


	/**
	 * The datatype is resolved from the String class, so the code column is always typed as a
	 * string. pCode must not be null.
	 */
	protected AssetExportProperty assembleCouponBatchId(String pCode) {
		return new AssetExportProperty(PropertyDatatypeResolver.resolveStandardPropertyDatatype(pCode.getClass()),CODE_PROPERTY_NAME, pCode);
	}

}
