// Stand-in for the host platform's class: finds the item mapping of an asset type.
package atg.web.viewmapping;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.web.viewmapping.r2j.ItemMapping;
import atg.web.viewmapping.r2j.ItemViewMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured item mappings. The mapping of a type is the one for that type of the same
 * repository, or else for its nearest supertype; its mapper decides which views and properties
 * are shown. Also names the services used where a mapping names none.
 */
public class ViewMappingService extends GenericService {

  public static final String PATH = "/atg/web/viewmapping/ViewMappingService";

  private List<ItemMapping> mItemMappings = new ArrayList<>();
  private ItemMapper mDefaultMapper;
  private String mDefaultAssetServicePath;
  private String mDefaultViewServicePath;
  private String mDefaultPropertyServicePath;

  public static ViewMappingService getViewMappingService() {
    return (ViewMappingService) ServiceUtils.resolveName(PATH);
  }

  public List<ItemMapping> getItemMappings() { return mItemMappings; }
  public void setItemMappings(List<ItemMapping> pItemMappings) { mItemMappings = pItemMappings; }
  public ItemMapper getDefaultMapper() { return mDefaultMapper; }
  public void setDefaultMapper(ItemMapper pDefaultMapper) { mDefaultMapper = pDefaultMapper; }
  /** The path of the asset service of types whose mapping names none. */
  public String getDefaultAssetServicePath() { return mDefaultAssetServicePath; }
  public void setDefaultAssetServicePath(String pPath) { mDefaultAssetServicePath = pPath; }
  /** The path of the view service of views whose mapping names none. */
  public String getDefaultViewServicePath() { return mDefaultViewServicePath; }
  public void setDefaultViewServicePath(String pPath) { mDefaultViewServicePath = pPath; }
  /** The path of the property service of properties whose mapping names none. */
  public String getDefaultPropertyServicePath() { return mDefaultPropertyServicePath; }
  public void setDefaultPropertyServicePath(String pPath) { mDefaultPropertyServicePath = pPath; }

  /** The mapping of that name, as shown, or null. */
  public MappedItem getMappedItem(String pName) throws ItemMappingException {
    for (ItemMapping mapping : mItemMappings) {
      if (mapping.getName().equals(pName))
        return populate(mapping);
    }
    return null;
  }

  /** The mapping of a type of a repository (path or name), as shown, or null. */
  public MappedItem getMappedItem(String pRepository, String pItemType) throws ItemMappingException {
    Repository repository = ServiceUtils.getRepositoryFromNameOrPath(pRepository);
    try {
      for (RepositoryItemDescriptor type = repository.getItemDescriptor(pItemType); type != null;
           type = ((GSAItemDescriptor) type).getSuperTypeDescriptor()) {
        for (ItemMapping mapping : mItemMappings) {
          Repository mapped = ServiceUtils.getRepositoryFromNameOrPath(mapping.getItemPath());
          if (mapping.getItemName().equals(type.getItemDescriptorName()) && mapped != null
              && mapped.getRepositoryName().equals(repository.getRepositoryName()))
            return populate(mapping);
        }
      }
    }
    catch (RepositoryException e) {
      throw new ItemMappingException(e.getMessage());
    }
    return null;
  }

  private MappedItem populate(ItemMapping pMapping) throws ItemMappingException {
    ItemMapper mapper = pMapping.getMapper() != null ? pMapping.getMapper() : mDefaultMapper;
    List<MappedItemView> views = new ArrayList<>();
    for (Object view : mapper.getPopulatedItemViewMappings(pMapping)) {
      ItemViewMapping viewMapping = (ItemViewMapping) view;
      Map<String, MappedPropertyView> properties = new LinkedHashMap<>();
      for (Object entry : mapper.getPopulatedPropertyViews(viewMapping, pMapping.getMode()).entrySet()) {
        Map.Entry<?, ?> property = (Map.Entry<?, ?>) entry;
        properties.put((String) property.getKey(),
            new MappedPropertyView((String) property.getKey(), (String) property.getValue()));
      }
      views.add(new MappedItemView(viewMapping.getId(), viewMapping.getDisplayName(), viewMapping.getViewService(), properties));
    }
    return new MappedItem(pMapping.getName(), pMapping.getAssetService(), views);
  }
}
