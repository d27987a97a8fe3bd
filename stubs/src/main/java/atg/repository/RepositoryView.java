// Stand-in for the host platform's interface: queries over the items of one type.
package atg.repository;

public interface RepositoryView {
  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
  QueryBuilder getQueryBuilder();
  /** The matching items (of the type and its subtypes), or null when none match. */
  RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;
  /** The matching items in the directives' order, or null when none match. */
  RepositoryItem[] executeQuery(Query pQuery, SortDirectives pSortDirectives) throws RepositoryException;
  /** The matching items at positions [start, end) (end -1: to the last), or null when none. */
  RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives)
      throws RepositoryException;
  int executeCountQuery(Query pQuery) throws RepositoryException;
}
