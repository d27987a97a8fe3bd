// Stand-in for the host platform's interface: a condition on items.
package atg.repository;

public interface Query {
}
