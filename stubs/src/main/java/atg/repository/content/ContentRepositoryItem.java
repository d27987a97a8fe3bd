// Stand-in for the host platform's interface: an item with content.
package atg.repository.content;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.io.IOException;
import java.io.InputStream;

public interface ContentRepositoryItem extends RepositoryItem {
  /** The content stored under a key ("default" for the main content), or null. */
  InputStream getContentByKey(String pKey) throws RepositoryException, IOException;
}
