// Stand-in for the host platform's class: helpers of the asset manager's services.
package atg.remote.assetmanager.common.service;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.multisite.SiteManager;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.remote.assetmanager.configuration.AssetManagerConfiguration;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItem;
import atg.web.viewmapping.ViewMappingService;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Helpers of the asset manager's services. */
public class ServiceUtils {

  /** The component path of the logged-in user's profile. */
  public static final String PROFILE_PATH = "/atg/userprofiling/Profile";

  /** A component of the current request's container. */
  public static Object resolveName(String pPath) {
    return ServletUtil.getCurrentRequest() != null ? ServletUtil.getCurrentRequest().resolveName(pPath)
        : Nucleus.getGlobalNucleus().resolveName(pPath);
  }

  public static AssetManagerConfiguration getAssetManagerConfiguration() {
    return (AssetManagerConfiguration) resolveName(AssetManagerConfiguration.PATH);
  }

  public static boolean isMultisiteEnabled() {
    return SiteManager.getSiteManager().isMultisiteEnabled();
  }

  private static Set<String> ids(Object pItems) {
    Set<String> ids = new HashSet<>();
    if (pItems != null) {
      for (Object item : (Iterable<?>) pItems)
        ids.add(((RepositoryItem) item).getRepositoryId());
    }
    return ids;
  }

  private static Set<String> allIds(Repository pRepository, String pItemType) throws RepositoryException {
    RepositoryItem[] items = pRepository.getView(pItemType).executeQuery(null);
    return ids(items == null ? null : java.util.Arrays.asList(items));
  }

