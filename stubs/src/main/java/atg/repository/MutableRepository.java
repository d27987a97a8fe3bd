// Stand-in for the host platform's interface: a repository whose items can change.
package atg.repository;

public interface MutableRepository extends Repository {
  /** The item, to change; changes persist without updateItem. */
  MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;
  /** A new transient item of a type with a new id, not yet in the repository. */
  MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException;
  /** A new transient item of a type with the given id. */
  MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;
  /** Adds a transient item; a RepositoryException when its id is taken. */
  RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;
  void updateItem(MutableRepositoryItem pItem) throws RepositoryException;
  void removeItem(String pId, String pDescriptorName) throws RepositoryException;
}
