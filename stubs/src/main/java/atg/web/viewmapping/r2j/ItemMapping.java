// Stand-in for the host platform's class: how the editor shows an item type.
package atg.web.viewmapping.r2j;

import atg.nucleus.GenericService;
import atg.web.viewmapping.ItemMapper;

import java.util.ArrayList;
import java.util.List;

/** The mapping of an item type: its asset service, its mapper and its views (tabs), in order. */
public class ItemMapping extends GenericService {

  private String mName;
  private String mItemPath;
  private String mItemName;
  private String mMode = "AssetManager.edit";
  private String mAssetService;
  private ItemMapper mMapper;
  private List<ItemViewMapping> mViewMappings = new ArrayList<>();

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  /** The path of the repository of the type. */
  public String getItemPath() { return mItemPath; }
  public void setItemPath(String pItemPath) { mItemPath = pItemPath; }
  /** The item type. */
  public String getItemName() { return mItemName; }
  public void setItemName(String pItemName) { mItemName = pItemName; }
  public String getMode() { return mMode; }
  /** The path of the asset service of the type. */
  public String getAssetService() { return mAssetService; }
  public void setAssetService(String pAssetService) { mAssetService = pAssetService; }
  public ItemMapper getMapper() { return mMapper; }
  public void setMapper(ItemMapper pMapper) { mMapper = pMapper; }
  public List<ItemViewMapping> getViewMappings() { return mViewMappings; }
  public void setViewMappings(List<ItemViewMapping> pViewMappings) { mViewMappings = pViewMappings; }
}
