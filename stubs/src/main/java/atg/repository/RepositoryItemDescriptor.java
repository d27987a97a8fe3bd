// Stand-in for the host platform's interface: an item type of a repository.
package atg.repository;

import atg.beans.DynamicBeanInfo;

public interface RepositoryItemDescriptor extends DynamicBeanInfo {
  String getItemDescriptorName();
  Repository getRepository();
  RepositoryView getRepositoryView() throws RepositoryException;
  /** The property whose value is an item's display name, or null. */
  RepositoryPropertyDescriptor getDisplayNameProperty();
  /** The property that tells an item's membership in a context, or null. */
  RepositoryPropertyDescriptor getContextMembershipProperty();
  /** True when the item is of this type or a subtype of it. */
  boolean isInstance(Object pItem);
}
