// Stand-in for the host platform's class: an item of an in-memory repository.
package atg.adapter.gsa;

import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An item. Multi-valued properties never read as null: an empty Set, List or Map is kept on the
 * item, so that changes made to it persist. References given as ids are replaced by the items
 * when first read. Items are equal by repository and id.
 */
public class GSAItem implements MutableRepositoryItem {

  private final GSARepository mRepository;
  private final GSAItemDescriptor mDescriptor;
  private String mId;
  private final Map<String, Object> mValues = new HashMap<>();
  private boolean mTransient = true;

  public GSAItem(GSARepository pRepository, GSAItemDescriptor pDescriptor, String pId) {
    mRepository = pRepository;
    mDescriptor = pDescriptor;
    mId = pId;
  }

  @Override
  public String getRepositoryId() { return mId; }

  /** Gives a new item, not yet added to its repository, another id. */
  public void setRepositoryId(String pId) { mId = pId; }

  @Override
  public RepositoryItemDescriptor getItemDescriptor() { return mDescriptor; }

  public GSAItemDescriptor getGSADescriptor() { return mDescriptor; }

  @Override
  public Repository getRepository() { return mRepository; }

  @Override
  public boolean isTransient() { return mTransient; }

  void setTransient(boolean pTransient) { mTransient = pTransient; }

  /** The value of the type's display-name property; the id for a type without one. */
  @Override
  public String getItemDisplayName() {
    RepositoryPropertyDescriptor property = mDescriptor.getDisplayNameProperty();
    if (property == null)
      return mId;
    Object name = getPropertyValue(property.getName());
    return name == null ? null : name.toString();
  }

  @Override
  public synchronized Object getPropertyValue(String pName) {
    if ("id".equals(pName))
      return mId;
    RepositoryPropertyDescriptor property = (RepositoryPropertyDescriptor) mDescriptor.getPropertyDescriptor(pName);
    if (property == null)
      return null;
    if (property instanceof GSAPropertyDescriptor && ((GSAPropertyDescriptor) property).isDerived())
      return ((GSAPropertyDescriptor) property).deriveValue(this);
    if (!mValues.containsKey(pName)) {
      Object value = property instanceof GSAPropertyDescriptor ? ((GSAPropertyDescriptor) property).newCollection() : null;
      if (value == null)
        return property.getDefaultValue() instanceof String && property instanceof GSAPropertyDescriptor
            ? ((GSAPropertyDescriptor) property).toValue(property.getDefaultValue()) : property.getDefaultValue();
      mValues.put(pName, value);
    }
    Object value = mValues.get(pName);
    if (property instanceof GSAPropertyDescriptor) {
      Object resolved = ((GSAPropertyDescriptor) property).resolveReferences(value);
      if (resolved != null)
        mValues.put(pName, value = resolved);
    }
    return value;
  }

  @Override
  public synchronized void setPropertyValue(String pName, Object pValue) {
    mValues.put(pName, pValue);
  }

  @Override
  public boolean equals(Object pOther) {
    return pOther instanceof GSAItem && ((GSAItem) pOther).mId.equals(mId)
        && Objects.equals(((GSAItem) pOther).mRepository.getRepositoryName(), mRepository.getRepositoryName());
  }

  @Override
  public int hashCode() { return mId.hashCode(); }

  @Override
  public String toString() { return mDescriptor.getItemDescriptorName() + ":" + mId; }
}
