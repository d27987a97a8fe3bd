// Stand-in for the host platform's interface: an asset as the client's lists show it.
package atg.remote.assetmanager.common.model;

import atg.remote.assetmanager.toolbar.model.OperationState;

import java.util.Collection;

public interface SimpleAsset {
  void setAssetURI(String pAssetURI);
  String getAssetURI();
  void setDisplayName(String pDisplayName);
  String getDisplayName();
  void setId(String pId);
  String getId();
  void setIcon(Object pIcon);
  Object getIcon();
  void setPossibleChildTypes(Collection<String> pTypes);
  Collection<String> getPossibleChildTypes();
  void setPossibleParentTypes(Collection<String> pTypes);
  Collection<String> getPossibleParentTypes();
  void setPossibleOperations(Collection<OperationState> pOperations);
  Collection<OperationState> getPossibleOperations();
}
