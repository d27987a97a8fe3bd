/*
 * Builds tree nodes for browsed assets as the parent browse manager does, then strips the file
 * extension from each node's label before returning it.
 */
package atg.remote.personalization;

import atg.core.util.StringUtils;
import atg.remote.assetmanager.browse.model.NodeState;
import atg.remote.assetmanager.browse.service.BrowseContext;
import atg.remote.assetmanager.browse.service.BrowseException;
import atg.remote.assetmanager.browse.service.gsa.GSABrowseManager;
import atg.remote.assetmanager.browse.service.gsa.beans.ListDefinition;

/**
 * Browse Manager for removing the file extension from tree node labels
 *
 */
public class PersonalizationBrowseManager extends GSABrowseManager {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/personalization/PersonalizationBrowseManager.java#3 $$Change: 1174377 $";
	
	@Override
	public NodeState createNodeStateForAsset(Object pObject, ListDefinition pListDef, BrowseContext pContext, String pNodeId, String pLocation)throws BrowseException {
		NodeState ns = super.createNodeStateForAsset(pObject, pListDef, pContext, pNodeId, pLocation);
		// Only the label is rewritten after the parent builds the node, so every other value the
		// parent set on it is kept.
		ns.setLabel(StringUtils.removeExtension(ns.getLabel()));
		return ns;
	}
}
