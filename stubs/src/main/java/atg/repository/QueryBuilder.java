// Stand-in for the host platform's interface: builds queries.
package atg.repository;

public interface QueryBuilder {
  int EQUALS = 4;
  int NOT_EQUALS = 5;

  /** A property of the item; a dotted path follows references, <code>id</code> is the item's id. */
  QueryExpression createPropertyQueryExpression(String pPropertyName) throws RepositoryException;
  QueryExpression createConstantQueryExpression(Object pValue) throws RepositoryException;
  Query createUnconstrainedQuery() throws RepositoryException;
  Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation) throws RepositoryException;
  Query createIsNullQuery(QueryExpression pProperty) throws RepositoryException;
  Query createNotQuery(Query pQuery) throws RepositoryException;
  Query createAndQuery(Query[] pQueries) throws RepositoryException;
  Query createOrQuery(Query[] pQueries) throws RepositoryException;
  /** The collection property holds any of the constant collection's values (ids or items). */
  Query createIncludesAnyQuery(QueryExpression pProperty, QueryExpression pValues) throws RepositoryException;
  /** The collection property holds an item that matches the query. */
  Query createIncludesItemQuery(QueryExpression pProperty, Query pQuery) throws RepositoryException;
}
