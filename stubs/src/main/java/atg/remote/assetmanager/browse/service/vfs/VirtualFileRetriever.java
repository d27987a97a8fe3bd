// Stand-in for the host platform's class: lists the files of a folder.
package atg.remote.assetmanager.browse.service.vfs;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.browse.service.AssetRetriever;
import atg.remote.assetmanager.browse.service.BrowseContext;
import atg.remote.assetmanager.browse.service.BrowseException;
import atg.remote.assetmanager.browse.service.gsa.GSABrowseManager;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;
import atg.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The files and folders of the list's folder, by name. */
public class VirtualFileRetriever extends GenericService implements AssetRetriever {

  private List<VirtualFile> all(ListDefinition pListDefinition) throws BrowseException {
    File folder = pListDefinition.getNucleus().getConfigurationFile(pListDefinition.getAbsoluteName(),
        pListDefinition.getFolder());
    if (folder == null || !folder.isDirectory())
      throw new BrowseException("No folder " + pListDefinition.getFolder() + " beside " + pListDefinition.getAbsoluteName());
    File[] files = folder.listFiles();
    Arrays.sort(files);
    List<VirtualFile> list = new ArrayList<>();
    for (File file : files)
      list.add(new VirtualFile(file));
    return list;
  }

  @Override
  public List<VirtualFile> retrieveItems(ListDefinition pListDefinition, BrowseContext pContext, int pStartIndex,
                                         int pCount) throws BrowseException {
    return GSABrowseManager.page(all(pListDefinition), pStartIndex, pCount);
  }

  @Override
  public int countItems(ListDefinition pListDefinition, BrowseContext pContext) throws BrowseException {
    return all(pListDefinition).size();
  }
}
