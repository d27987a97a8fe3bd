// Stand-in for the host platform's class: looks up repository items by their atgrep URIs.
package atg.jndi.url.atgrep;

import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;

import javax.naming.NamingException;

public class RepositoryContext {

  /** The item of an asset URI; null when it names none. */
  public static RepositoryItem lookupRepositoryItem(String pURI) throws NamingException {
    try {
      Object asset = AssetUtils.getAssetResolver().resolveAsset(pURI).getAsset();
      return asset instanceof RepositoryItem ? (RepositoryItem) asset : null;
    }
    catch (AssetResolverException e) {
      return null;
    }
  }
}
