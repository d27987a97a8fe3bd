// Stand-in for the host platform's class: a view that shows groups of properties.
package atg.remote.assetmanager.editor.model;

import java.util.ArrayList;
import java.util.List;

public class PropertyCategoryAssetViewState extends AssetViewState {

  private List<PropertyCategoryState> mPropertyCategoryStates = new ArrayList<>();

  public List<PropertyCategoryState> getPropertyCategoryStates() { return mPropertyCategoryStates; }
  public void setPropertyCategoryStates(List<PropertyCategoryState> pStates) { mPropertyCategoryStates = pStates; }
}
