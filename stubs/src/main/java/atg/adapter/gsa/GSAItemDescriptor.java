// Stand-in for the host platform's class: an item type of an in-memory repository.
package atg.adapter.gsa;

import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.dynamic.DynamicTypeEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An item type: its properties (its supertype's first), its subtypes and its display-name property. */
public class GSAItemDescriptor implements RepositoryItemDescriptor {

  private final GSARepository mRepository;
  private final String mName;
  private final GSAItemDescriptor mSuperType;
  private final List<GSAItemDescriptor> mSubTypes = new ArrayList<>();
  private final Map<String, RepositoryPropertyDescriptor> mProperties = new LinkedHashMap<>();
  private String mDisplayName;
  private String mDescription;
  private String mDisplayNameResource;
  private String mDisplayNameProperty;
  private String mContextMembershipProperty;

  public GSAItemDescriptor(GSARepository pRepository, String pName, GSAItemDescriptor pSuperType) {
    mRepository = pRepository;
    mName = pName;
    mSuperType = pSuperType;
    if (pSuperType != null) {
      pSuperType.mSubTypes.add(this);
      mProperties.putAll(pSuperType.mProperties);
      mDisplayNameProperty = pSuperType.mDisplayNameProperty;
      mContextMembershipProperty = pSuperType.mContextMembershipProperty;
    }
  }

  @Override
  public String getItemDescriptorName() { return mName; }

  @Override
  public Repository getRepository() { return mRepository; }

  @Override
  public RepositoryView getRepositoryView() { return new GSAView(this); }

  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  public void setDescription(String pDescription) { mDescription = pDescription; }
  public void setDisplayNameResource(String pKey) { mDisplayNameResource = pKey; }
  public void setDisplayNamePropertyName(String pName) { mDisplayNameProperty = pName; }
  public void setContextMembershipPropertyName(String pName) { mContextMembershipProperty = pName; }

  @Override
  public DynamicBeanDescriptor getBeanDescriptor() {
    return new DynamicBeanDescriptor(mName, mDisplayName, mDescription,
        mDisplayNameResource != null || mSuperType == null ? mDisplayNameResource : mSuperType.getBeanDescriptor().getDisplayNameResource());
  }

  /** Adds or replaces a property; the repository's listeners hear of it once the repository runs. */
  public void addProperty(RepositoryPropertyDescriptor pProperty) {
    pProperty.setItemDescriptor(this);
    boolean added = mProperties.put(pProperty.getName(), pProperty) == null;
    mRepository.fireDynamicTypeEvent(new DynamicTypeEvent(
        added ? DynamicTypeEvent.DynamicEvent.PROPERTY_ADDED : DynamicTypeEvent.DynamicEvent.PROPERTY_CHANGED, mName, pProperty.getName()));
  }

  @Override
  public String[] getPropertyNames() { return mProperties.keySet().toArray(new String[0]); }

  @Override
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) { return mProperties.get(pName); }

  /** The property of that name, ignoring case when no name matches exactly; null when none does. */
  public RepositoryPropertyDescriptor findProperty(String pName) {
    RepositoryPropertyDescriptor property = mProperties.get(pName);
    if (property == null) {
      for (RepositoryPropertyDescriptor candidate : mProperties.values()) {
        if (candidate.getName().equalsIgnoreCase(pName))
          return candidate;
      }
    }
    return property;
  }

  @Override
  public DynamicPropertyDescriptor[] getPropertyDescriptors() {
    return mProperties.values().toArray(new DynamicPropertyDescriptor[0]);
  }

  @Override
  public boolean hasProperty(String pName) { return mProperties.containsKey(pName); }

  @Override
  public RepositoryPropertyDescriptor getContextMembershipProperty() {
    return mContextMembershipProperty == null ? null : mProperties.get(mContextMembershipProperty);
  }

  @Override
  public RepositoryPropertyDescriptor getDisplayNameProperty() {
    return mDisplayNameProperty == null ? null : mProperties.get(mDisplayNameProperty);
  }

  public GSAItemDescriptor getSuperTypeDescriptor() { return mSuperType; }

  /** The direct subtypes; empty when there are none. */
  public GSAItemDescriptor[] getSubTypeDescriptors() { return mSubTypes.toArray(new GSAItemDescriptor[0]); }

  /** The top of this type's hierarchy, where its items' ids are unique. */
  public GSAItemDescriptor getRootDescriptor() { return mSuperType == null ? this : mSuperType.getRootDescriptor(); }

  /** True for this type and its subtypes. */
  public boolean isTypeOf(GSAItemDescriptor pType) {
    for (GSAItemDescriptor type = this; type != null; type = type.mSuperType) {
      if (type == pType)
        return true;
    }
    return false;
  }

  @Override
  public boolean isInstance(Object pItem) {
    return pItem instanceof GSAItem && ((GSAItem) pItem).getGSADescriptor().isTypeOf(this);
  }

  @Override
  public String toString() { return mRepository.getRepositoryName() + ":" + mName; }
}
