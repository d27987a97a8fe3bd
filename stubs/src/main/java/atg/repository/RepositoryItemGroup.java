// Stand-in for the host platform's class: a named group of the items of a repository view (a content group).
package atg.repository;

public class RepositoryItemGroup {

  private final String mGroupName;
  private final String mRepositoryViewName;

  public RepositoryItemGroup(String pGroupName, String pRepositoryViewName) {
    mGroupName = pGroupName;
    mRepositoryViewName = pRepositoryViewName;
  }

  public String getGroupName() { return mGroupName; }
  /** The item type of the group's items. */
  public String getRepositoryViewName() { return mRepositoryViewName; }
}
