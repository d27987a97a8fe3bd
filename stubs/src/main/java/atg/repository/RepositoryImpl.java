// Stand-in for the host platform's class: the base of repositories.
package atg.repository;

import atg.nucleus.GenericService;

/** A repository component. */
public abstract class RepositoryImpl extends GenericService implements Repository {
}
