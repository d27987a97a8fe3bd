// Stand-in for the host platform's class: exports assets of a type to a file.
package atg.remote.assetmanager.transfer.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.model.Progress;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.transfer.model.AssetExportPropertyInfo;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetResolverException;
import atg.service.transfer.AssetFileExportOperation;
import atg.service.transfer.FileRow;
import atg.web.util.AssetUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Writes the chosen properties of assets to a CSV file: a header row ("ID" and the property
 * names), then one row an asset (or, vertically, one an asset property), with a progress message
 * an asset.
 */
public class ExportEngine extends GenericService {

  private int mTransactionBatchSize = 100;
  private TransferMessagingService mMessagingService;
  private String mTabClassName;
  private String mTabDisplayName;
  private int mMaxPreviewFieldLength = 100;
  private TransferContext mContext;
  private File mExportFile;
  private int mTransactionCount;

  public int getTransactionBatchSize() { return mTransactionBatchSize; }
  public TransferMessagingService getMessagingService() { return mMessagingService; }
  public void setMessagingService(TransferMessagingService pService) { mMessagingService = pService; }
  public String getTabClassName() { return mTabClassName; }
  public void setTabClassName(String pTabClassName) { mTabClassName = pTabClassName; }
  public String getTabDisplayName() { return mTabDisplayName; }
  public void setTabDisplayName(String pTabDisplayName) { mTabDisplayName = pTabDisplayName; }
  public int getMaxPreviewFieldLength() { return mMaxPreviewFieldLength; }

  /** The file the next export writes. */
  public void setExportFile(File pExportFile) { mExportFile = pExportFile; }

  /** The type and properties of the current export, set by initializeContext. */
  public TransferContext getContext() { return mContext; }

  /** Ends the current transaction and starts a new one; the repositories here keep every change at once. */
  public void batchTransaction() {
    mTransactionCount++;
  }

  /** Exports the assets with the properties of an AssetExportPropertyInfo. */
  public boolean generateExport(String pAssetType, List<String> pAssetURIs, Object pSelectedInfo, String pExportFileFormat,
                                String pMessageSubtopic) throws ExportException {
    List<String> names = pSelectedInfo instanceof AssetExportPropertyInfo
        ? ((AssetExportPropertyInfo) pSelectedInfo).getAssetExportProperties() : new ArrayList<>();
    try {
      initializeContext(pAssetType, names, false, pExportFileFormat);
    }
    catch (TransferContextInitializationException e) {
      throw new ExportException(e);
    }
    return generateExportPropertyExport(pAssetType, pAssetURIs, names, pExportFileFormat, pMessageSubtopic);
  }

  /** Writes the export file of the assets. */
  protected boolean generateExportPropertyExport(String pAssetType, List<String> pAssetURIs, List<String> pPropertyNames,
                                                 String pExportFileFormat, String pMessageSubtopic) throws ExportException {
    AssetFileExportOperation exporter = new AssetFileExportOperation(mExportFile, createColumnHeaders(pPropertyNames));
    try {
      executeExport(pAssetType, pAssetURIs, pPropertyNames, pMessageSubtopic, false, exporter);
      return true;
    }
    catch (IOException | PropertyDatatypeResolverException e) {
      throw new ExportException(e);
    }
  }

  /** Checks the type (<code>&lt;repository&gt;:&lt;item type&gt;</code>) and that it has each property. */
  protected void initializeContext(String pAssetType, List<String> pPropertyNames, boolean pVertical, String pExportFileFormat)
      throws TransferContextInitializationException {
    try {
      int colon = pAssetType.lastIndexOf(':');
      RepositoryItemDescriptor type = ServiceUtils.getItemDescriptor(pAssetType.substring(0, colon), pAssetType.substring(colon + 1));
      mContext = new TransferContext(type, pPropertyNames);
      if (pPropertyNames != null) {
        for (String name : pPropertyNames)
          mContext.getPropertyDescriptor(name);
      }
    }
    catch (RepositoryException | ExportException | StringIndexOutOfBoundsException e) {
      throw new TransferContextInitializationException(e);
    }
  }

