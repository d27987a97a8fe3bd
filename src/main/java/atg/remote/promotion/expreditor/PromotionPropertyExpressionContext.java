package atg.remote.promotion.expreditor;

import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.groups.GroupProperty;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

//-------------------------------------------------------------------------

/**
 * This class is a specialized {@link PromotionExpressionContext}
 * that provides a list of the properties from a set of ATG beans (supplied by configuration).
 * The names of the properties in the exposed bean are build by creating a name using a
 * fully qualified name from the bean down.  A meaningful display name is
 * built up.
 *
 * <p>You may configure the display name separator in order to tailor the
 * displayed name of the properties.
 *
 * <p>The maximum parent property-depth (default 0) can be configured such
 * that any property chain beyond that depth will be ignored.
 *
 * <p>Localized filters and property values may be configured in the
 * resource bundle. These are identified with the following resource keys:
 *
 * <ul>
 * <li><code>promotion.property.&lt;property-name&gt;</code></li>
 * <li><code>promotion.value.&lt;property-name&gt;._VALUE_.&lt;property-value&gt;</code></li>
 * <li><code>promotion.value.&lt;property-value&gt;</code></li>
 * <li><code>promotion.bean.&lt;configured-bean-name&gt;</code></li>
 * <li><code>promotion.content_group_tag</code></li>
 * </ul>
 *
 * <p>The latter localized value can be configured to show the display
 * name for the {@link #CONTENT_GROUP_PROPERTY_NAME}
 * value.
 *
 */
