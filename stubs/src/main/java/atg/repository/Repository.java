// Stand-in for the host platform's interface: a store of typed items.
package atg.repository;

public interface Repository {
  String getRepositoryName();
  /** The item of that id and type (or a subtype of it), or null. */
  RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;
  /** The type of that name, or null when there is none. */
  RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;
  String[] getItemDescriptorNames();
  /** The view (query access) of the items of a type. */
  RepositoryView getView(String pDescriptorName) throws RepositoryException;
  String getDefaultViewName();
}
