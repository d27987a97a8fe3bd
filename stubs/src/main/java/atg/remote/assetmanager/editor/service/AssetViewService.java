// Stand-in for the host platform's interface: the service of one view (tab) of an asset in the editor.
package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.web.viewmapping.MappedItemView;

public interface AssetViewService {
  /** The view's state; null hides the view. */
  AssetViewState createAssetViewState(AssetEditorInfo pEditorInfo, MappedItemView pMappedItemView, int pViewIndex);
  boolean isModifiedAssetView(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate);
  void validateAssetView(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate);
  boolean applyAssetViewUpdate(AssetEditorInfo pEditorInfo, AssetViewUpdate pUpdate);
}
