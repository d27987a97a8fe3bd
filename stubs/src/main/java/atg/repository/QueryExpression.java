// Stand-in for the host platform's interface: a property or constant in a query.
package atg.repository;

public interface QueryExpression {
}
