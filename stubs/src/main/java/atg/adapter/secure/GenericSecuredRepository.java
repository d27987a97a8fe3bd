// Stand-in for the host platform's class: a repository seen through access control.
package atg.adapter.secure;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;

/** Hands every call to the repository it secures; the checks are the asset manager's. */
public class GenericSecuredRepository extends GenericService implements MutableRepository {

  /**
   * Each call goes straight to this repository with no access check, unlike the platform's secured
   * repository, which checks the caller's rights on items and types.
   */
  private MutableRepository mRepository;

  /** The secured repository. */
  public MutableRepository getRepository() { return mRepository; }
  public void setRepository(MutableRepository pRepository) { mRepository = pRepository; }
  public MutableRepository getWrappedRepository() { return mRepository; }

  @Override
  public String getRepositoryName() { return mRepository.getRepositoryName(); }

  @Override
  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return mRepository.getItem(pId, pDescriptorName);
  }

  @Override
  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return mRepository.getItemDescriptor(pName);
  }

  @Override
  public String[] getItemDescriptorNames() { return mRepository.getItemDescriptorNames(); }

  @Override
  public RepositoryView getView(String pDescriptorName) throws RepositoryException {
    return mRepository.getView(pDescriptorName);
  }

  @Override
  public String getDefaultViewName() { return mRepository.getDefaultViewName(); }

  @Override
  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return mRepository.getItemForUpdate(pId, pDescriptorName);
  }

  @Override
  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    return mRepository.createItem(pDescriptorName);
  }

  @Override
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    return mRepository.createItem(pId, pDescriptorName);
  }

  @Override
  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    return mRepository.addItem(pItem);
  }

  @Override
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    mRepository.updateItem(pItem);
  }

  @Override
  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    mRepository.removeItem(pId, pDescriptorName);
  }
}