public class PromotionPropertyExpressionContext
  extends PromotionExpressionContext
  implements PromotionPropertyFormatter
{
  /**
   * Class version identifier.
   */
  static public final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionPropertyExpressionContext.java#4 $$Change: 1179550 $"; //$NON-NLS-1$

  /**
   * Name of the content group property.
   */
  static protected final String CONTENT_GROUP_PROPERTY_NAME = "contentGroup"; //$NON-NLS-1$

  /**
   * Path of the repository holding the content groups.
   */
  static protected final String CONTENT_GROUP_REPOSITORY_PATH = "/atg/epub/file/SecuredPublishingFileRepository"; //$NON-NLS-1$

  //---------------------------------------
  // Keys into resource bundle
  // All keys into resource bundle will look like:
  // promotion.value.<property-name>._VALUE_.<property-value>

  /**
   * Resource key prefix for values.
   */
  static protected final String RESOURCE_KEY_VALUE_PREFIX = "promotion.value."; //$NON-NLS-1$

  /**
   * Resource key inserted between property name and property value.
   */
  static protected final String RESOURCE_KEY_PROPERTY_VALUE_PREFIX = "._VALUE_."; //$NON-NLS-1$

  /**
   * Key to value to use in UI to display content group tag.
   */
  static protected final String RESOURCE_KEY_CONTENT_GROUP_TAG = "promotion.content_group_tag"; //$NON-NLS-1$

  //---------------------------------------
  // Properties

  protected String mContentGroupRetrieverClassName;

  //-------------------------------------
  /**
   * Returns the name for the component to use to retrieve asset
   * folders.
   */
  public String getContentGroupRetrieverClassName() {
    return mContentGroupRetrieverClassName;
  }

  //-------------------------------------
  /**
   * Sets the name for the component to use to retrieve asset folders.
   */
  public void setContentGroupRetrieverClassName(String pContentGroupRetrieverClassName) {
    mContentGroupRetrieverClassName = pContentGroupRetrieverClassName;
  }

  /**
   * The set of bean names that are to used to provide the properties.
   */
  protected String[] mSupportedBeanNames;

  //-------------------------------------
  /**
   * Returns the set of bean names that are to used to provide the
   * properties.
   */
  public String[] getSupportedBeanNames() {
    return mSupportedBeanNames;
  }

  //-------------------------------------
  /**
   * Sets the set of bean names that are to used to provide the
   * properties.
   */
  public void setSupportedBeanNames(String[] pSupportedBeanNames) {
    mSupportedBeanNames = pSupportedBeanNames;
  }

  /**
   * Set of properties to exclude from these (and all properties
   * hierarchically beneath) this bean, by default.
   */
  protected String[] mExcludedProperties;

  //-------------------------------------
  /**
   * Returns the set of properties to exclude from these (and all
   * properties hierarchically beneath) this bean, by default.
   */
  @Override
  public String[] getExcludedProperties() {
    return mExcludedProperties;
  }

  //-------------------------------------
  /**
   * Sets the set of properties to exclude from these (and all
   * properties hierarchically beneath) this bean, by default.
   */
  @Override
  public void setExcludedProperties(String[] pExcludedProperties) {
    mExcludedProperties = pExcludedProperties;
  }

  /**
   * Set of properties that are mandatory and must always be included in the expression.
   */
  protected String[] mMandatoryProperties;

  //-------------------------------------
  /**
   * Returns the set of properties that are mandatory and must always be included in the expression.
   */
  public String[] getMandatoryProperties() {
    return mMandatoryProperties;
  }

  //-------------------------------------
  /**
   * Sets the set of properties that are mandatory and must always be included in the expression.
   */
  public void setMandatoryProperties(String[] pMandatoryProperties) {
    mMandatoryProperties = pMandatoryProperties;
  }

  /**
   * The separator to use between the elements of the property display
   * name.
   */
  protected String mDisplayNameSeparator = " "; //$NON-NLS-1$

  //-------------------------------------
  /**
   * Returns the separator to use between the elements of the property
   * display name.
   */
  public String getDisplayNameSeparator() {
    return mDisplayNameSeparator;
  }

  //-------------------------------------
  /**
   * Sets the separator to use between the elements of the property
   * display name.
   */
  public void setDisplayNameSeparator(String pDisplayNameSeparator) {
    mDisplayNameSeparator = pDisplayNameSeparator;
  }

  /**
   * The maximum allowable parent depth.
   * Property-names created that use more, or more than, parents of this depth will be ignored.
   * A depth of <i>n</i> means that <i>n</i> parents are allowed for each property.
   */
  protected int mMaxParentDepth = 0;

  //-------------------------------------
  /**
   * Returns the maximum parent depth allowed.
   * @see #setMaxParentDepth(int)
   */
  public int getMaxParentDepth() {
    return mMaxParentDepth;
  }

  //-------------------------------------
  /**
   * Sets the maximum parent depth allowed.
   * Property-names created that use more, or more than, parents of this depth will be ignored.
   * A depth of <i>n</i> means that <i>n</i> parents are allowed for each property.
   */
  public void setMaxParentDepth(int pMaxParentDepth) {
    mMaxParentDepth = pMaxParentDepth;
  }

  /**
   * Maximum parent depth allowed when processing mandatory properties.
   */
  static protected final int MANDATORY_MAX_PARENT_DEPTH = 10;

  //-------------------------------------
  /**
   * Returns the maximum parent depth allowed for the current case.
   * This value takes in to account whether the current desired property is mandatory.
   * Children of properties whose parent chain reaches this depth are not added.
   * 
   * @param pIsMandatory <code>true</code> if the current processed assertion is for a mandatory property
   * @return The maximum depth of parents allowed for the current case
   * @see #getMaxParentDepth()
   */
  protected int getMaxParentDepth(boolean pIsMandatory) {
    // Mandatory paths may be up to 10 parents deep regardless of the configured depth.
    return pIsMandatory ? MANDATORY_MAX_PARENT_DEPTH : getMaxParentDepth();
  }

  /**
   * Holds the default property formatter for this context.
   */
  protected PromotionPropertyFormatter mDefaultPromotionPropertyFormatter = this;

  //-------------------------------------
  /**
   * Returns the default property formatter for this context.
   */
  public PromotionPropertyFormatter getDefaultPromotionPropertyFormatter() {
    return mDefaultPromotionPropertyFormatter;
  }

  //-------------------------------------
  /**
   * Sets the default property formatter for this context.
   */
  public void setDefaultPromotionPropertyFormatter(PromotionPropertyFormatter pDefaultPromotionPropertyFormatter) {
    mDefaultPromotionPropertyFormatter = pDefaultPromotionPropertyFormatter;
  }

  protected Class<?>[] mStopTypes = new Class[] { Class.class, RepositoryItemDescriptor.class };

  //-------------------------------------
  /**
   *  Returns the set of types for which the property expression
   *  cannot be lengthened.  That is to say they form a termination
   *  point.
   */
  public Class<?>[] getStopTypes() {
    return mStopTypes;
  }

  //-------------------------------------
  /**
   *  Sets the set of types for which the property expression cannot be
   *  lengthened.  That is to say they form a termination point.
   */
  public void setStopTypes(Class<?>[] pStopTypes) {
    mStopTypes = pStopTypes;
  }

  protected Map<String, String> mAssetPickerPropertyMap;

  //---------------------------------------
  /**
   * Returns the mapping of promotion property paths to asset
   * picker component names.
   */
  public Map<String, String> getAssetPickerPropertyMap() {
    return mAssetPickerPropertyMap;
  }

  //---------------------------------------
  /**
   * Sets the mapping of promotion property paths to asset
   * picker component names.
   * The format of the properties has the form:
   * <pre>
   * bean-name-prefix.property-name=asset-picker-component-name
   * </pre>
   * @param pAssetPickerPropertyMap a mapping of promotion property paths to asset picker components.
   */
  public void setAssetPickerPropertyMap(Map<String, String> pAssetPickerPropertyMap) {
    mAssetPickerPropertyMap = pAssetPickerPropertyMap;
  }

  protected Map<String, String> mAssetPickerRepositoryMap;

  //---------------------------------------
  /**
   * Returns the mapping of promotion property paths to repository
   * names from which the property values can be obtained.
   */
  public Map<String, String> getAssetPickerRepositoryMap() {
    return mAssetPickerRepositoryMap;
  }

  //---------------------------------------
  /**
   * Sets the mapping of promotion property paths to repository
   * names from which the property values can be obtained.
   * The format of the properties has the form:
   * <pre>
   * bean-name-prefix.property-name=asset-picker-repository-item
   * </pre>
   * @param pAssetPickerRepositoryMap a mapping of promotion property paths to repository names
   */
  public void setAssetPickerRepositoryMap(Map<String, String> pAssetPickerRepositoryMap) {
    mAssetPickerRepositoryMap = pAssetPickerRepositoryMap;
  }

  /**
   * Holds the bean info produced by {@link #setupItemProperties()}.
   */
  protected DynamicBeanInfo mPromotionBeanInfo = null;

  /**
   * Holds the supported bean infos keyed by logical-name.
   */
  protected Map<String, DynamicBeanInfo> mSupportedBeanInfoMap = null;

  /**
   * Holds the supported bean info bean-descriptors keyed by the bean infos and returning the bean name.
   * This map thus provides a reverse map from beans to configured bean-name.
   */
  protected Map<DynamicBeanDescriptor, String> mSupportedBeanDescriptorMap = null;

  //-------------------------------------------------------------------------
  // PUBLIC API

  /**
   * Causes the component to populate all the beans with the
   * configured properties.
   * @see #setupItemProperties() 
   * @exception ServiceException thrown if the component fails to start
   */
  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();

    try {
      setupItemProperties();
    }
    catch (IntrospectionException ie) {
      // Wrapping the exception makes a bean-info failure fail component startup.
      throw new ServiceException(ie);
    }
  }

  /**
   * {@inheritDoc}
   * <p>This implementation allocates a single bean info that covers all bean
   * names and so ignores the supplied path. In practice the contents of this
   * bean info is determined by {@link #getSupportedBeanNames()}.
   * @see #getPromotionBeanInfo()
   */
  @Override
  public DynamicBeanInfo getBeanInfo(String pPath)
    throws IllegalArgumentException, SecurityException, IntrospectionException {

    return getPromotionBeanInfo();
  }

  /**
   * Returns a bean info instance that has no associated bean descriptor
   * and that provides the properties of all the beans provided by
   * {@link #getSupportedBeanNames()}.
   */
  public DynamicBeanInfo getPromotionBeanInfo() {
    // Rebuilds lazily after invalidateBeanInfoCache. If setup throws, the failure is only logged
    // at debug level and null is returned; the next call tries again.
    if (mPromotionBeanInfo == null) {
      try {
        setupItemProperties();
      }
      catch (IntrospectionException ie) {
        if (isLoggingDebug()) {
          logDebug("A problem occurred whilst populating the bean info."); //$NON-NLS-1$
        }
      }
    }

    return mPromotionBeanInfo;
  }

  /**
   * {@inheritDoc}
   * @see #getLocalizedResourceBundle()
   */
  @Override
  public String formatDisplayName(PromotionProperty pProp, Locale pLocale) {
    String displayName = null;

    String separator = getDisplayNameSeparator();
    ResourceBundle resource = getResourceBundle();

    // A null separator falls back to a single space.
    if (separator == null) {
      separator = " "; //$NON-NLS-1$
    }

    // getResourceBundle only decides whether lookups happen; the keys themselves are read from
    // getLocalizedResourceBundle.
    if (resource != null) {
      try {
        // see if full path is in resource bundle
        displayName = getLocalizedResourceBundle().getString("promotion.property." + pProp.getName()); //$NON-NLS-1$

        if (displayName != null) {
          return displayName.trim();
        }
      }
      catch (MissingResourceException mre) {}
    }

    DynamicPropertyDescriptor[] parents = pProp.getParentPropertyDescriptors();
    DynamicBeanDescriptor parentBeanDescriptor = pProp.getParentBeanDescriptor();

    // check supported beans to find the configured bean name for the property's parent descriptor
    String prefix = null;
    // This reverse map is filled by setupItemProperties, so formatting requires setup to have run
    // first.
    String beanName = mSupportedBeanDescriptorMap.get(parentBeanDescriptor);

    // see if the bean-name is used to get the prefix
    if (beanName != null && resource != null) {
      try {
        // Prefix lookup order is "promotion.bean.<bean name>" from the bundle, then the bean
        // descriptor's display name. With neither, there is no prefix.
        prefix = getLocalizedResourceBundle().getString("promotion.bean." + beanName); //$NON-NLS-1$
      }
      catch (MissingResourceException mre) {}
    }

    if (prefix == null) {
      prefix = parentBeanDescriptor.getDisplayName();
    }

    if (prefix != null) {
      displayName = prefix.trim() + separator;
    }
    else {
      displayName = ""; //$NON-NLS-1$
    }

    String propName = null;

    if (parents != null) {
      for (DynamicPropertyDescriptor parent : parents) {
        propName = parent.getName();

        if (resource != null) {
          try {
            propName = getLocalizedResourceBundle().getString("promotion.property." + propName); //$NON-NLS-1$
          }
          catch (MissingResourceException mre) {
            propName = pProp.getLocalPropertyDescriptorDisplayName(parent, pLocale);
          }
        }
        else {
          propName = pProp.getLocalPropertyDescriptorDisplayName(parent, pLocale);
        }

        propName = propName.trim();

        // Blank parent names are dropped so they add no extra separator.
        if (propName.length() > 0) {
          displayName = displayName + propName + separator;
        }
      } // end loop
    }

    propName = pProp.getPropertyDescriptor().getName();

    if (resource != null) {
      try {
        propName = getLocalizedResourceBundle().getString("promotion.property." + propName); //$NON-NLS-1$
      }
      catch (MissingResourceException mre) {
        propName = pProp.getLocalPropertyDescriptorDisplayName(pProp.getPropertyDescriptor(), pLocale);
      }
    }
    else {
      propName = pProp.getLocalPropertyDescriptorDisplayName(pProp.getPropertyDescriptor(), pLocale);
    }

    displayName = displayName + propName.trim();

    // capitalize the first letter of each word
    String[] displayParts = displayName.split(" "); //$NON-NLS-1$
    displayName = ""; //$NON-NLS-1$

    for (String displayPart : displayParts) {
      if (displayPart.length() > 1) {
        displayName = displayName + displayPart.substring(0, 1).toUpperCase();
        displayName = displayName + displayPart.substring(1);
      }
      else {
        displayName = displayName + displayPart.toUpperCase();
      }

      displayName = displayName + separator;
    } // end loop

    // trim removes the trailing separator only when it is whitespace, as the default space is.
    displayName = displayName.trim();

    return displayName;
  }

  /**
   * {@inheritDoc}
   * @see #getLocalizedResourceBundle()
   */
  @Override
  public String formatPropertyValue(PromotionProperty pProperty,
                                    PromotionProperty.PromotionPropertyValue pValue,
                                    Locale pLocale) {
    String displayName = null;

    ResourceBundle resource = getResourceBundle();
    String key = pValue.getValue();

    if (resource == null) {
      // Without a bundle the raw value is returned as is, untrimmed.
      return key;
    }

    key = key.trim();

    // replace spaces with hyphens
    key = key.replace(' ', '-');

    // The key is the value trimmed with spaces turned into hyphens, e.g. "Gift Card " gives
    // "Gift-Card". The generic "promotion.value.Gift-Card" is tried before the property-specific
    // "promotion.value.<property name>._VALUE_.Gift-Card", so a generic entry wins.
    try {
      displayName = getLocalizedResourceBundle().getString(RESOURCE_KEY_VALUE_PREFIX + key);
    }
    catch (MissingResourceException mre) {}

    if (displayName == null) {
      try {
        displayName = getLocalizedResourceBundle().getString(RESOURCE_KEY_VALUE_PREFIX + pProperty.getName() + RESOURCE_KEY_PROPERTY_VALUE_PREFIX + key);
      }
      catch (MissingResourceException mre) {
        // Falls back to the original, untrimmed value.
        displayName = pValue.getValue();
      }
    }

    return displayName;
  }

  //--------------------------------------------------------------------------
  // MODIFIED API

  /**
   *  Clears the cached promotion bean info so that it is rebuilt on the next request.
   *  @see #getPromotionBeanInfo()
   */
  @Override
  public void invalidateBeanInfoCache(String pPath) {
    // pPath is ignored because a single bean info covers every path.
    mPromotionBeanInfo = null;
  }

  //-------------------------------------------------------------------------
  // IMPLEMENTATION

  /**
   * This method obtains a {@link DynamicBeanInfo} instance for each of the
   * supported beans.
   * From this a new {@link PromotionProperty} instance is
   * created for the item descriptor and a new {@link PromotionProperty}
   * is created for each of the item descriptor's properties.
   *
   * <p>The name of each property is formed by prepending the
   * its item-descriptor's property name to the name of the property.
   * This name is not used to create a descriptor.
   * <p>All properties are added to the local properties.
   */
  protected void setupItemProperties() throws IntrospectionException {
    // A fresh map on each call, so a rebuild after invalidateBeanInfoCache starts from the two
    // synthetic entries only.
    Map<String, PromotionProperty> itemProperties = new HashMap<String, PromotionProperty>();
    String[] supportedBeanNames = getSupportedBeanNames();

    // Supported bean names and the item prefix map must both be configured; a null array fails
    // here.
    mSupportedBeanInfoMap = new HashMap<String, DynamicBeanInfo>(supportedBeanNames.length);
    mSupportedBeanDescriptorMap = new HashMap<DynamicBeanDescriptor, String>(supportedBeanNames.length);

    Map<String, String> itemPrefixMap = getItemPrefixMap();
    String itemPrefix = null;
    DynamicBeanInfo info = null;

    // by default allow these scalar types
    setAllowedTypes(new Class[] { String.class, Number.class, Date.class, Boolean.class,
                                  boolean.class, short.class, int.class, long.class, float.class, double.class });

    if (isLoggingDebug()) {
      logDebug("setupItemProperties called."); //$NON-NLS-1$
    }

    /**
     * Always add the "no selection" option in the promotion bean
     * properties guaranteed to be valid and able to be "anded" with
     * other filters.
     */
    RepositoryPropertyDescriptor allItemsDesc = new RepositoryPropertyDescriptor();
    allItemsDesc.setName("_SELECT_"); //$NON-NLS-1$
    allItemsDesc.setDisplayName("_SELECT_"); //$NON-NLS-1$
    allItemsDesc.setPropertyType(String.class);
    // Fudge - use null for descriptor
    allItemsDesc.setItemDescriptor(null);

    // allow "anding"
    PromotionProperty allItems =
      new PromotionProperty(allItemsDesc, null, null, "_SELECT_", this, null, null, true);
    allItems.setValid(false); // not valid
    itemProperties.put("_SELECT_", allItems); //$NON-NLS-1$

    /**
     * Always add the "content group" property to the bean-list of properties.
     */
    RepositoryPropertyDescriptor allItemsDescRe = new RepositoryPropertyDescriptor();
    allItemsDescRe.setName(CONTENT_GROUP_PROPERTY_NAME);
    allItemsDescRe.setDisplayName(CONTENT_GROUP_PROPERTY_NAME);
    allItemsDescRe.setPropertyType(String[].class); // array means prevent infinite recursion when generating property tree
    allItemsDescRe.setComponentPropertyType(String.class); // must do since created from array type
    // Fudge - use null for descriptor
    allItemsDescRe.setItemDescriptor(null);

    // allow "anding"
    PromotionProperty allItemsRe =
      new PromotionProperty(allItemsDescRe,
                            null,
                            null,
                            CONTENT_GROUP_PROPERTY_NAME,
                            this,
                            CONTENT_GROUP_PROPERTY_NAME, // used to build query for value
                            CONTENT_GROUP_REPOSITORY_PATH,
                            true);

    // The retriever class name is read on every setup, so a changed value takes effect at the next
    // rebuild.
    allItemsRe.setRetrieverClassName(getContentGroupRetrieverClassName()); // customize the retriever
    itemProperties.put(CONTENT_GROUP_PROPERTY_NAME, allItemsRe);

    Set<String> excludedProperties = new HashSet<String>();

    // add properties that have been excluded
    if (getExcludedProperties() != null) {
      excludedProperties.addAll(Arrays.asList(getExcludedProperties()));
    }

    // add properties that have been mandated
    if (getMandatoryProperties() != null) {
      // Mandatory names go into the same set as exclusions, so every check that reads this set
      // treats them like exclusions during the ordinary walk. The mandatory pass further down adds
      // them with the mandatory flag and the larger depth limit.
      excludedProperties.addAll(Arrays.asList(getMandatoryProperties()));
    }

    // The field is replaced only when the set is non-empty. With no exclusions and no mandatory
    // names, whatever value it held before, possibly from an earlier setup, stays in force.
    if (excludedProperties.size() > 0) {
      mExcludedPropertySet = excludedProperties;
    }

    // iterate thru configured beans
    for (String beanName : supportedBeanNames) {
      // get property's local-prefix
      itemPrefix = itemPrefixMap.get(beanName);

      // if prefix was not given for ITEM then continue; no error
      if (itemPrefix == null) {
        if (isLoggingWarning()) {
          logWarning("Item prefix not configured for bean name: " + beanName); //$NON-NLS-1$
        }

        continue;
      }

      // pass logical bean name: we use this for localized descriptions
      info = super.populateBeanInfoForPath(beanName);

      if (info == null) {
        if (isLoggingWarning()) {
          logWarning("Couldn't get bean info for bean name: " + beanName); //$NON-NLS-1$
        }

        continue;
      }

      // save path-keyed supported bean-infos
      mSupportedBeanInfoMap.put(beanName, info);

      // save descriptor-keyed bean info bean-descriptors
      mSupportedBeanDescriptorMap.put(info.getBeanDescriptor(), beanName);

      // excluded properties contain trailing wildcard
      if (mExcludedPropertySet == null || !mExcludedPropertySet.contains(itemPrefix + '*')) {
        populateBeanProperties(info.getBeanDescriptor(), info, itemPrefix, null, false, itemProperties);
      }
    } // end loop

    String[] mandatoryProps = getMandatoryProperties();

    // process any nested mandatory-properties as well
    if (mandatoryProps != null) {
      if (isLoggingDebug()) {
        logDebug("Processing mandatory properties."); //$NON-NLS-1$
      }

      String[] propertyNames = null;
      DynamicBeanInfo tempInfo = null;
      DynamicBeanInfo currentInfo = null; // determined from first part of mandatory property-name
      String tempName = null;
      String currentPrefix = null; // determined from first part of mandatory property-name
      DynamicPropertyDescriptor desc = null;
      String propertiesString = null;
      boolean isWildcard = false;
      String currentValue = null;

      // Mandatory names are handled in configured order, after every bean has been walked.
      for (String canonicalName : mandatoryProps) {
        if (isLoggingDebug()) {
          logDebug("Processing mandatory property: " + canonicalName); //$NON-NLS-1$
        }

        // reset values for this pass
        currentPrefix = ""; //$NON-NLS-1$
        currentInfo = null;
        isWildcard = false;

        // find the longest prefix-match with the mandatory property
        for (Map.Entry<String, String> entry : getItemPrefixMap().entrySet()) {
          currentValue = entry.getValue();

          // compare longest prefixes with the current property name
          if ((currentValue.length() >= currentPrefix.length()) &&
              canonicalName.startsWith(currentValue)) {
            currentPrefix = currentValue;
            currentInfo = mSupportedBeanInfoMap.get(entry.getKey());
          }
        } // end loop

        if (isLoggingDebug()) {
          logDebug("currentPrefix: " + currentPrefix); //$NON-NLS-1$
          logDebug("currentInfo: " + currentInfo); //$NON-NLS-1$
        }

        // mandatory property is included with full tree
        if (canonicalName.endsWith(".*")) { //$NON-NLS-1$
          if (isLoggingDebug()) {
            logDebug("mandatory property is wildcard"); //$NON-NLS-1$
          }

          isWildcard = true;
          // Drops the trailing ".*", so "order.shipping.*" becomes "order.shipping" and is marked
          // for the whole tree beneath it.
          canonicalName = canonicalName.substring(0, canonicalName.length() - 2);
        }

        if (currentInfo != null) {
          // get the properties as a string representing the middle of the mandatory-property name
          propertiesString = canonicalName.substring(currentPrefix.length());
          propertyNames = propertiesString.split("\\."); //$NON-NLS-1$

          if (isLoggingDebug()) {
            logDebug("propertiesString: " + propertiesString); //$NON-NLS-1$

            for (String propName : propertyNames) {
              logDebug("propertyName: " + propName); //$NON-NLS-1$
            }
          }

          /**
           * Walk along the property-name to find the actual property.
           */
          tempName = currentPrefix;
          tempInfo = currentInfo;

          List<DynamicPropertyDescriptor> parents = null;

          // A single-part name has no parents. parents stays null and the final lookup uses the
          // bean's own info.
          if (propertyNames.length > 1) {
            parents = new ArrayList<DynamicPropertyDescriptor>(propertyNames.length - 1);

            // traverse from root to property collecting parents
            for (int i = 0; i < propertyNames.length - 1; i++) {
              // tempName feeds the error message and the wildcard name prefix, e.g.
              // "order.shipping." after the first step.
              tempName = tempName + propertyNames[i] + '.';

              // any internal null means we have a problem
              desc = tempInfo.getPropertyDescriptor(propertyNames[i]);

              if (desc == null) {
                if (isLoggingError()) {
                  logError("Couldn't find mandatory parent-property name: " + tempName); //$NON-NLS-1$
                }

                // A null tempInfo marks a failed walk and sends this name to the error branch
                // below.
                tempInfo = null;

                break;
              }

              parents.add(desc);

              // fetch bean info; if problematic then give up
              try {
                tempInfo = desc.getPropertyBeanInfo();
              }
              catch (IntrospectionException ie) {
                if (isLoggingError()) {
                  logError(ie);
                }

                tempInfo = null;

                break;
              }
            } // end loop
          }

          if (tempInfo != null) {
            // finally get property descriptor from last property-name
            desc = tempInfo.getPropertyDescriptor(propertyNames[propertyNames.length - 1]);

            if (desc == null) {
              if (isLoggingError()) {
                logError("Failed to find mandatory property so skipping. " + canonicalName); //$NON-NLS-1$
              }

              // Skips only this mandatory name; the remaining names are still processed.
              continue;
            }

            // go ahead and process the property tree if found
            DynamicPropertyDescriptor[] parentArray = null;

            if (parents != null) {
              parentArray = parents.toArray(new DynamicPropertyDescriptor[] {});
            }

            // A wildcard name walks the whole subtree with the mandatory flag, so its depth limit
            // is 10 rather than the configured one.
            if (isWildcard) {
              // have to include all properties beneath this one
              populateDescriptorProperties(currentInfo.getBeanDescriptor(),
                                           desc,
                                           tempName,
                                           parentArray,
                                           true,
                                           itemProperties);
            }
            else {
              // single property
              populateProperty(currentInfo.getBeanDescriptor(),
                               desc,
                               canonicalName,
                               parentArray,
                               true,
                               itemProperties);
            }
          }
          else {
            if (isLoggingError()) {
              logError("Failed to traverse from root to property so skipping included property: " + canonicalName); //$NON-NLS-1$
            }
          }
        }
        else if (isLoggingError()) {
          logError("Unsupported property bean prefix for included property: " + canonicalName); //$NON-NLS-1$
        }
      } // end loop all mandatory-property names
    } // end include mandatory properties

    PromotionPropertiesTyper typer = new PromotionPropertiesTyper();

    // build the bean info from the collected properties
    mPromotionBeanInfo = typer.getBeanInfoFromType(itemProperties);

    if (isLoggingDebug()) {
      logDebug("Successfully setup PromotionBeanInfo: " + mPromotionBeanInfo); //$NON-NLS-1$

      StringBuffer buf = new StringBuffer("properties:"); //$NON-NLS-1$

      // debug the properties
      for (DynamicPropertyDescriptor desclog : mPromotionBeanInfo.getPropertyDescriptors()) {
        buf.append(' ');
        buf.append(desclog.getName());
      }

      logDebug(buf.toString());
    }
  }

  //-------------------------------------
  /**
   * Adds an instance of {@link PromotionProperty} for the given
   * descriptor if the property is allowed.
   */
  protected void populateProperty(DynamicBeanDescriptor pRootBeanDescriptor,
                                  DynamicPropertyDescriptor pPropertyDescriptor,
                                  String pPropertyName,
                                  DynamicPropertyDescriptor[] pParents,
                                  boolean pIsMandatory, Map<String, PromotionProperty> pProps) {
    // allow any name here as we use prefix name at root
    String assetPickerType = null;
    String assetPickerRepositoryName = null;
    Class<?> propertyType = null;

    if (isLoggingDebug()) {
      logDebug("Processing property: " + pPropertyName); //$NON-NLS-1$
    }

    if (isPropertyAllowed(pPropertyDescriptor, pPropertyName, pIsMandatory, true, false)) {
      if (isLoggingDebug()) {
        logDebug("Adding property: " + pPropertyName); //$NON-NLS-1$
      }

      // determine property type
      if (getAssetPickerPropertyMap() != null) {
        // multi-valued properties are typed by their component type
        if (pPropertyDescriptor.isMultiValued()) {
          propertyType = pPropertyDescriptor.getComponentPropertyType();
        }
        else {
          propertyType = pPropertyDescriptor.getPropertyType();
        }

        // Only properties whose type, or component type when multi-valued, accepts a String (such
        // as String or Object) can get an asset picker. Both maps are keyed by the full property
        // name, e.g. "order.sku". The repository name is looked up only when a picker is
        // configured.
        if (propertyType.isAssignableFrom(String.class)) {
          assetPickerType = getAssetPickerPropertyMap().get(pPropertyName);

          if (assetPickerType != null && getAssetPickerRepositoryMap() != null) {
            assetPickerRepositoryName = getAssetPickerRepositoryMap().get(pPropertyName);
          }
        }
      }

      // put replaces any entry with the same full name. The mandatory pass runs after the bean
      // walk, so its entries override ordinary ones, and a full name equal to "_SELECT_" or
      // "contentGroup" would replace the synthetic entries.
      pProps.put(pPropertyName,
                 new PromotionProperty(pPropertyDescriptor,
                                       pRootBeanDescriptor,
                                       pParents,
                                       pPropertyName,
                                       getDefaultPromotionPropertyFormatter(),
                                       assetPickerType,
                                       assetPickerRepositoryName,
                                       pIsMandatory));
    }
  }

  //-------------------------------------
  /**
   *  This method determines whether the connected property is pointing to a content group.
   *  Such properties are not embedded in the expression.
   */
  protected boolean isContentGroupProperty(DynamicPropertyDescriptor pDesc) {
    boolean isContentGroupProperty = false;
    DynamicPropertyDescriptor desc = pDesc;

    if (desc == null) {
      return false;
    }

    // dereference the expert descriptor
    if (desc instanceof CoercableIsExpertPropertyDescriptor) {
      // Unwraps the descriptor so the test below sees the original descriptor type.
      desc = ((CoercableIsExpertPropertyDescriptor) desc).getOriginalPropDescriptor();
    }

    // possible content group
    isContentGroupProperty = (Object) desc instanceof GroupProperty;

    return isContentGroupProperty;
  }

  //-------------------------------------
  /**
   * Returns whether the children of the given property may be expanded.
   */
  protected boolean canProcessChildren(DynamicPropertyDescriptor pDesc, String pName) {
    Class<?>[] stopTypes = getStopTypes();
    Class<?> propertyType = null;

    /**
     * We cannot expand on multi-valued properties.
     */
    if (pDesc.isMultiValued()) {
      if (isLoggingDebug()) {
        logDebug("STOPPED " + pName + " is multivalued"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return false;
    }

    propertyType = pDesc.getPropertyType();

    /**
     * Don't expand primitive types.
     */
    if (propertyType.isPrimitive()) {
      if (isLoggingDebug()) {
        logDebug("STOPPED " + pName + " as primitive"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return false;
    }

    // no arrays or collections
    if (propertyType.isArray() || propertyType.isAssignableFrom(Collection.class)) {
      if (isLoggingDebug()) {
        logDebug("STOPPED " + pName + " has multivalued component"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return false;
    }

    /**
     * We cannot expand on any descriptor that has an object class.
     */
    if (propertyType == Object.class) {
      if (isLoggingDebug()) {
        logDebug("STOPPED " + pName + " is Object class"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return false;
    }

    /**
     * We cannot expand java-types.
     */
    if (propertyType.getCanonicalName().startsWith("java.")) { //$NON-NLS-1$
      if (isLoggingDebug()) {
        logDebug("STOPPED " + pName + " is Java class"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return false;
    }

    /**
     * If this type of descriptor has a stop-type in the list then
     * it is ignored.
     */
    if (stopTypes != null) {
      for (Class<?> type : stopTypes) {
        // isAssignableFrom(type) holds when the property type is the stop type or one of its
        // supertypes. With the defaults, a property declared as Class or RepositoryItemDescriptor
        // is not expanded.
        if (propertyType.isAssignableFrom(type)) {
          if (isLoggingDebug()) {
            logDebug("STOPPED " + pName + " for type: " + propertyType); //$NON-NLS-1$ //$NON-NLS-2$
          }

          return false;
        }
      }
    }

    // this exclusion is a wildcard
    if (mExcludedPropertySet != null && mExcludedPropertySet.contains(pName + '*')) {
      if (isLoggingDebug()) {
        logDebug("STOPPED " + pName + " as wildcard"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return false;
    }

    return true;
  }

  /**
   * This method iterates through the properties of descriptor adding
   * each property descriptor to the list as it goes. It adds the
   * property then check to see if it is expandable before adding its
   * properties, and so on recursively.
   */
  protected void populateBeanProperties(DynamicBeanDescriptor pRootBeanDescriptor,
                                        DynamicBeanInfo pBeanInfo,
                                        String pCurrentNamePrefix,
                                        DynamicPropertyDescriptor[] pParents,
                                        boolean pIsMandatory,
                                        Map<String, PromotionProperty> pProps) {
    DynamicPropertyDescriptor[] descs = pBeanInfo.getPropertyDescriptors();
    
    if (isLoggingDebug()) {
      logDebug("populateBeanProperties: pCurrentNamePrefix="+pCurrentNamePrefix); //$NON-NLS-1$
      if (pParents != null)
        logDebug("pParents.length="+pParents.length); //$NON-NLS-1$
    }

    // Properties are listed only when the parent chain is shorter than the allowed depth, and a
    // top-level call with no chain is always listed. With the default depth of 0, each bean shows
    // just its direct properties. With depth 2, properties one parent deep are listed too.
    // Mandatory walks allow chains up to 10.
    if ((pParents == null) || (pParents.length < getMaxParentDepth(pIsMandatory))) {
      for (DynamicPropertyDescriptor desc : descs) {
        // Content-group descriptors are skipped at every level of the walk, not only at the top.
        if (isContentGroupProperty(desc)) {
          if (isLoggingDebug()) {
            logDebug("Skipping content group property descriptor: " + desc); //$NON-NLS-1$
          }
        }
        else { // assume non-content-group
          populateDescriptorProperties(pRootBeanDescriptor, desc, pCurrentNamePrefix, pParents, pIsMandatory, pProps);
        }
      }
    }
  }

  /**
   * Combine <code>pCurrentNamePrefix</code> with Property-name and add to global lists.
   * @param pRootBeanDescriptor the bean descriptor from the bean that is providing the properties
   * @param pPropertyDescriptor the specific descriptor to add to the local list of properties
   * @param pCurrentNamePrefix the prefix to add to the current property-name being added; used to
   * prevent same-named properties from conflicting when on differing paths
   * @param pParents the hierarchy of parents used in traversing to find the property-descriptor
   * @param pIsMandatory <code>true</code> if the property/tree is forced to be added to the local properties
   * @param pProps the map to which to add the resulting property
   */
  protected void populateDescriptorProperties(DynamicBeanDescriptor pRootBeanDescriptor,
                                              DynamicPropertyDescriptor pPropertyDescriptor,
                                              String pCurrentNamePrefix,
                                              DynamicPropertyDescriptor[] pParents,
                                              boolean pIsMandatory,
                                              Map<String, PromotionProperty> pProps) {
    DynamicBeanInfo descInfo = null;
    DynamicPropertyDescriptor[] newParents = null;

    if (isLoggingDebug()) {
      logDebug("Processing descriptor: " + pPropertyDescriptor.getName()); //$NON-NLS-1$
    }

    // Full name is the accumulated prefix plus this name, e.g. "order." + "shipping" gives
    // "order.shipping", and its children then get the prefix "order.shipping.".
    String name = pCurrentNamePrefix + pPropertyDescriptor.getName();

    // The property itself is added before the expansion checks, so a leaf or stopped type still
    // appears; only its children are withheld.
    populateProperty(pRootBeanDescriptor, pPropertyDescriptor, name, pParents, pIsMandatory, pProps);

    //------------------------------------
    // Do not expand beyond this type, and do not expand on configured properties containing wildcards.
    // Even though the descriptor item-property has been added, its properties will
    // not be added due to the trap types, wildcard property names, simple types and no-assertion.

    if (canProcessChildren(pPropertyDescriptor, name)) {
      try {
        // An introspection failure is ignored; descInfo stays null and the property simply gets no
        // children.
        descInfo = pPropertyDescriptor.getPropertyBeanInfo();
      }
      catch (IntrospectionException ie) {}

      if (descInfo != null) {
        // add parents to construction list for each child
        if (pParents != null) {
          // Each child walk gets a new, longer array, so sibling branches never share or alter a
          // parent chain. For example, parents [shipping] plus address gives [shipping, address].
          newParents = Arrays.copyOf(pParents, pParents.length + 1);
          newParents[pParents.length] = pPropertyDescriptor;
        }
        else {
          newParents = new DynamicPropertyDescriptor[1];
          newParents[0] = pPropertyDescriptor;
        }

        // recurse
        populateBeanProperties(pRootBeanDescriptor, descInfo, name + '.', newParents, pIsMandatory, pProps);
      }
    }
  }

  //-------------------------------------------------------------------------
} // end PromotionPropertyExpressionContext
