/*
 * Gives the asset editor a stacking rule's exclusions and applies edits to them.
 * createPropertyState sends a map holding the ids of the rules the edited rule excludes plus every
 * other stacking rule, found by an RQL query over the rule's own item type. applyPropertyUpdate
 * reads back a map of rule id to Boolean and adds or removes the exclusion in both rules'
 * excludedStackingRules sets. Updates whose value is not a map go to the superclass.
 */
package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A service for handling the excluded stacking rules in the asset editor.
 */
public class StackingExclusivityPropertyService extends RepositoryAssetPropertyServiceImpl

{

  // ----------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/StackingExclusivityPropertyService.java#3 $$Change: 1174377 $";

  @Override
  public PropertyState createPropertyState(AssetEditorInfo pAssetEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor,
          MappedPropertyView pPropertyView) {

    // Create property state
    PropertyState propertyState = super.createPropertyState(pAssetEditorInfo, pPropertyDescriptor, pPropertyView);

    // Get the asset
    RepositoryItem item = null;
    // With one asset open, the value is built from the rule itself; with no asset wrapper, the
    // else branch gives empty lists instead.
    if (pAssetEditorInfo.getAssetWrapper() != null) {
      item = (RepositoryItem) pAssetEditorInfo.getAssetWrapper().getAsset();

      
      List<Map<String, Object>> allRules = new ArrayList<Map<String, Object>>();
      for (RepositoryItem rule : getAllStackingRules(item)) {
        // The rule being edited is left out of the choices, and the id match ignores case, so
        // "sr100" and "SR100" count as the same rule.
        if (!rule.getRepositoryId().equalsIgnoreCase(item.getRepositoryId())) {
          Map<String, Object> ruleMap = new HashMap<String, Object>();
          ruleMap.put("repositoryId", rule.getRepositoryId());
          ruleMap.put("displayName", rule.getPropertyValue("displayName"));
          allRules.add(ruleMap);
        }
      }
      List<String> excludedStackingRuleIds = new ArrayList<String>();
      // Exclusions are reduced to plain ids so the editor can match them against the repositoryId
      // entries in allRules.
      Collection<RepositoryItem> excludedRules = (Collection<RepositoryItem>) item.getPropertyValue("excludedStackingRules");
      for (RepositoryItem rule  : excludedRules) {
        excludedStackingRuleIds.add(rule.getRepositoryId());
      }
      
      Map<String, Object> propertyValue = new HashMap<String, Object>();
      propertyValue.put("excludedStackingRuleIds", excludedStackingRuleIds);
      propertyValue.put("allRules", allRules);

      // An unsaved (transient) rule gets no displayName key at all, so the editor must handle its
      // absence.
      if (!item.isTransient()) {
        propertyValue.put("displayName", item.getItemDisplayName());
      }

      propertyState.setValue(propertyValue);      
    } else { // Multi-edit case
      // Multi-edit still gets both keys, with empty lists, so the editor reads the same map shape
      // in either case.
      Map<String, Object> multiEditPropertyValue = new HashMap<String, Object>();
      multiEditPropertyValue.put("excludedStackingRuleIds", new ArrayList<String>());
      multiEditPropertyValue.put("allRules", new ArrayList<String>());
      propertyState.setValue(multiEditPropertyValue);
    }

    return propertyState;
  }

  /**
   * Any non-null update counts as a modification, whatever its content.
   */
  protected boolean isModifiedPropertyUpdate(AssetEditorInfo pAssetEditorInfo, RepositoryItem pItem,
          PropertyUpdate pPropertyUpdate) {
    
    return pPropertyUpdate != null;
  }



  /**
   * Applies property updates by updating all relevant relationships to the 
   * stacking rule being edited.
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pAssetEditorInfo, PropertyUpdate pPropertyUpdate) {
    
    // This assumes a single asset is open, because the wrapper is dereferenced without a check.
    RepositoryItem item = (RepositoryItem) pAssetEditorInfo.getAssetWrapper().getAsset();
    MutableRepository repository = (MutableRepository) item.getRepository();
    
    // Only a map value is handled here; anything else, including a null update, goes to the
    // superclass.
    if (pPropertyUpdate != null && 
        pPropertyUpdate.getPropertyValue() instanceof Map) {
      
      try {
        MutableRepositoryItem mutableItem =  repository.getItemForUpdate(item.getRepositoryId(), "stackingRule");
        Set<RepositoryItem> excludedStackingRules = (Set<RepositoryItem>)mutableItem.getPropertyValue("excludedStackingRules");
        
        // update exclude stacking rule boolean flags here
        Map<String, Boolean> updates = (Map<String, Boolean>)pPropertyUpdate.getPropertyValue();
        
        // Each key is the id of another stacking rule. For example, {"sr2": false} adds sr2 to
        // this rule's set and this rule to sr2's set, while {"sr2": true} removes both links, so
        // the exclusion stays two-way.
        for (String id : updates.keySet()) {
          // get the stacking rule to add to excluded rules
          MutableRepositoryItem exclusionToEdit = repository.getItemForUpdate(id, "stackingRule");
          Set<RepositoryItem> excludedRules = (Set<RepositoryItem>)exclusionToEdit.getPropertyValue("excludedStackingRules");
          
          // Check if the exclusion is enabled or disabled and add/remove from relevant properties
          if (updates.get(id)) {
            // if the rule is being enabled, remove it
            excludedStackingRules.remove(exclusionToEdit);
            excludedRules.remove(item);
          } else {
            // if the rule is being disabled, add it
            excludedStackingRules.add(exclusionToEdit);
            excludedRules.add(item);     
          }
        }
              
        repository.updateItem(mutableItem);
        
      } catch (RepositoryException e) {
        if (isLoggingError()) {
          logError("Error updating exclusions for Stacking Rule: "
                   +item.getRepositoryId(), e);
        }
        // A repository failure is logged and also recorded as an error against the edited
        // property, so the editor can show it to the user.
        pAssetEditorInfo.getAssetService().addError(pPropertyUpdate.getPropertyName(),
                   "Error updating exclusions for Stacking Rule: " +item.getRepositoryId());
      }
      
      
    } else {
      super.applyPropertyUpdate(pAssetEditorInfo, pPropertyUpdate);
    }
    
  }

  /**
   * Returns a list of all stacking rules.
   * @param pStackingRule the stacking rule being edited
   * @return all declared stacking rules
   */
  private List<RepositoryItem> getAllStackingRules(
      RepositoryItem pStackingRule) {
    
    // The repository
    Repository repo = pStackingRule.getRepository();
    
    // "ALL" takes no parameters and returns every item in the view, sorted by displayName for the
    // editor's list.
    String rql = "ALL ORDER BY displayName";
    RepositoryItem[] items = null;

    try {
      // The view uses the edited rule's own item descriptor, so only rules of that item type are
      // listed.
      String itemType = pStackingRule.getItemDescriptor().getItemDescriptorName();
      RepositoryView view = repo.getView(itemType);
      
      // Parse the rql statement
      RqlStatement statement =
        RqlStatement.parseRqlStatement(rql);
      items = statement.executeQuery(view,
                                     new Object[] {});

    } catch (RepositoryException e) {
      if (isLoggingError()) {
        logError("Error generating list of stacking rules");
      }
    } // try

    // If the query fails, items stays null and an empty list is returned, so the caller can still
    // loop over the result.
    if (items != null) {
      return new ArrayList<RepositoryItem>(Arrays.asList(items));
    } else {
      return new ArrayList<RepositoryItem>();
    }
  }

}
