// Stand-in for the host platform's class: the properties of several bean types together.
package atg.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/** The properties of the infos in order; of properties with one name, the first. */
public class MergedDynamicBeanInfo implements DynamicBeanInfo {

  private final DynamicBeanInfo[] mInfos;
  private final Map<String, DynamicPropertyDescriptor> mProperties = new LinkedHashMap<>();
  private final DynamicBeanDescriptor mBeanDescriptor;

  public MergedDynamicBeanInfo(DynamicBeanInfo[] pInfos) {
    mInfos = pInfos;
    for (DynamicBeanInfo info : pInfos) {
      for (DynamicPropertyDescriptor property : info.getPropertyDescriptors())
        mProperties.putIfAbsent(property.getName(), property);
    }
    mBeanDescriptor = pInfos.length > 0 ? pInfos[0].getBeanDescriptor() : new DynamicBeanDescriptor("merged");
  }

  @Override
  public DynamicBeanDescriptor getBeanDescriptor() { return mBeanDescriptor; }
  @Override
  public String[] getPropertyNames() { return mProperties.keySet().toArray(new String[0]); }
  @Override
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) { return mProperties.get(pName); }
  @Override
  public DynamicPropertyDescriptor[] getPropertyDescriptors() { return mProperties.values().toArray(new DynamicPropertyDescriptor[0]); }
  @Override
  public boolean hasProperty(String pName) { return mProperties.containsKey(pName); }
  @Override
  public boolean isInstance(Object pObject) {
    for (DynamicBeanInfo info : mInfos) {
      if (info.isInstance(pObject))
        return true;
    }
    return false;
  }
}
