// Stand-in for the host platform's class: finds repositories for the editors.
package atg.ui.repository.model;

import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.Repository;

public class RepositoryManager extends GenericService {

  /** The repository of a name or component path, or null. */
  public Repository getRepository(String pNameOrPath) {
    return ServiceUtils.getRepositoryFromNameOrPath(pNameOrPath);
  }
}
