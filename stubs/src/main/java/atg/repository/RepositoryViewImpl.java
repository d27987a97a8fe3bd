// Stand-in for the host platform's class: the base of repository views.
package atg.repository;

/** A view; it keeps no query results, so there is no cache to clear. */
public abstract class RepositoryViewImpl implements RepositoryView {

  public void invalidateQueryCache() {
  }
}
