// Stand-in for the host platform's class: the client's new property values of one view.
package atg.remote.assetmanager.editor.model;

import java.util.ArrayList;
import java.util.Collection;

public class PropertyEditorAssetViewUpdate extends AssetViewUpdate {

  private Collection<PropertyUpdate> mPropertyUpdates = new ArrayList<>();

  public Collection<PropertyUpdate> getPropertyUpdates() { return mPropertyUpdates; }
  public void setPropertyUpdates(Collection<PropertyUpdate> pPropertyUpdates) { mPropertyUpdates = pPropertyUpdates; }
}
