// Stand-in for the host platform's class: how the editor shows an item type, as shown to the user.
package atg.web.viewmapping;

import java.util.List;

/** A mapping's name, the path of its asset service (null: the default one) and its shown views. */
public class MappedItem {

  private final String mName;
  private final String mAssetServicePath;
  private final List<MappedItemView> mViewMappings;

  public MappedItem(String pName, String pAssetServicePath, List<MappedItemView> pViewMappings) {
    mName = pName;
    mAssetServicePath = pAssetServicePath;
    mViewMappings = pViewMappings;
  }

  public String getName() { return mName; }
  public String getAssetServicePath() { return mAssetServicePath; }
  public List getViewMappings() throws ItemMappingException { return mViewMappings; }
}
