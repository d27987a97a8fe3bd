// Stand-in for the host platform's class: a group of properties in a view.
package atg.remote.assetmanager.editor.model;

import java.util.ArrayList;
import java.util.List;

public class PropertyCategoryState {

  private String mDisplayName;
  private List<PropertyState> mPropertyStates = new ArrayList<>();

  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  public List<PropertyState> getPropertyStates() { return mPropertyStates; }
  public void setPropertyStates(List<PropertyState> pPropertyStates) { mPropertyStates = pPropertyStates; }
}
