// Stand-in for the host platform's interface: the service of one property of an asset in the editor.
package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.web.viewmapping.MappedPropertyView;

public interface AssetPropertyService {
  /** The property's state; null hides the property. */
  PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDescriptor,
                                    MappedPropertyView pMappedPropertyView);
  boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate);
  void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate);
  void applyPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate);
}
