package atg.remote.assetmanager.transfer.service;

import atg.commerce.claimable.ClaimableException;
import atg.commerce.claimable.CouponBatchTools;
import atg.remote.assetmanager.common.model.Progress;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.transfer.AssetFileExportOperation;
import atg.service.transfer.FileRow;
import atg.web.util.AssetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Specific implementation for exporting coupons. 
 * Makes calls to the root level export operation defined in the superclass ExportEngine.
 * <p>
 * A couple of special differences between the traditional superclass ExportEngine are:
 * <ul>
 * <li> - Adds the coupon code as the first column of any export.
 * <li> - Allows horizontal formatting of coupon entries, each coupon is one row. Export to file still uses "super"
 * 		  behavior defined in superclass ExportEngine.
 * </ul>
 *
 */
public class CouponBatchExportEngine extends ExportEngine {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/service/CouponBatchExportEngine.java#3 $$Change: 1174377 $";

	/**
	 * The code column's header name. populateHorizontalRows uses the same string as the map key,
	 * so the header and the row values line up.
	 */
	private static final String CODE_PROPERTY_NAME = "code";
	
	private CouponBatchTools mCouponBatchTools;
	
	
	//-------------------------------------------------
	// Property accessors
	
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
	 * Create column headers directly, using a straight-forward assembly: the code column
	 * followed by the given property names.
	 * @param pPropertyNames
	 * @return
	 */
	@Override 
	protected String[] createColumnHeaders(List<String> pPropertyNames) {
		// A null property list still gives a valid header of just the code column. For example,
		// ["a","b"] gives ["code","a","b"], and null gives ["code"].
		int numColumnHeaders = (pPropertyNames != null) ? pPropertyNames.size() : 0;
		String[] columnHeaders = new String[numColumnHeaders + 1];
		columnHeaders[0] = CODE_PROPERTY_NAME;
		if (pPropertyNames != null)
			for (int i=0; i < numColumnHeaders; i++)
				columnHeaders[i+1] = pPropertyNames.get(i);
		
		return columnHeaders;
	}
	
	/**
	 * Method that completes the actual export operation.  In this situation, incorporates the new
	 * code property.  Also, the call to generate coupons codes requires the secure try block.
	 */
	@Override
	protected void executeExport(String pAssetType, List<String> pAssetURIs, List<String> pPropertyNames,
			String pMessageSubtopic, boolean pUseVerticalFormat, AssetFileExportOperation pExporter)
					throws IOException, ExportException,PropertyDatatypeResolverException {
		try {
			pExporter.startOperation();
			pExporter.writeHeaders();
	
			int transactionBatchCount = 0;
			int exportRowCount = 0;
			// Only the first URI is used: one coupon batch per export. An empty list makes get(0)
			// throw IndexOutOfBoundsException.
			String uri = pAssetURIs.get(0);
			RepositoryItem couponBatchItem = AssetUtil.getRepositoryItem(uri);
			
			// An invisible batch returns after the headers were written. The finally block still
			// ends the operation, so the file holds only the header row.
			if (SecurityUtils.isInvisibleItem(couponBatchItem))
				return;

			
			// All codes are generated before any row is written. If generation fails, the
			// ClaimableException below leaves a headers-only file.
			List<String> couponCodes = mCouponBatchTools.generateCouponBatchCodes(couponBatchItem);
			
			Progress progress = new Progress(0, couponCodes.size());
				
			for (String code : couponCodes) {
				// The transaction is batched before the next row is written. With a batch size of
				// 3, rows 1 to 3 are written, then batchTransaction runs before row 4.
				if (transactionBatchCount == getTransactionBatchSize()) {
					batchTransaction();
					transactionBatchCount = 0;
				}
				exportRowCount++;					
				
				// Every row repeats the batch item's values for the selected properties, so rows
				// differ only in the code column.
				FileRow[] datarows = createFileRows(couponBatchItem, pPropertyNames, code);
				pExporter.writeRows(datarows);
				
				progress.setCurrentValue(exportRowCount);
				
				// Sending progress through the messaging service, `this` is the
				// ExportEngine executing the export
				getMessagingService().sendMessage(this,pMessageSubtopic, progress);
				transactionBatchCount++;
			}
			
		} catch (AssetResolverException ex) {
			throw new ExportException(ex);
		}
		//Need to catch this exception separately from generic AssetResolverException, as this occurs
		//when the coupon code generator fails to generate the codes.
		catch (ClaimableException ce){
			if (isLoggingError())
				logError(ce);
			throw new ExportException(ce);
		}
		finally {
			// Sleep and allow user to see messages
			try{
				Thread.sleep(100);
			}
			catch (InterruptedException ex){
				ex.printStackTrace(); 
			}

			// This runs on every path, including the early return for an invisible item and any
			// exception.
			pExporter.endOperation();
		}
		
	} 
	
	/**
	 * There is really only one possible structure: produce the horizontal row representation.
	 * So this method simply builds a single row from the horizontal row population.
	 */
	private FileRow[] createFileRows(RepositoryItem pItem, List<String> pPropertyNames, String pCode) 
			throws PropertyDatatypeResolverException,ExportException {
		// Always returns an array holding exactly one row.
		List<FileRow> fileRowList = new ArrayList<FileRow>();
		FileRow row = new FileRow();
		row.setRowValues(populateHorizontalRows(pItem, pPropertyNames, pCode));
		fileRowList.add(row);
		return fileRowList.toArray(new FileRow[0]);		
	}
	
	/**
	 * Incorporate the additional code property.  This should be a special column flush left.
	 * 
	 * @param pCode 
	 * 
	 * @see atg.remote.assetmanager.transfer.service.ExportEngine#populateHorizontalRows(atg.repository.RepositoryItem, java.util.List)
	 */
	private Map<String, String> populateHorizontalRows(RepositoryItem pItem,List<String> pPropertyNames,String pCode)
	{
		Map<String, String> rows = new HashMap<String, String>();
		rows.put(CODE_PROPERTY_NAME, pCode);
		
		// pPropertyNames must be non-null here, unlike in createColumnHeaders.
		for(String propertyName : pPropertyNames) {
			Object propertyValue = pItem.getPropertyValue(propertyName);
			rows.put(propertyName, propertyAsString(propertyValue,propertyName,-1));
		}
		
		return rows;		
	}

}
