package atg.remote.promotion.expreditor;

import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicBeanTyper;
import atg.beans.DynamicPropertyDescriptor;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used by the ExpressionEditor to dynamically derive property values for the main Promotion component.
 * 
 */
public class PromotionPropertiesTyper implements DynamicBeanTyper {

	/**
	 * Code version
	 */
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionPropertiesTyper.java#3 $$Change: 1174377 $";

	// -------------------------------------
	// Construction
	// -------------------------------------

	public PromotionPropertiesTyper() {
	}

	/**
	 * Returns the type information for the Class or Object passed in. The type information is returned in the form of a
	 * DynamicBeanInfo object that encodes the properties and their types for the class or object.
	 */
	public synchronized DynamicBeanInfo getBeanInfoFromType(Object pBeanType) throws IntrospectionException {
		// pBeanType must be a Map, or a ClassCastException is thrown. A new MapInfo is built on
		// every call.
		DynamicBeanInfo info = new MapInfo((Map) pBeanType);
		return info;
	}

	// -------------------------------------
	// Map Information
	// -------------------------------------

	static class MapInfo implements DynamicBeanInfo, Serializable {

		// ------------------------------------
		// Constants
		// ------------------------------------
		static final long serialVersionUID = 3502010598520933462L;

		// -------------------------------------
		// Member variables
		// -------------------------------------

		/**
		 * contains additional information about the Map
		 */
		DynamicBeanDescriptor mBeanDescriptor;

		/**
		 * holds an ordered array of the property names available on the Map
		 */
		String[] mPropertyNames;

		/**
		 * holds an ordered array of the property descriptors for each property available on the Map
		 */
		DynamicPropertyDescriptor[] mProperties;

		HashMap mPropertyMap = new HashMap();

		// -------------------------------------
		// Construction
		// -------------------------------------

		/**
		 * constructor
		 * 
		 * @param pMap
		 *            - the Map to analyze
		 * @exception IntrospectionException
		 *                - thrown if the properties can't be introspected.
		 */
		MapInfo(Map pMap) throws IntrospectionException {
			mPropertyNames = new String[pMap.size()];
			mProperties = new DynamicPropertyDescriptor[pMap.size()];
			// The descriptor is created before any entries are read, so an empty map still gets a
			// "Map" descriptor and zero-length arrays.
			mBeanDescriptor = createDynamicBeanDescriptor();
			int i = 0;
			for (Iterator iter = pMap.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				// An entry with a null value still advances i. Its slot in both arrays stays null,
				// and its name is absent from mPropertyMap. For example, {a=d1, b=null} gives
				// names [a, null].
				if (value != null) {
					String propName = key.toString();
					DynamicPropertyDescriptor dpd = createDynamicPropertyDescriptor(propName, value);
					mPropertyNames[i] = propName;
					mProperties[i] = dpd;
					// A key whose toString matches an earlier one replaces that entry in the map
					// but keeps both array slots.
					mPropertyMap.put(propName, mProperties[i]);
				}
				i++;
			}

		}

		/**
		 * The no-argument form leaves all arrays and the descriptor null. Only mPropertyMap is
		 * initialised.
		 */
		MapInfo() {
		}

		// -------------------------------------
		// DynamicBeanInfo Methods
		// -------------------------------------

		/**
		 * @return DynamicBeanDescriptor: the bean describing the Class or Object
		 */
		@Override
		public DynamicBeanDescriptor getBeanDescriptor() {
			return mBeanDescriptor;
		}

		/**
		 * @return DynamicPropertyDescriptor[]: the raw array of ordered properties.
		 */
		@Override
		public DynamicPropertyDescriptor[] getPropertyDescriptors() {
			// This returns the internal array itself, so changes made by callers are seen by this
			// MapInfo.
			return mProperties;
		}

		/**
		 * @return boolean - true if a Map has a property, false otherwise
		 */
		public boolean hasProperty(String pPropertyName) {
			return mPropertyMap.containsKey(pPropertyName);
		}

		/**
		 * @return String[]: the ordered array of property names.
		 */
		@Override
		public String[] getPropertyNames() {
			return mPropertyNames;
		}

		/**
		 * @return DynamicPropertyDescriptor: the property descriptor for the property passed in.
		 */
		@Override
		public DynamicPropertyDescriptor getPropertyDescriptor(String pPropertyName) {
			return (DynamicPropertyDescriptor) mPropertyMap.get(pPropertyName);
		}

		/**
		 * @return boolean: true if the Object passed in is one of these objects
		 */
		public boolean isInstance(Object pObj) {
			return (pObj instanceof Map);
		}

		/**
		 * @return boolean: true if the DynamicBeanInfo passed in is the same class as this!
		 */
		public boolean areInstances(DynamicBeanInfo pDynamicBeanInfo) {
			return (pDynamicBeanInfo instanceof MapInfo);
		}

		// -------------------------------------

		/**
		 * Creates a DynamicBeanDescriptor for the Map. By default, this just creates a vanilla descriptor.
		 * Clients need to override this to customize the DynamicBeanDescriptor.
		 */
		DynamicBeanDescriptor createDynamicBeanDescriptor() {
			return new DynamicBeanDescriptor("Map");
		}

		// -------------------------------------

		/**
		 * Creates a DynamicPropertyDescriptor for the passed in property and property name. By default, the value
		 * itself is used as the descriptor. Clients need to override this to customize the DynamicPropertyDescriptor.
		 * 
		 * @param pPropertyName
		 *            - name of the property to create a descriptor for
		 * @param pPropertyValue
		 *            - Value being set as the property value.
		 */
		DynamicPropertyDescriptor createDynamicPropertyDescriptor(String pPropertyName, Object pPropertyValue) {
			// Every non-null map value must already be a DynamicPropertyDescriptor, or a
			// ClassCastException is thrown here.
			return (DynamicPropertyDescriptor) pPropertyValue;
		}
	}
}
