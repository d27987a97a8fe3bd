// Stand-in for the host platform's interface: one item of a repository.
package atg.repository;

public interface RepositoryItem {
  String getRepositoryId();
  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
  Repository getRepository();
  /** The value of the display-name property of the item's type. */
  String getItemDisplayName();
  /** A property's value: items for references, a Set, List or Map (never null) when multi-valued. */
  Object getPropertyValue(String pName);
  /** True until the item is added to its repository. */
  boolean isTransient();
}
