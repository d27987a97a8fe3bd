// Stand-in for the host platform's class: a property that tells an item's membership in groups.
package atg.repository.groups;

import atg.repository.RepositoryPropertyDescriptor;

public class GroupProperty extends RepositoryPropertyDescriptor {
}
