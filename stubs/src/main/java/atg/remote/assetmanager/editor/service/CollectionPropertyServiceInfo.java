// Stand-in for the host platform's class: what the editor keeps of a collection property while it is edited.
package atg.remote.assetmanager.editor.service;

import atg.remote.assetmanager.editor.model.CollectionPropertyColumnState;
import atg.remote.assetmanager.editor.model.ReferenceCollectionPropertyDescriptorState;

import java.util.List;

/** The grid columns, the working values, the page size and the descriptor of a collection property. */
public class CollectionPropertyServiceInfo {
  public int pageSize;
  public List<CollectionPropertyColumnState> columnInfo;
  public List propertyValue;
  public ReferenceCollectionPropertyDescriptorState collectionDescriptorInfo;
}