  /**
   * The sites and site groups the logged-in user may see and change, from the profile's
   * <code>fullAccessSites, readOnlySites, fullAccessSiteGroups, readOnlySiteGroups</code>;
   * null when no user is logged in.
   */
  public static AssetManagerSiteAccessInfo getAssetManagerSiteAccessInfo() {
    Profile profile = (Profile) resolveName(PROFILE_PATH);
    if (profile == null || profile.getDataSource() == null)
      return null;
    SiteManager sites = SiteManager.getSiteManager();
    try {
      return new AssetManagerSiteAccessInfo(ids(profile.getPropertyValue("fullAccessSites")),
          ids(profile.getPropertyValue("readOnlySites")), ids(profile.getPropertyValue("fullAccessSiteGroups")),
          ids(profile.getPropertyValue("readOnlySiteGroups")),
          allIds(sites.getSiteRepository(), sites.getSiteItemType()),
          allIds(sites.getSiteRepository(), sites.getSiteGroupItemType()));
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  /** The asset of a URI. */
  public static AssetWrapper getAsset(String pURI) throws AssetResolverException {
    return AssetUtils.getAssetResolver().resolveAsset(pURI);
  }

  /** The repository item of an asset. */
  public static RepositoryItem getAssetRepositoryItem(AssetWrapper pAsset) {
    return pAsset == null ? null : (RepositoryItem) pAsset.getAsset();
  }

  /** A repository by component path (starting with /) or by repository name. */
  public static Repository getRepositoryFromNameOrPath(String pNameOrPath) {
    if (pNameOrPath == null)
      return null;
    if (pNameOrPath.startsWith("/"))
      return (Repository) resolveName(pNameOrPath);
    return AssetUtils.getAssetResolver().getRepository(pNameOrPath);
  }

  /** A type of a repository given by component path or name; a RepositoryException when either is unknown. */
  public static RepositoryItemDescriptor getItemDescriptor(String pRepository, String pItemType) throws RepositoryException {
    Repository repository = getRepositoryFromNameOrPath(pRepository);
    RepositoryItemDescriptor type = repository == null ? null : repository.getItemDescriptor(pItemType);
    if (type == null)
      throw new RepositoryException("No item type " + pItemType + " in " + pRepository);
    return type;
  }

  /** A type given as <code>&lt;repository path or name&gt;:&lt;item type&gt;</code>; a RepositoryException when unknown. */
  public static RepositoryItemDescriptor getItemDescriptor(String pTypeKey, boolean pUnwrap) throws RepositoryException {
    RepositoryItemDescriptor type = fullType(pTypeKey);
    if (type == null)
      throw new RepositoryException("No item type " + pTypeKey);
    return type;
  }

  /** True when the item is of the type or a subtype of it. */
  public static boolean isItemOfType(RepositoryItem pItem, String pType) throws RepositoryException {
    return RepositoryUtils.isTypeOfItemDesc(pItem, pType);
  }

  /** The items of the prioritized type first, then the others, each group by display name. */
  public static java.util.Collection<RepositoryItem> sortByTypeDisplayName(java.util.Collection<RepositoryItem> pItems,
                                                                          String pPrioritizedType) {
    List<RepositoryItem> prioritized = new ArrayList<>();
    List<RepositoryItem> others = new ArrayList<>();
    for (RepositoryItem item : pItems) {
      boolean ofType;
      try {
        ofType = isItemOfType(item, pPrioritizedType);
      }
      catch (RepositoryException e) {
        ofType = false;
      }
      (ofType ? prioritized : others).add(item);
    }
    java.util.Comparator<RepositoryItem> byName = new java.util.Comparator<RepositoryItem>() {
      @Override
      public int compare(RepositoryItem pLeft, RepositoryItem pRight) {
        return String.valueOf(pLeft.getItemDisplayName()).compareTo(String.valueOf(pRight.getItemDisplayName()));
      }
    };
    prioritized.sort(byName);
    others.sort(byName);
    prioritized.addAll(others);
    return prioritized;
  }

  /** The repository under a secured one, or the repository itself. */
  public static Object getUnwrappedRepository(Repository pRepository) {
    return pRepository instanceof atg.adapter.secure.GenericSecuredRepository
        ? ((atg.adapter.secure.GenericSecuredRepository) pRepository).getRepository() : pRepository;
  }

  /** The item as its unsecured repository holds it; the repositories here hand out those items. */
  public static RepositoryItem getUnwrappedRepositoryItem(RepositoryItem pItem) throws RepositoryException {
    return pItem;
  }

  /** Takes a property out of every category of a view. */
  public static void removePropertyFromView(String pPropertyName,
                                            atg.remote.assetmanager.editor.model.PropertyCategoryAssetViewState pView) {
    for (atg.remote.assetmanager.editor.model.PropertyCategoryState category : pView.getPropertyCategoryStates()) {
      for (java.util.Iterator<atg.remote.assetmanager.editor.model.PropertyState> states = category.getPropertyStates().iterator(); states.hasNext(); ) {
        atg.remote.assetmanager.editor.model.PropertyState state = states.next();
        if (state.getDescriptor() != null && pPropertyName.equals(state.getDescriptor().getPropertyName()))
          states.remove();
      }
    }
  }

  /** The default value of a property of a type, or null. */
  public static Object getDefaultValue(RepositoryItemDescriptor pType, String pPropertyName) {
    Object property = pType.getPropertyDescriptor(pPropertyName);
    if (!(property instanceof atg.adapter.gsa.GSAPropertyDescriptor))
      return null;
    atg.adapter.gsa.GSAPropertyDescriptor descriptor = (atg.adapter.gsa.GSAPropertyDescriptor) property;
    return descriptor.toValue(descriptor.getDefaultValue());
  }

  /** The type of a type name <code>&lt;repository path or name&gt;:&lt;item type&gt;</code>, or null. */
  private static RepositoryItemDescriptor fullType(String pFullType) throws RepositoryException {
    int colon = pFullType.lastIndexOf(':');
    Repository repository = colon < 0 ? null : getRepositoryFromNameOrPath(pFullType.substring(0, colon));
    return repository == null ? null : repository.getItemDescriptor(pFullType.substring(colon + 1));
  }

  /**
   * True when the first type (<code>&lt;repository path or name&gt;:&lt;item type&gt;</code>) is
   * the second or a subtype of it, in the same repository.
   */
  public static boolean isChildType(String pType, String pParentType) throws RepositoryException {
    RepositoryItemDescriptor type = fullType(pType);
    RepositoryItemDescriptor parent = fullType(pParentType);
    return type != null && parent != null
        && type.getRepository().getRepositoryName().equals(parent.getRepository().getRepositoryName())
        && RepositoryUtils.isTypeOfItemDesc(type, parent);
  }

  /** The item mapping of an asset's type. */
  public static MappedItem getItemMapping(AssetWrapper pAsset) throws RepositoryException, ItemMappingException {
    RepositoryItem item = getAssetRepositoryItem(pAsset);
    return ViewMappingService.getViewMappingService().getMappedItem(getRepositoryPath(item.getRepository()),
        item.getItemDescriptor().getItemDescriptorName());
  }

  /** The type of the beans a property holds, or null when it cannot be told. */
  public static DynamicBeanInfo getPropertyBeanInfo(DynamicPropertyDescriptor pProperty) {
    try {
      return pProperty.getPropertyBeanInfo();
    }
    catch (IntrospectionException e) {
      return null;
    }
  }

  /** The type of the items a property holds: a reference's, or the one its uiStringIdType names for an id. */
  private static RepositoryItemDescriptor referencedType(DynamicPropertyDescriptor pProperty) throws RepositoryException {
    if (getPropertyBeanInfo(pProperty) instanceof RepositoryItemDescriptor)
      return (RepositoryItemDescriptor) getPropertyBeanInfo(pProperty);
    Object idType = pProperty.getValue("uiStringIdType");
    return idType == null ? null : fullType(idType.toString());
  }

  /** The property of a dotted path (each part but the last a reference or an id of a typed item), or null. */
  public static DynamicPropertyDescriptor getPropertyDescriptor(RepositoryItemDescriptor pType, String pPath)
      throws RepositoryException {
    RepositoryItemDescriptor type = pType;
    DynamicPropertyDescriptor property = null;
    for (String name : pPath.split("\\.")) {
      property = type == null ? null : type.getPropertyDescriptor(name);
      if (property == null)
        return null;
      type = referencedType(property);
    }
    return property;
  }

  /** The value of a dotted property path; an id of a typed item leads to that item. */
  public static Object getPropertyValue(RepositoryItem pItem, String pPath) throws RepositoryException {
    Object value = pItem;
    DynamicPropertyDescriptor property = null;
    for (String name : pPath.split("\\.")) {
      if (value instanceof String && property != null) {
        RepositoryItemDescriptor type = referencedType(property);
        value = type == null ? null : type.getRepository().getItem((String) value, type.getItemDescriptorName());
      }
      if (!(value instanceof RepositoryItem))
        return null;
      RepositoryItem item = (RepositoryItem) value;
      property = item.getItemDescriptor().getPropertyDescriptor(name);
      value = item.getPropertyValue(name);
    }
    return value;
  }

  /** The component path of a repository. */
  public static String getRepositoryPath(Repository pRepository) {
    return pRepository instanceof GenericService ? ((GenericService) pRepository).getAbsoluteName() : null;
  }

  public static TypeDescriptor getTypeDescriptor(RepositoryItemDescriptor pType) {
    return new TypeDescriptor(getRepositoryPath(pType.getRepository()), pType.getItemDescriptorName(),
        pType.getBeanDescriptor().getDisplayName());
  }

  private static void addSubTypes(GSAItemDescriptor pType, List<TypeDescriptor> pTypes) {
    for (GSAItemDescriptor subType : pType.getSubTypeDescriptors()) {
      pTypes.add(getTypeDescriptor(subType));
      addSubTypes(subType, pTypes);
    }
  }

  /** The type and (when pIncludeSelf) all its subtypes. */
  public static List<TypeDescriptor> getSubTypes(RepositoryItemDescriptor pType, boolean pIncludeSelf) {
    List<TypeDescriptor> types = new ArrayList<>();
    if (pIncludeSelf)
      types.add(getTypeDescriptor(pType));
    if (pType instanceof GSAItemDescriptor)
      addSubTypes((GSAItemDescriptor) pType, types);
    return types;
  }

  /**
   * The subtypes of a type named <code>&lt;repository path or name&gt;:&lt;item type&gt;</code>,
   * all levels down, and the type itself when pIncludeSelf.
   */
  public static List<TypeDescriptor> getSubTypeNamesForFullType(String pFullType, boolean pIncludeSelf)
      throws RepositoryException {
    RepositoryItemDescriptor type = fullType(pFullType);
    if (type == null)
      throw new RepositoryException("No item type " + pFullType);
    return getSubTypes(type, pIncludeSelf);
  }
}
