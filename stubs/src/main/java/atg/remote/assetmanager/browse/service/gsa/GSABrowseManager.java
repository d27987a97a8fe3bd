// Stand-in for the host platform's class: makes the nodes of browse lists.
package atg.remote.assetmanager.browse.service.gsa;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.browse.model.NodeState;
import atg.remote.assetmanager.browse.service.BrowseContext;
import atg.remote.assetmanager.browse.service.BrowseException;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.vfs.VirtualFile;
import atg.web.service.AssetIconRegistry;

import java.util.ArrayList;
import java.util.List;

/** Makes a node of a listed item (its display name, URI, type and icon) or file (its name). */
public class GSABrowseManager extends GenericService {

  private AssetIconRegistry mIconRegistry;

  public AssetIconRegistry getIconRegistry() { return mIconRegistry; }
  public void setIconRegistry(AssetIconRegistry pIconRegistry) { mIconRegistry = pIconRegistry; }

  /** The part [start, start + count) of a list (a negative count: to its end). */
  public static <T> List<T> page(List<T> pAll, int pStartIndex, int pCount) {
    int end = pCount < 0 ? pAll.size() : Math.min(pAll.size(), pStartIndex + pCount);
    return pStartIndex >= end ? new ArrayList<>() : new ArrayList<>(pAll.subList(pStartIndex, end));
  }

  public NodeState createNodeStateForAsset(Object pAsset, ListDefinition pListDefinition, BrowseContext pContext,
                                           String pNodeId, String pLocation) throws BrowseException {
    NodeState node = new NodeState();
    node.setNodeId(pNodeId);
    node.setLocation(pLocation);
    if (pAsset instanceof VirtualFile) {
      VirtualFile file = (VirtualFile) pAsset;
      node.setLabel(file.getName());
      node.setFolder(file.isDirectory());
      node.setType(file.isDirectory() ? "folder" : "file");
      return node;
    }
    RepositoryItem item = (RepositoryItem) pAsset;
    AssetWrapper asset = new AssetWrapper(item);
    node.setLabel(item.getItemDisplayName() != null ? item.getItemDisplayName() : item.getRepositoryId());
    node.setType(asset.getType());
    try {
      node.setURI(AssetUtils.createAssetURI(item));
    }
    catch (AssetResolverException e) {
      throw new BrowseException(e.getMessage(), e);
    }
    if (mIconRegistry != null)
      node.setIconUrl(mIconRegistry.getIconUrlForAsset(asset).getRelativeUrl());
    return node;
  }
}
