// Stand-in for the host platform's interface: fills in the views of an item mapping.
package atg.web.viewmapping;

import atg.nucleus.Nucleus;
import atg.web.viewmapping.r2j.ItemMapping;
import atg.web.viewmapping.r2j.ItemViewMapping;

import java.util.List;
import java.util.Map;

public interface ItemMapper {
  /** Whether this mapper serves the object. */
  boolean canMap(Nucleus pNucleus, Object pObject);
  /** Whether this mapper serves the type of the repository at the path. */
  boolean canMap(Nucleus pNucleus, String pRepositoryPath, String pItemType);
  /** The views (tabs) of a mapping, as shown. */
  List getPopulatedItemViewMappings(ItemMapping pItemMapping) throws ItemMappingException;
  /** The property views of a view in a mode, by property name, as shown. */
  Map getPopulatedPropertyViews(ItemViewMapping pItemView, String pMode) throws ItemMappingException;
}
