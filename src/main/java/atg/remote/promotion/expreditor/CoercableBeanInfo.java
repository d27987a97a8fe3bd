/*
 * Wraps a dynamic bean info in a changeable view: the constructor copies the wrapped info's bean
 * descriptor and indexes its property descriptors by name, and later additions go into the same
 * map. Every lookup, name list and descriptor array is read from that map, so added descriptors
 * appear in all of them. A descriptor whose name is already present replaces the earlier one.
 */
package atg.remote.promotion.expreditor;

import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DynamicBeanInfo that keeps the property descriptors of another bean info in a map
 * to which further descriptors can be added.
 */
public class CoercableBeanInfo implements DynamicBeanInfo {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/CoercableBeanInfo.java#4 $$Change: 1179550 $";

	private static final long serialVersionUID = 1L;
	
	private DynamicBeanDescriptor mBeanDescriptor;
	/**
	 * Keyed by descriptor name; as a HashMap it gives no fixed order, so the arrays built from it
	 * come back in no fixed order.
	 */
	private Map<String,DynamicPropertyDescriptor> mPropertyMap;

	@SuppressWarnings("unchecked")
	public CoercableBeanInfo(DynamicBeanInfo pBeanInfo) {
		
		DynamicPropertyDescriptor[] propertyDescriptors = pBeanInfo.getPropertyDescriptors();
		
		mBeanDescriptor = pBeanInfo.getBeanDescriptor();
		mPropertyMap = new HashMap<String,DynamicPropertyDescriptor>();
		// A wrapped info with no descriptors yields an empty map rather than failing.
		if (null != propertyDescriptors){
			for (DynamicPropertyDescriptor descriptor : propertyDescriptors){
				mPropertyMap.put(descriptor.getName(), descriptor);
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made through it show up in every accessor.
	 */
	public Map<String,DynamicPropertyDescriptor> getPropertyMap() {
		return mPropertyMap;
	}	
	
	public void addPropertyDescriptor ( DynamicPropertyDescriptor pDynamicPropertyDescriptor ) {
		mPropertyMap.put( pDynamicPropertyDescriptor.getName(),pDynamicPropertyDescriptor );
	}

	@Override
	public DynamicBeanDescriptor getBeanDescriptor() {
		return mBeanDescriptor;
	}
	
	@Override
	public DynamicPropertyDescriptor[] getPropertyDescriptors() {
		List<DynamicPropertyDescriptor> propertyDescriptors = new ArrayList<DynamicPropertyDescriptor>(getPropertyMap().values());
		return propertyDescriptors.toArray(new DynamicPropertyDescriptor[propertyDescriptors.size()]);
	}
	
	public boolean hasProperty(String pPropertyName){
		return mPropertyMap.containsKey(pPropertyName);
	}

	@Override
	public String[] getPropertyNames() {
		Set<String> propertyDescriptorNames = getPropertyMap().keySet();
		return propertyDescriptorNames.toArray(new String[propertyDescriptorNames.size()]);
	}

	@Override
	public DynamicPropertyDescriptor getPropertyDescriptor(String pPropertyName) {
		return mPropertyMap.get(pPropertyName);
	}

	/**
	 * Accepts any DynamicBeanInfo, while areInstances below accepts only this class.
	 */
	public boolean isInstance(Object pObj) {
		return pObj instanceof DynamicBeanInfo;
	}

	public boolean areInstances(DynamicBeanInfo pDynamicBeanInfo) {
		return pDynamicBeanInfo instanceof CoercableBeanInfo;
	}
}