  protected void executeExport(String pAssetType, List<String> pAssetURIs, List<String> pPropertyNames, String pMessageSubtopic,
                               boolean pUseVerticalFormat, AssetFileExportOperation pExporter)
      throws IOException, ExportException, PropertyDatatypeResolverException {
    try {
      pExporter.startOperation();
      pExporter.writeHeaders();
      int batch = 0;
      for (int i = 0; i < pAssetURIs.size(); i++) {
        if (batch++ == getTransactionBatchSize()) {
          batchTransaction();
          batch = 1;
        }
        pExporter.writeRows(createFileRows(AssetUtil.getRepositoryItem(pAssetURIs.get(i)), pAssetType, pPropertyNames,
            pUseVerticalFormat));
        if (getMessagingService() != null)
          getMessagingService().sendMessage(this, pMessageSubtopic, new Progress(i + 1, pAssetURIs.size()));
      }
    }
    catch (AssetResolverException e) {
      throw new ExportException(e);
    }
    finally {
      pExporter.endOperation();
    }
  }

  /** One row of the item's properties, or (vertically) one row a property. */
  protected FileRow[] createFileRows(RepositoryItem pItem, String pAssetType, List<String> pPropertyNames,
                                     boolean pUseVerticalFormat) throws PropertyDatatypeResolverException, ExportException {
    Map<String, String> values = populateHorizontalRows(pItem, pPropertyNames);
    if (!pUseVerticalFormat) {
      FileRow row = new FileRow();
      row.setRowValues(values);
      return new FileRow[] {row};
    }
    FileRow[] rows = new FileRow[pPropertyNames.size()];
    for (int i = 0; i < rows.length; i++) {
      Map<String, String> cell = new HashMap<>();
      cell.put("ID", values.get("ID"));
      cell.put(pPropertyNames.get(i), values.get(pPropertyNames.get(i)));
      rows[i] = new FileRow();
      rows[i].setRowValues(cell);
    }
    return rows;
  }

  /** "ID" and each property's value as text. */
  protected Map<String, String> populateHorizontalRows(RepositoryItem pItem, List<String> pPropertyNames) {
    Map<String, String> row = new HashMap<>();
    row.put("ID", pItem.getRepositoryId());
    for (String name : pPropertyNames) {
      try {
        row.put(name, propertyAsString(ServiceUtils.getPropertyValue(pItem, name), name, -1));
      }
      catch (RepositoryException e) {
        if (isLoggingError())
          logError(e);
      }
    }
    return row;
  }

  /** "ID" and the property names. */
  protected String[] createColumnHeaders(List<String> pPropertyNames) {
    List<String> headers = new ArrayList<>();
    headers.add("ID");
    if (pPropertyNames != null)
      headers.addAll(pPropertyNames);
    return headers.toArray(new String[0]);
  }

  /**
   * A value as text: an item as its id, a collection or array as its elements joined with
   * commas, a date as a timestamp; cut to pMaxLength characters unless that is negative.
   */
  protected String propertyAsString(Object pValue, String pPropertyName, int pMaxLength) {
    String text;
    if (pValue == null)
      text = null;
    else if (pValue instanceof RepositoryItem)
      text = ((RepositoryItem) pValue).getRepositoryId();
    else if (pValue instanceof Date)
      text = new Timestamp(((Date) pValue).getTime()).toString();
    else if (pValue instanceof Collection || pValue instanceof Object[]) {
      StringJoiner joiner = new StringJoiner(",");
      for (Object element : pValue instanceof Collection ? (Collection<?>) pValue : java.util.Arrays.asList((Object[]) pValue))
        joiner.add(propertyAsString(element, pPropertyName, -1));
      text = joiner.toString();
    }
    else
      text = pValue.toString();
    return text != null && pMaxLength >= 0 && text.length() > pMaxLength ? text.substring(0, pMaxLength) : text;
  }
}
