// Stand-in for the host platform's class: the container of a repository's item groups.
package atg.repository.nucleus;

import atg.nucleus.GenericService;

public class RepositoryGroupContainerService extends GenericService {
}
