// Stand-in for the host platform's transfer service that the client calls to preview and run exports.
package atg.remote.assetmanager.transfer.service;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.transfer.model.AssetExportType;
import atg.remote.assetmanager.transfer.model.ExportResultState;
import atg.remote.assetmanager.transfer.model.PreviewResult;
import atg.remote.assetmanager.transfer.model.TabExportState;
import atg.repository.RepositoryException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The export dialog: the tabs of a type (one a preview engine that serves it and shows its tab),
 * the preview of a tab, and the export of a tab to a CSV file in the export directory, written
 * by the tab's export engine.
 */
public class TransferService extends GenericService {

  private List<PreviewEngine> mPreviewEngines = new ArrayList<>();
  private TransferMessagingService mMessagingService;
  private String mExportDirectory = "exports";

  public List<PreviewEngine> getPreviewEngines() { return mPreviewEngines; }
  public void setPreviewEngines(List<PreviewEngine> pPreviewEngines) { mPreviewEngines = pPreviewEngines; }
  public TransferMessagingService getMessagingService() { return mMessagingService; }
  public void setMessagingService(TransferMessagingService pService) { mMessagingService = pService; }
  public String getExportDirectory() { return mExportDirectory; }
  public void setExportDirectory(String pExportDirectory) { mExportDirectory = pExportDirectory; }

  private static boolean serves(PreviewEngine pEngine, String pAssetType) throws RepositoryException {
    for (String type : pEngine.getAssetTypes()) {
      if (ServiceUtils.isChildType(pAssetType, type))
        return true;
    }
    return false;
  }

  /** The tabs of a type (<code>&lt;repository&gt;:&lt;item type&gt;</code>); a tab that offers nothing is left out. */
  public List<TabExportState> getExportTabs(String pAssetType) throws ExportException, RepositoryException {
    List<TabExportState> tabs = new ArrayList<>();
    AssetExportType type = new AssetExportType(pAssetType);
    for (PreviewEngine engine : mPreviewEngines) {
      if (!serves(engine, pAssetType) || !engine.showTab(type, pAssetType))
        continue;
      TabExportState tab = new TabExportState();
      tab.setTabId(engine.getAbsoluteName());
      engine.getTypeProperties(type, tab);
      if (tab.getInfo() != null)
        tabs.add(tab);
    }
    return tabs;
  }

  private PreviewEngine engine(String pTabId) throws ExportException {
    for (PreviewEngine engine : mPreviewEngines) {
      if (engine.getAbsoluteName().equals(pTabId))
        return engine;
    }
    throw new ExportException("No export tab " + pTabId);
  }

  /** The first rows of an export of a tab. */
  public PreviewResult previewExport(String pTabId, String pAssetType, List<String> pAssetURIs, Object pSelectedInfo)
      throws ExportException {
    return engine(pTabId).performPreview(pAssetType, pAssetURIs, pSelectedInfo);
  }

  /** Exports assets of a tab to a CSV file of that name in the export directory. */
  public ExportResultState exportAssets(String pTabId, String pAssetType, List<String> pAssetURIs, Object pSelectedInfo,
                                        String pFileName) throws ExportException {
    ExportEngine engine = engine(pTabId).getExportEngine();
    File file = new File(mExportDirectory, pFileName);
    engine.setExportFile(file);
    if (mMessagingService != null)
      mMessagingService.takeMessages();
    ExportResultState result = new ExportResultState();
    result.setSucceeded(engine.generateExport(pAssetType, pAssetURIs, pSelectedInfo, "csv", getAbsoluteName()));
    result.setFileName(file.getPath());
    if (mMessagingService != null)
      result.setProgress(mMessagingService.takeMessages());
    return result;
  }
}
