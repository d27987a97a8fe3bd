// Stand-in for the host platform's class: finds the asset of an asset URI.
package atg.service.asset;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

/**
 * Resolves asset URIs <code>atgrep:/&lt;repository name&gt;/&lt;item type&gt;/&lt;id&gt;</code>
 * through the configured repositories.
 */
public class AssetResolver extends GenericService {

  private Repository[] mRepositories = new Repository[0];

  public Repository[] getRepositories() { return mRepositories; }
  public void setRepositories(Repository[] pRepositories) { mRepositories = pRepositories; }

  /** The configured repository of that name, or null. */
  public Repository getRepository(String pName) {
    for (Repository repository : mRepositories) {
      if (repository.getRepositoryName().equals(pName))
        return repository;
    }
    return null;
  }

  /** The asset of a URI; an AssetResolverException when the URI names no item. */
  public AssetWrapper resolveAsset(String pURI) throws AssetResolverException {
    String prefix = AssetUtils.URI_PREFIX;
    String[] parts = pURI == null || !pURI.startsWith(prefix) ? null : pURI.substring(prefix.length()).split("/", 3);
    if (parts == null || parts.length < 3)
      throw new AssetResolverException("Not an asset URI: " + pURI);
    Repository repository = getRepository(parts[0]);
    if (repository == null)
      throw new AssetResolverException("No repository " + parts[0] + " for " + pURI);
    try {
      RepositoryItem item = repository.getItem(parts[2], parts[1]);
      if (item == null)
        throw new AssetResolverException("No asset " + pURI);
      return new AssetWrapper(item);
    }
    catch (RepositoryException e) {
      throw new AssetResolverException(pURI, e);
    }
  }
}
