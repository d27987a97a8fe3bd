// Stand-in for the host platform's class: a browse list, as configured.
package atg.remote.assetmanager.browse.service.gsa.beans;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.browse.service.AssetRetriever;
import atg.remote.assetmanager.browse.service.gsa.GSABrowseManager;
import atg.repository.Repository;

/**
 * A list of assets: the items of a type (filtered by the type's asset filter, or by its
 * replacement query named <code>filterName</code>), or what its retriever gives: the items of an
 * RQL query, the values of a property of the parent asset, or the files of a folder beside this
 * configuration.
 */
public class ListDefinition extends GenericService {

  private Repository mRepository;
  private String mItemType;
  private String mRql = "ALL";
  private String mPropertyName;
  private String mFolder;
  private String mFilterName;
  private AssetRetriever mRetriever;
  private GSABrowseManager mBrowseManager;

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemType() { return mItemType; }
  public void setItemType(String pItemType) { mItemType = pItemType; }
  public String getRql() { return mRql; }
  /** The property of the parent asset whose values are listed. */
  public String getPropertyName() { return mPropertyName; }
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  /** The folder, beside this configuration, whose files are listed. */
  public String getFolder() { return mFolder; }
  public void setFolder(String pFolder) { mFolder = pFolder; }
  /** The asset filter's replacement query used instead of its query, e.g. fullAccessOnly. */
  public String getFilterName() { return mFilterName; }
  public void setFilterName(String pFilterName) { mFilterName = pFilterName; }
  public AssetRetriever getRetriever() { return mRetriever; }
  public void setRetriever(AssetRetriever pRetriever) { mRetriever = pRetriever; }
  public GSABrowseManager getBrowseManager() { return mBrowseManager; }
  public void setBrowseManager(GSABrowseManager pBrowseManager) { mBrowseManager = pBrowseManager; }
}
