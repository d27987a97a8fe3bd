package atg.remote.promotion.expreditor;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.SerializableFeatureDescriptor;
import atg.beans.TaggedPropertyEditor;
import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.nucleus.logging.ClassLoggingFactory;
import atg.service.dynamo.LangLicense;
import atg.servlet.ServletUtil;

import java.beans.PropertyEditor;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A Wrapper around DynamicPropertyDescriptor which uses a ResourceBundle to provide human-readable resource names, and
 * intelligent methods to support canonically named properties for these descriptors
 * 
 */

public class PromotionProperty extends DynamicPropertyDescriptor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionProperty.java#3 $$Change: 1174377 $";

	public static ApplicationLoggingImpl log =
			(ApplicationLoggingImpl) ClassLoggingFactory.getFactory().getLoggerForClass(PromotionProperty.class);;
			
  private DynamicPropertyDescriptor mPropertyDescriptor;
  public DynamicPropertyDescriptor getPropertyDescriptor() {
  	return mPropertyDescriptor;
  }
  public void setPropertyDescriptor(DynamicPropertyDescriptor pPropertyDescriptor) {
  	mPropertyDescriptor = pPropertyDescriptor;
  	
  	if (mPropertyDescriptor != null){
  		// Enumerated descriptors supply both the values and their resources as display values.
  		// Booleans get "true" and "false" as both value and display. Other types, and a null
  		// descriptor, leave any existing values untouched.
  		if (pPropertyDescriptor instanceof EnumPropertyDescriptor){
				EnumPropertyDescriptor enumDesc = (EnumPropertyDescriptor) mPropertyDescriptor;
				setPromotionPropertyValues(enumDesc.getEnumeratedValues(), enumDesc.getEnumeratedResources());
			
			} else if (pPropertyDescriptor.getPropertyType() == Boolean.class || pPropertyDescriptor.getPropertyType() == Boolean.TYPE) {
				String[] booleanValues = {Boolean.TRUE.toString(), Boolean.FALSE.toString()};
				setPromotionPropertyValues(booleanValues, booleanValues);
			}
			
  	}
  }

	/**
	 * promotionPropertyValues : alternative mechanism for specifying values for components, allows values to be
	 * specified for non-enumerated properties, or special display values for boolean properties
	 */
	private PromotionPropertyValue[] mPromotionPropertyValues = null;

	public PromotionPropertyValue[] getPromotionPropertyValues() {
		return mPromotionPropertyValues;
	}

	// values without a matching display value use the value itself for display
	public void setPromotionPropertyValues(String[] pValues, String[] pDisplayValues) {
		if (pValues == null) {
			mPromotionPropertyValues = null;
			return;
		}
		// Display values pair up with values by index, and any extra values display as themselves.
		// For example, values {a,b,c} with displays {A} give (a,A), (b,b), (c,c). Extra display
		// values are ignored.
		int maxDisplayIndex = pDisplayValues == null ? 0 : pDisplayValues.length;
		// PromotionPropertyValue is an inner class, so each value is bound to this
		// PromotionProperty instance.
		mPromotionPropertyValues = new PromotionProperty.PromotionPropertyValue[pValues.length];
		for (int i = 0; i < pValues.length; i++) {
			if (i < maxDisplayIndex) {
				mPromotionPropertyValues[i] = new PromotionPropertyValue(pValues[i], pDisplayValues[i]);
			} else {
				mPromotionPropertyValues[i] = new PromotionPropertyValue(pValues[i], pValues[i]);
			}
		}
	}

	/**
	 * parentBeanDescriptor: the parent bean property type
	 */
	private DynamicBeanDescriptor mParentBeanDescriptor;

	public DynamicBeanDescriptor getParentBeanDescriptor() {
		return mParentBeanDescriptor;
	}

	public void setParentBeanDescriptor(DynamicBeanDescriptor pParentBeanDescriptor) {
		mParentBeanDescriptor = pParentBeanDescriptor;
	}

	/**
	 * parentPropertyDescriptors : the parent property descriptors
	 */
	private DynamicPropertyDescriptor[] mParentPropertyDescriptors;

	public DynamicPropertyDescriptor[] getParentPropertyDescriptors() {
		return mParentPropertyDescriptors;
	}

	public void setParentPropertyDescriptors(DynamicPropertyDescriptor[] pParentPropertyDescriptors) {
		mParentPropertyDescriptors = pParentPropertyDescriptors;
	}

	// formatter provides the display name and value formatting
	private PromotionPropertyFormatter mPromotionPropertyFormatter;

	public PromotionPropertyFormatter getPromotionPropertyFormatter() {
		return mPromotionPropertyFormatter;
	}

	public void setPromotionPropertyFormatter(PromotionPropertyFormatter pPromotionPropertyFormatter) {
		mPromotionPropertyFormatter = pPromotionPropertyFormatter;
	}

	// for reference and retrieval of property
	private String mCanonicalName = null;

	public String getCanonicalName() {
		return mCanonicalName;
	}

	public void setCanonicalName(String pCanonicalName) {
		mCanonicalName = pCanonicalName;
	}

	private String mAssetPickerType = null;

	public String getAssetPickerType() {
		return mAssetPickerType;
	}

	public void setAssetPickerType(String pAssetPickerType) {
		mAssetPickerType = pAssetPickerType;
	}

	private String mAssetPickerRepositoryName = null;

	public String getAssetPickerRepositoryName() {
		return mAssetPickerRepositoryName;
	}

	public void setAssetPickerRepositoryName(String pAssetPickerRepositoryName) {
		mAssetPickerRepositoryName = pAssetPickerRepositoryName;
	}

	private boolean mMandatory = false;

	public boolean isMandatory() {
		return mMandatory;
	}

	public void setMandatory(boolean pMandatory) {
		mMandatory = pMandatory;
	}

	private boolean mValid = true;

	public boolean isValid() {
		return mValid;
	}

	public void setValid(boolean pValid) {
		mValid = pValid;
	}

	private String mRetrieverClassName = null;

	public String getRetrieverClassName() {
		return mRetrieverClassName;
	}

	public void setRetrieverClassName(String pRetrieverClassName) {
		mRetrieverClassName = pRetrieverClassName;
	}

	/**
	 * PromotionProperty - wraps a DynamicPropertyDescriptor with 'canonical' naming for retrieval, alternative display
	 * names and values
	 * 
	 * @param pDpd
	 * @param pParentBeanDescriptor
	 * @param pParentProperties
	 * @param pCanonicalName
	 * @param pFormatter
	 * @param pAssetPickerType
	 * @param pAssetPickerRepositoryName
	 * @param pMandatory
	 */
	public PromotionProperty(DynamicPropertyDescriptor pDpd, DynamicBeanDescriptor pParentBeanDescriptor,
			DynamicPropertyDescriptor[] pParentProperties, String pCanonicalName,

			PromotionPropertyFormatter pFormatter, String pAssetPickerType, String pAssetPickerRepositoryName,

			boolean pMandatory) {

		super(pDpd);

		// This has to run after super(pDpd) so that the wrapped descriptor's type is available for
		// the enum and boolean checks.
		setPropertyDescriptor(pDpd);

		setParentBeanDescriptor(pParentBeanDescriptor);
		setParentPropertyDescriptors(pParentProperties);

		setCanonicalName(pCanonicalName);

		setPromotionPropertyFormatter(pFormatter);

		setAssetPickerType(pAssetPickerType);
		setAssetPickerRepositoryName(pAssetPickerRepositoryName);

		setMandatory(pMandatory);

		// With no resourceBundle value, the display name resource is cleared as well.
		if (getValue("resourceBundle") == null) {
			setDisplayNameResource(null);
		}

		// Wrapped properties are always exposed as readable and writable, whatever the source
		// descriptor says.
		setReadable(true);
		setWritable(true);

	}

	@Override
  public boolean isExpert() {
		// A mandatory property is never reported as expert.
		if (this.isMandatory()) {
			return false;
		}
		return super.isExpert();
  }

	
	
	@Override
	public String getDisplayName() {
		return getDisplayName(null);
	}

	/**
	 * getDisplayName : use the formatter methods to get the display name
	 */
	public String getDisplayName(Locale pLocale) {
		PromotionPropertyFormatter formatter = getPromotionPropertyFormatter();
		if (formatter != null) {
			return formatter.formatDisplayName(this, pLocale);
		}
		// With no formatter, the display name is the canonical name.
		return getName();
	}

	/**
	 * getLocalPropertyDescriptorDisplayName - use the custom formatting methods to display the display name for a
	 * property
	 * 
	 * @param pProp - a PromotionProperty, DynamicPropertyDescriptor
	 * @param pLocale
	 * @return property display name
	 */
	public String getLocalPropertyDescriptorDisplayName(SerializableFeatureDescriptor pProp, Locale pLocale) {

		// try to get this from the resource bundle
		String localDisplayName = null;

		// A null locale skips the bundle lookup entirely. Both the resource key and the bundle
		// name must be non-empty.
		if (pLocale != null) {
			String displayNameResource = pProp.getDisplayNameResource();
			String resourceBundle = (String) pProp.getValue("resourceBundle");

			if (displayNameResource != null && resourceBundle != null && !displayNameResource.equals("")
					&& !resourceBundle.equals("")) {
				ResourceBundle bundle = ResourceBundle.getBundle(resourceBundle, pLocale);
				if (bundle != null) {
					// ResourceBundle.getString throws MissingResourceException for an absent key,
					// in which case the default display name below is used.
					try {
						localDisplayName = bundle.getString(displayNameResource);
					} catch (MissingResourceException e) {
						localDisplayName = null;
					}
				}
			}
		}

		// if all else fails, return the default display name
		if (localDisplayName == null) {
			// The fallback is the descriptor's own display name. For a PromotionProperty this goes
			// through the formatter.
			localDisplayName = pProp.getDisplayName();
		}

		return localDisplayName;
	}

	/**
	 * Returns the name of the property, which is the canonical name!
	 * 
	 * @return name of the property.
	 */
	@Override
	public String getName() {
		// The name is the canonical name, not the wrapped descriptor's name. equals, hashCode and
		// toString all depend on this.
		return getCanonicalName();
	}

	/**
	 * createPropertyEditor - create a TaggedPropertyEditor, if one isn't available through the UIPropertyEditor
	 */
	public PropertyEditor createPropertyEditor() {
		return createLocalePropertyEditor(null);
	}

	/**
	 * createLocalePropertyEditor - create a TaggedPropertyEditor, if one isn't available through the UIPropertyEditor
	 */
	@Override
	public PropertyEditor createLocalePropertyEditor(Locale pLocale) {
		PropertyEditor editor = null;

		PromotionPropertyFormatter formatter = getPromotionPropertyFormatter();

		PromotionPropertyValue[] propValues = getPromotionPropertyValues();

		// tags hold the display text and values hold the stored strings, paired by index. The
		// displayValue field of each PromotionPropertyValue is not read here.
		if (propValues != null) {
			String[] tags = new String[propValues.length];
			String[] values = new String[propValues.length];
			int i = 0;
			for (PromotionPropertyValue val : propValues) {
				if (formatter != null) {
					tags[i] = formatter.formatPropertyValue(this, val, pLocale);
				} else {
					tags[i] = val.getValue();
				}
				values[i++] = val.getValue();
			}
			// An existing tagged UI editor is returned as is, and the tags built above are not
			// used.
			if (getUIPropertyEditor() instanceof TaggedPropertyEditor) {
				editor = (PropertyEditor) getUIPropertyEditor();
			} else {
				editor = new TaggedPropertyEditor(tags, values);
			}
		} else {
			 // Without promotion values, the superclass editor receives getLocale() rather than
			 // pLocale.
			 editor = super.createLocalePropertyEditor(getLocale());
		}

		return editor;
	}

	/**
	 * hashCode : hash off the canonical name, in addition to the property type (since the field may allow multiple data
	 * types), matching the fields compared by equals
	 * 
	 * @return calculated hashcode
	 * 
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;

		// The hash is built as h = 23*h + next over the name and type. For example,
		// hashes 5 and 7 give 23*5+7 = 122.
		hashCode = getName() != null ? getName().hashCode() : 0;

		if (getPropertyType() != null) {
			hashCode = (23 * hashCode) + getPropertyType().hashCode();
		}

		return hashCode;
	}

	/**
	 * equals : compares the canonical names and property types
	 * 
	 * @param pOther
	 * @return true if the canonical names and property types match, otherwise false
	 * 
	 */
	@Override
	public boolean equals(Object pOther) {

		if (pOther == this) {
			return true;
		}
		if (pOther == null) {
			return false;
		}
		if (!(pOther instanceof PromotionProperty)) {
			return false;
		}

		// Equality compares only the canonical name and the property type, treating two nulls as
		// equal.
		boolean equals = true;

		PromotionProperty other = (PromotionProperty) pOther;

		Object otherName = other.getName();
		Object otherPropType = other.getPropertyType();

		if (this.getName() != null) {
			if (!this.getName().equals(otherName)) {
				equals = false;
			}
		} else {
			if (otherName != null) {
				equals = false;
			}
		}
		if (this.getPropertyType() != null) {
			if (!this.getPropertyType().equals(otherPropType)) {
				equals = false;
			}
		} else {
			if (otherPropType != null) {
				equals = false;
			}
		}

		return equals;
	}

	/**
	 * toString : renders canonical name, property type, and display name
	 * 
	 * @return {Canonical Name, Property Type, Display Name}
	 * 
	 */
	@Override
	public String toString() {
		return "{" + getName() + ", " + getPropertyType() + ", " + getDisplayName() + "}";
	}

	// Inner classes

	/**
	 * PromotionPropertyValue : specifies a value for a property, where display values and actual values may differ
	 * 
	 */

	public class PromotionPropertyValue {
		private String mValue = null;
		private String mDisplayValue = null;

		public String getValue() {
			return mValue;
		}

		public void setValue(String pValue) {
			this.mValue = pValue;
		}

		public String getDisplayValue() {
			return mDisplayValue;
		}

		public void setDisplayValue(String pDisplayValue) {
			this.mDisplayValue = pDisplayValue;
		}

		public PromotionPropertyValue(String pValue, String pDisplayValue) {
			this.setValue(pValue);
			this.setDisplayValue(pDisplayValue);
		}

	}

	/**
	 * Uses ServletUtil to get the user's locale. If no user locale is found, uses the LangLicense licensed default.
	 */
	protected Locale getLocale() {

		Locale locale = ServletUtil.getUserLocale();
		// When ServletUtil gives no user locale, the licensed default locale is used.
		if (locale == null) {
			locale = LangLicense.getLicensedDefault();
		}
		return locale;
	}

	/**
	 * Gets the resource bundle name
	 * 
	 * @return the "resourceBundle" value of this descriptor
	 */
	protected String getResourceBundleName() {
		String resourceBundle = (String) getValue("resourceBundle");
		return resourceBundle;
	}

	/**
	 * getResourceBundle : loads the resource bundle named by getResourceBundleName, using the current locale when
	 * pLocale is null
	 * 
	 * @return the resource bundle, or null if no bundle name is set
	 */
	protected ResourceBundle getResourceBundle(Locale pLocale) {

		ResourceBundle resources = null;
		String resourceBundleName = getResourceBundleName();
		Locale locale = pLocale;

		// A null or empty bundle name returns null. A null locale falls back to getLocale().
		if (resourceBundleName != null && !resourceBundleName.equals("")) {
			if (locale == null) {
				locale = getLocale();
			}
			resources = ResourceBundle.getBundle(resourceBundleName, locale);
		} else {
			return null;
		}

		return resources;
	}

}
