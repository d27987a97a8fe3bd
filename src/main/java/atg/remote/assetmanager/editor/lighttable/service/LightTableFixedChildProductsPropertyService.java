/*
 * Adds a large icon URL to reference-collection property descriptors for the light table editor.
 * The superclass builds each descriptor state first; when the result is a reference collection,
 * the icon registry is asked for the large icon of the referenced item type in that descriptor's
 * repository. Any other descriptor state is returned as the superclass built it.
 */
package atg.remote.assetmanager.editor.lighttable.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyDescriptorState;
import atg.remote.assetmanager.editor.model.ReferenceCollectionPropertyDescriptorState;
import atg.remote.assetmanager.editor.service.AssetEditorInfo;
import atg.remote.assetmanager.editor.service.RepositoryAssetPropertyServiceImpl;
import atg.web.service.IconRegistry;
import atg.web.viewmapping.MappedPropertyView;

public class LightTableFixedChildProductsPropertyService extends RepositoryAssetPropertyServiceImpl {

  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/lighttable/service/LightTableFixedChildProductsPropertyService.java#3 $$Change: 1174377 $";


	  //-------------------------------------
	  protected PropertyDescriptorState
	    createPropertyDescriptorState(AssetEditorInfo pEditorInfo,
	                                  DynamicPropertyDescriptor pPropertyDesc,
	                                  MappedPropertyView pPropertyView)
	  {
	    PropertyDescriptorState result =
	      super.createPropertyDescriptorState(pEditorInfo,
	                                          pPropertyDesc,
	                                          pPropertyView);

	    // Only reference-collection states carry the repository path and item type that the icon
	    // lookup needs.
	    if (result instanceof ReferenceCollectionPropertyDescriptorState) {
	      ReferenceCollectionPropertyDescriptorState desc =
		(ReferenceCollectionPropertyDescriptorState) result;
	      IconRegistry.IconUrl iconUrl =
		getIconRegistry().getLargeIconUrl(desc.getRepositoryPath(), desc.getItemType(), "RepositoryItem");
	      // The relative URL goes into the descriptor's attribute map under this key, so the
	      // client side can read it with the other descriptor attributes.
	      desc.getAttributes().put("__LT_ICON_URL__", iconUrl.getRelativeUrl());
	    }

	    return result;
	  }
  }
