// Stand-in for the host platform's class: the order repository and the types of orders and their parts.
package atg.commerce.order;

import atg.nucleus.GenericService;
import atg.repository.Repository;

import java.util.Properties;

/**
 * The order repository and, for orders, commerce items and shipping groups, the default type and
 * the class of each type; a class's item type in the repository comes from the class item type map.
 */
public class OrderTools extends GenericService {

  private Repository mOrderRepository;
  private String mDefaultOrderType;
  private String mDefaultCommerceItemType;
  private String mDefaultShippingGroupType;
  private Properties mOrderTypeClassMap = new Properties();
  private Properties mCommerceItemTypeClassMap = new Properties();
  private Properties mShippingTypeClassMap = new Properties();
  private Properties mClassItemDescriptorMap = new Properties();

  public Repository getOrderRepository() { return mOrderRepository; }
  public void setOrderRepository(Repository pOrderRepository) { mOrderRepository = pOrderRepository; }
  public String getDefaultOrderType() { return mDefaultOrderType; }
  public void setDefaultOrderType(String pType) { mDefaultOrderType = pType; }
  public String getDefaultCommerceItemType() { return mDefaultCommerceItemType; }
  public void setDefaultCommerceItemType(String pType) { mDefaultCommerceItemType = pType; }
  public String getDefaultShippingGroupType() { return mDefaultShippingGroupType; }
  public void setDefaultShippingGroupType(String pType) { mDefaultShippingGroupType = pType; }
  public Properties getOrderTypeClassMap() { return mOrderTypeClassMap; }
  public void setOrderTypeClassMap(Properties pMap) { mOrderTypeClassMap = pMap; }
  public Properties getCommerceItemTypeClassMap() { return mCommerceItemTypeClassMap; }
  public void setCommerceItemTypeClassMap(Properties pMap) { mCommerceItemTypeClassMap = pMap; }
  public Properties getShippingTypeClassMap() { return mShippingTypeClassMap; }
  public void setShippingTypeClassMap(Properties pMap) { mShippingTypeClassMap = pMap; }
  /** Class name to item type name. */
  public Properties getClassItemDescriptorMap() { return mClassItemDescriptorMap; }
  public void setClassItemDescriptorMap(Properties pMap) { mClassItemDescriptorMap = pMap; }

  public String getItemDescriptorForOrderType(String pType) { return itemDescriptor(mOrderTypeClassMap, pType); }
  public String getItemDescriptorForCommerceItemType(String pType) { return itemDescriptor(mCommerceItemTypeClassMap, pType); }
  public String getItemDescriptorForShippingType(String pType) { return itemDescriptor(mShippingTypeClassMap, pType); }

  private String itemDescriptor(Properties pClassMap, String pType) {
    String className = pClassMap.getProperty(pType);
    return className == null ? null : mClassItemDescriptorMap.getProperty(className);
  }
}
