// Stand-in for the host platform's class: the item mapper of repository items.
package atg.web.viewmapping;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.r2j.ItemMapping;
import atg.web.viewmapping.r2j.ItemViewMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shows every configured view and property view of a mapping. */
public class RepositoryItemMapper extends GenericService implements ItemMapper {

  @Override
  public boolean canMap(Nucleus pNucleus, Object pObject) {
    return pObject instanceof RepositoryItem;
  }

  @Override
  public boolean canMap(Nucleus pNucleus, String pRepositoryPath, String pItemType) {
    Object repository = pNucleus.resolveName(pRepositoryPath, true);
    try {
      return repository instanceof Repository && ((Repository) repository).getItemDescriptor(pItemType) != null;
    }
    catch (RepositoryException e) {
      return false;
    }
  }

  /** A new list of the mapping's views. */
  @Override
  public List getPopulatedItemViewMappings(ItemMapping pItemMapping) throws ItemMappingException {
    return new ArrayList<>(pItemMapping.getViewMappings());
  }

  /** A new map of the view's property views. */
  @Override
  public Map getPopulatedPropertyViews(ItemViewMapping pItemView, String pMode) throws ItemMappingException {
    return new LinkedHashMap<>(pItemView.getPropertyViews());
  }

  /** Takes over the configured settings of another mapper; the base has none. */
  public void cloneConfiguredProperties(ItemMapper pItemMapper) {
  }
}
