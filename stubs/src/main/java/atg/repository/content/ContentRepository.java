// Stand-in for the host platform's interface: a repository of items with content.
package atg.repository.content;

import atg.repository.Repository;

public interface ContentRepository extends Repository {
}
