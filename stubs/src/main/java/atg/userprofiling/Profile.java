// Stand-in for the host platform's class: the profile of the user the program runs as.
package atg.userprofiling;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

/**
 * The logged-in user: the profile item named by <code>userId</code> in the profile repository.
 * Its properties are the item's.
 */
public class Profile extends GenericService implements RepositoryItem {

  private Repository mProfileRepository;
  private String mUserId;
  private String mItemType = "user";

  public Repository getProfileRepository() { return mProfileRepository; }
  public void setProfileRepository(Repository pProfileRepository) { mProfileRepository = pProfileRepository; }

  /** The id of the user's profile item. */
  public String getUserId() { return mUserId; }
  public void setUserId(String pUserId) { mUserId = pUserId; }

  public String getItemType() { return mItemType; }
  public void setItemType(String pItemType) { mItemType = pItemType; }

  /** The user's profile item, or null when no user is logged in. */
  public RepositoryItem getDataSource() {
    try {
      return mUserId == null ? null : mProfileRepository.getItem(mUserId, mItemType);
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  @Override
  public String getRepositoryId() { return mUserId; }

  @Override
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mProfileRepository.getItemDescriptor(mItemType);
  }

  @Override
  public Repository getRepository() { return mProfileRepository; }

  @Override
  public String getItemDisplayName() {
    RepositoryItem item = getDataSource();
    return item == null ? null : item.getItemDisplayName();
  }

  @Override
  public Object getPropertyValue(String pName) {
    RepositoryItem item = getDataSource();
    return item == null ? null : item.getPropertyValue(pName);
  }

  @Override
  public boolean isTransient() { return false; }
}
