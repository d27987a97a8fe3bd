package atg.remote.promotion.expreditor.psc;

import atg.commerce.catalog.custom.CatalogProperties;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.expreditor.common.service.ExpressionEditorService;
import atg.remote.promotion.expreditor.PromotionProperty;
import atg.remote.promotion.template.eventHandlers.EventHandler;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.ElementStates;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.ListSupportUtils;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.PropertyTokenExpression;
import atg.ui.expreditor.TokenExpression;
import atg.ui.repository.model.RepositoryManager;
import atg.web.expreditor.ExpressionModelProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Determines the PSC context id to add the repository id to, and marshals
 * the repository id onto the PSCExpressionModel.
 */
public class PSCEventHandler extends GenericService implements EventHandler
{

  // --------------------------------------------------
  // Constants
  // --------------------------------------------------


  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCEventHandler.java#3 $$Change: 1174377 $";
    
    /** The resource bundle name */
    private static final String RESOURCE_NAME =
      "atg.remote.promotion.expreditor.PromotionResources";

    /** The resource bundle */
    private static ResourceBundle mResourceBundle = LayeredResourceBundle.getBundle(RESOURCE_NAME,
        LangLicense.getLicensedDefault());
    
    /** Could not add message. */
    private static final String WARNING_PSC_COULD_NOT_ADD = "warning.psc.couldNotAdd";
    
    /** The name of the discountable property.*/
    protected String mDiscountableProperty;
    
    /** 
     * Sets the name of the discountable property
     * @param pDiscountableProperty Name of the discountable property
     */
    public void setDiscountableProperty(String pDiscountableProperty) {
      mDiscountableProperty = pDiscountableProperty;
    }
    
    /**
     * Gets the name of the discountable property (which is used to verify the discountable status of the asset).
     * @return Name of the discountable property.
     */
    public String getDiscountableProperty() {
      return mDiscountableProperty;
    }
    
    /** The catalog properties component */
    protected CatalogProperties mCatalogProperties = null;

    /** The RepositoryManager*/
    RepositoryManager mRepositoryManager;
    
    /**
     * Gets the catalog properties component
     * @return The catalogProperties
     */
    public CatalogProperties getCatalogProperties() {
      return mCatalogProperties;
    }

    /**
     * Sets the catalog properties
     * @param pCatalogProperties The catalogProperties to set
     */
    public void setCatalogProperties(CatalogProperties pCatalogProperties) {
      mCatalogProperties = pCatalogProperties;
    }
    
    /**
     * This is called by Nucleus to set the RepositoryManager. It's used to get repository item,
     * in order to verify whether the repository id that's added to PSC is non-discountable.
     * @param pRepositoryManager - The RepositoryManager
     */
    public void setRepositoryManager(RepositoryManager pRepositoryManager){
      mRepositoryManager = pRepositoryManager;
    }
    
    /**
     * Gets the RepositoryManager.
     * @return The RepositoryManager
     */
    public RepositoryManager getRepositoryManager(){
      return mRepositoryManager;
    }
    
      


  // --------------------------------------------------
  // Instance Variables
  // --------------------------------------------------

  /** the map id to grab the list of contexts associated with the expression */
  protected String mContextIdsMapId = "contextIds";

  /** the expression model provider  */
  protected ExpressionModelProvider mExpressionModelProvider;

  /** the Expression Editor Service */
  protected ExpressionEditorService mExpressionEditorService;

  /** the PSCExpressionTranslator */
  protected PSCExpressionTranslator mPSCExpressionTranslator;
  
  /** The Map of property canonical name to the repository path,
   * given as repositoryName:itemDescriptor.
   * Adding a new map entry here enables a new repository 
   * to participate in the PSC.
   */
  protected Map<String, String> mPropertyPrefixRepositoryPathMap;

  // ------------------------------------------------
  // Getters / Setters
  // ------------------------------------------------

  /**
   * Gets the Context Ids Map Id
   * @return the context ids map id.
   */
  public String getContextIdsMapId() {
    return mContextIdsMapId;
  }

  /**
   * Sets the Context Ids Map Id
   * @param pContextIdsMapId  Context Ids Map Id.
   */
  public void setContextIdsMapId(String pContextIdsMapId) {
    mContextIdsMapId = pContextIdsMapId;
  }

  /**
   * Gets the expression model provider
   * @return the expression model provider
   */
  public ExpressionModelProvider getExpressionModelProvider() {
    return mExpressionModelProvider;
  }

  /**
   * Sets the expression model provider
   * @param pExpressionModelProvider expression model provider.
   */
  public void setExpressionModelProvider(ExpressionModelProvider pExpressionModelProvider) {
    mExpressionModelProvider = pExpressionModelProvider;
  }

  /**
   * Gets the Expression editor service
   * @return the expression editor service.
   */
  public ExpressionEditorService getExpressionEditorService() {
    return mExpressionEditorService;
  }

  /**
   * Sets the expression editor service
   * @param pExpressionEditorService the expression editor service.
   */
  public void setExpressionEditorService(ExpressionEditorService pExpressionEditorService) {
    mExpressionEditorService = pExpressionEditorService;
  }

  /**
   * Gets the PSC expression translator
   * @return the psc expression translator.
   */
  public PSCExpressionTranslator getPSCExpressionTranslator() {
    return mPSCExpressionTranslator;
  }

  /**
   * Sets the psc expression translator
   * @param pPSCExpressionTranslator the psc expression translator.
   */
  public void setPSCExpressionTranslator(PSCExpressionTranslator pPSCExpressionTranslator) {
    mPSCExpressionTranslator = pPSCExpressionTranslator;
  }
  
  /**
   * Returns the Map of property canonical name to the repository path,
   * given as repositoryName:itemDescriptor.
   * Adding a new map entry here enables a new repository 
   * to participate in the PSC.
   *       
   * @return the mPropertyPrefixRepositoryPathMap
   */
  public Map<String, String> getPropertyPrefixRepositoryPathMap() {
    return mPropertyPrefixRepositoryPathMap;
  }

  /**
   * Sets the Map of property canonical name to the repository path,
   * given as repositoryName:itemDescriptor.
   * Adding a new map entry here enables a new repository 
   * to participate in the PSC.
   *       
   * @param pPropertyPrefixRepositoryPathMap the mPropertyPrefixRepositoryPathMap to set
   */
  public void setPropertyPrefixRepositoryPathMap(
      Map<String, String> pPropertyPrefixRepositoryPathMap) {
    // Keys are property canonical names from PromotionProperty.getCanonicalName(). Values must
    // have the form "repositoryName:itemDescriptor" and equal the keys of the event map, since
    // they are used to look up pending ids there and are split on ":".
    mPropertyPrefixRepositoryPathMap = pPropertyPrefixRepositoryPathMap;
  }

  // --------------------------------------------------
  // Helper Methods
  // --------------------------------------------------
  /**
   * Handles the scenario where assets are added to the PSC.
   * For each of the contextIds that select repository items, it adds the ids to the
   * expression token, creating new expressions while assets are left over.
   */
  @Override
  public ElementStates processEvent(ElementState pPSCElementState,
      Object pEventObj) throws Exception
  {
    // Validation is off unless the element XML turns it on.
    boolean validateNonDiscountable = false; // default
    try
    {
      Map<String, Object> pscInfoMap = null;
      List<String> contextIds        = null;
      Map<String, String> assetInfoMap   = new HashMap<String, String>();
      Object errors                  = null;
      Map<String, Object> warningMap = null;
      Map<String, String> warningMessagesMap = new HashMap<String, String>();
      CatalogProperties catalogProperties = getCatalogProperties();
      
      // grab the attribute if its set in the xml file.
      if(pPSCElementState.getElementXML() != null){
          Document elementDoc = pPSCElementState.getElementXML();
          Element xmlElement = (Element) elementDoc.getFirstChild();
          String validateNonDiscountableStringValue = xmlElement.getAttribute("validateNonDiscountable");
          // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
          // attribute or any other value keeps validation off. The attribute is read from the
          // first child node of the element XML.
          validateNonDiscountable = Boolean.parseBoolean(validateNonDiscountableStringValue);
      }
     

      //get the value 
      if (pPSCElementState != null) {
        pscInfoMap = (Map<String, Object>) pPSCElementState.getValue();
      }  
      // nothing to do without an event object
      if(null == pEventObj) 
      {
        if (isLoggingDebug()){
          logDebug("Empty event object, no assets to process");
        }
        // A null event returns null rather than an empty ElementStates.
        return null;
      }

      // grab the assets
      Map<String, String> eventObjMap = (Map<String, String>)pEventObj;
      // The event maps a repository path (repositoryName:itemDescriptor) to a comma-separated id
      // list. It is copied into assetInfoMap so placed paths can be removed without touching the
      // caller's map.
      Iterator<Entry<String, String>> assetEntries = eventObjMap.entrySet().iterator();
      
      //put into a map
      while(assetEntries.hasNext())
      {
        Entry<String,String> assetInfo = assetEntries.next();
        assetInfoMap.put(assetInfo.getKey(), assetInfo.getValue());
      }  

      // When the state has no value, nothing is changed and null is returned from the end of the
      // method.
      if (pscInfoMap != null)
      {
        // get the current context ids
        contextIds = (List <String>)pscInfoMap.get(getContextIdsMapId());

        // if no previously selected expressions, then create new ones
        if ((null == contextIds) || (contextIds.size() == 0))
        {
          // With no saved expressions, one new expression is made per non-blank asset path;
          // getModel(null) supplies the fresh model whose context id is recorded.
          contextIds = new ArrayList<String>();
          // create a new expression for every asset
          Iterator<String>differentAssetTypes = assetInfoMap.keySet().iterator();
          while(differentAssetTypes.hasNext())
          {
            String assetPathKey = differentAssetTypes.next();
            
            // Blank asset path keys get no expression.
            if((null == assetPathKey) || (assetPathKey.trim().equals(""))) continue;
            
            // create a new expression
            PSCExpressionModel model = (PSCExpressionModel)
              getPSCExpressionTranslator().getExpressionModelProvider().getModel(null);
            // add it
            contextIds.add(model.getContextId());
          }
        }
        Map<String, Object> contextIdsMap = new HashMap<String, Object>(pscInfoMap);
        Expression currentExpression = null;
        //Loop through all the expressions and fill up all the ids. 
          boolean expressionUpdated  = false;
          boolean invalidRepositoryPath = false;
          String addedContextId = null;
        // Each pass visits every context id, then appends one new expression if assets remain; the
        // next pass fills that expression through the choiceIndex == 0 branch. The loop repeats
        // while nothing has been placed in the pass or any asset path is still in assetInfoMap,
        // unless an invalid path stopped it.
        do{
          expressionUpdated = false;
          // add to asset to each contextId
          for(String contextId : contextIds)
          {
            // based on the context id, grab the sesmodel
            currentExpression = getPSCExpressionTranslator().getExpressionModelProvider().getModel(contextId).getRootExpression();

            ChoiceExpression expression = (ChoiceExpression)currentExpression.getElement("psc-property");

            int choiceIndex = expression.getChoiceIndex();
            
            // a chosen property beyond index 0 is a repository prop.
            if(choiceIndex > 0)
            {
              //Check if the property name matches with the desired repository.
              List<Expression> elements = expression.getElements();
              PropertyTokenExpression tokenExpression = (PropertyTokenExpression)elements.get(choiceIndex);
              PromotionProperty propertyDesc = (PromotionProperty)tokenExpression.getPropertyDescriptor();
              String canonicalName = propertyDesc.getCanonicalName();
               //if this property is present in the mapping, then that means it 
              //is a match and we need to add the new asset to the PSC at this path.
              
              if(mPropertyPrefixRepositoryPathMap.containsKey(canonicalName))
              {
                String assetPath = mPropertyPrefixRepositoryPathMap.get(canonicalName);
                String assetIds = assetInfoMap.get(assetPath);
                ChoiceExpression valueExpression = (ChoiceExpression)currentExpression.getElement("comparison-rhs").getElement("value-expr");
                
                // The current value keeps ids chosen earlier, so the new ids are merged into it
                // rather than replacing it.
                String value = getPSCExpressionTranslator().getStringValue(valueExpression);

                // Add the assets to the current repo-id value expression
                if(assetIds != null)
                {
                  // Ids are split on commas and each one is trimmed before it is appended.
                  String[] assetIdTokens = assetIds.split(",");
                  
                  for(String assetToken : assetIdTokens)
                  {
                    if(null == value) 
                    {
                      value = assetToken.trim();
                    }
                    else
                    {
                      // An id is appended only if it is not already one of the value's ids; a
                      // null value starts from the first trimmed id, and an empty value gets no
                      // leading comma. Example: value "s1,s2" with assetIds "s2,s3" gives
                      // "s1,s2,s3".
                      if(!Arrays.asList(value.split("\\s*,\\s*")).contains(assetToken.trim()))
                      {
                        if ("".equals(value))
                        {
                          value += assetToken.trim();
                        }
                        else
                        {
                          value += ("," + assetToken.trim());
                        }
                      }
                    }
                  }
                  // The whole merged value is written back, not just the ids from this event.
                  getExpressionEditorService().updateToken(contextId, 
                                                           valueExpression.getElement("repository-id-value-expr").getIdentifier(),
                                                           value);
                  // remove processed assets from repositoryId Map
                  assetInfoMap.remove(assetPath);
                  // This flag drives the loop condition and the invalid-path check below.
                  expressionUpdated = true;
                }
                
              // Validation covers the whole value, including ids selected before this event, and
              // runs for every mapped expression on every pass even when this event brought no ids
              // for its path. warningMessagesMap is keyed by context id, so a later pass replaces
              // a warning instead of adding a second one.
              String[] items = null;
              if(value != null)
              {
                items = value.split(",");
              }
                
              if (items != null && validateNonDiscountable) {
                String warningMessage = "";
                String itemDesc = "";
                String repName = "";
                RepositoryItem repositoryItem = null;
                List<NonDiscountableItem> nonDiscountableItems = new ArrayList<NonDiscountableItem>();
                // Check if the repository item is non discountable. Add a warning if so.
                for(String item : items){
                  // The path is split as repositoryName:itemDescriptor; index 0 picks the
                  // repository and index 1 the item descriptor. Example: "repo:sku" looks the id
                  // up in repository "repo" as a "sku".
                  String[] repositoryNameAndItemDescriptor = assetPath.split(":");
                  repName = repositoryNameAndItemDescriptor[0];
                  // With validation on, mRepositoryManager must be set; the repository is looked
                  // up once per id.
                  Repository rep = mRepositoryManager.getRepository(repName);
                  String id = item;
                  itemDesc = repositoryNameAndItemDescriptor[1];
                  repositoryItem = rep.getItem(id,
                      itemDesc);
                      // Items whose descriptor lacks the discountable property are never flagged.
                      // When the descriptor also has the parent-products property, a single parent
                      // decides: an explicit false on the parent flags the item, otherwise the
                      // item's own value decides. A single parent without the discountable
                      // property leaves the item unflagged whatever its own value.
                      if (repositoryItem.getItemDescriptor().hasProperty(getDiscountableProperty())) 
                      {
                        // The parent-products property name comes from catalogProperties, which
                        // must be set when validation is on.
                        if(repositoryItem.getItemDescriptor().hasProperty(catalogProperties.getParentProductsPropertyName()))
                        {
                          // Check if this sku is the child of non discountable parent product.
                          // If so add the sku to the non discountable items list.
                          Set<RepositoryItem> parentProducts = (Set)repositoryItem.getPropertyValue(catalogProperties.getParentProductsPropertyName());
                           // A null parent set flags nothing, even if the item's own value is
                           // false.
                           if(parentProducts != null)
                           {
                             // If there is only one parent, check for the discountable value at the parent.
                            if(parentProducts.size() == 1)
                            {
                              for (RepositoryItem product : parentProducts) 
                              {
                                if(product.getItemDescriptor().hasProperty(getDiscountableProperty()))
                                {
                                  Boolean parentProductdiscountable = (Boolean) product.getPropertyValue(getDiscountableProperty());
                                  if(parentProductdiscountable != null && !parentProductdiscountable)
                                  {
                                    if(isLoggingDebug()){
                                      logDebug("Found non discountable parent product adding sku to the non-discountable items list" + product);
                                    }
                                    // While forcing the sku to be non discountable, we need to pass the sku items displayname instead of parent product's
                                    NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                    nonDiscountableItems.add(nonDiscountableItem);
                                  }
                                  else
                                  {
                                    // A null own value counts as discountable; only an explicit
                                    // false flags the item.
                                    Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                    if (discountable != null && !discountable) {
                                      NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                      nonDiscountableItems.add(nonDiscountableItem);
                                    }
                                  }
                                }
                              }
                            }
                            else
                            {
                              // otherwise the sku is non discountable only if all of its parents are.
                              int nonDicountableParentCount = 0;
                              for (RepositoryItem product : parentProducts) 
                              {
                                if(product.getItemDescriptor().hasProperty(getDiscountableProperty()))
                                {
                                  Boolean parentProductdiscountable = (Boolean) product.getPropertyValue(getDiscountableProperty());
                                  if(parentProductdiscountable != null && !parentProductdiscountable)
                                  {
                                    nonDicountableParentCount++;
                                    if(isLoggingDebug()){
                                      logDebug("Found non discountable parent product" + product);
                                    }
                                  }
                                }
                              }
                              // The item is flagged only when every parent is explicitly false; a
                              // parent missing the property or holding null counts as
                              // discountable. Example: three parents with two false give 2 != 3,
                              // so the item's own value decides. An empty parent set flags nothing.
                              if(!parentProducts.isEmpty() && nonDicountableParentCount == parentProducts.size()){
                                // While forcing the sku to be non discountable, we need to pass the sku items displayname instead of parent product's
                                NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                nonDiscountableItems.add(nonDiscountableItem);
                              }
                              else
                              {
                                Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                if (discountable != null && !discountable) {
                                  NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                  nonDiscountableItems.add(nonDiscountableItem);
                                }
                              }
                            }
                          }
                        }
                      else 
                      {
                        Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                        if (discountable != null && !discountable) {
                          NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                          nonDiscountableItems.add(nonDiscountableItem);
                        }
                      }
                    }
                }
                if (!nonDiscountableItems.isEmpty()) 
                {
                  // The single-item message is used only when exactly one id was checked and it
                  // was flagged; one flagged id among several uses the multiple form. itemDesc and
                  // repositoryItem hold the last id checked, and since all ids share one asset
                  // path the descriptor name is the same for each.
                  if(nonDiscountableItems.size() == 1 && items.length == 1)
                  {
                    String userResource = ResourceUtils.getUserMsgResource(
                        "warning.nondiscountable.warning", 
                        RESOURCE_NAME,
                        ResourceUtils.getBundle(RESOURCE_NAME,
                            ServletUtil.getUserLocale()));
                    Object [] arg ={itemDesc};
                    if(repositoryItem != null){
                      arg = new Object[] {buildWarningMessage(nonDiscountableItems)};
                    }
                    warningMessage = MessageFormat.format(userResource, arg);
                    warningMessagesMap.put(contextId, warningMessage);
                  }
                  else
                  {
                    String userResource = ResourceUtils.getUserMsgResource(
                        "warning.nondiscountable.multipleWarning", 
                        RESOURCE_NAME,
                        ResourceUtils.getBundle(RESOURCE_NAME,
                            ServletUtil.getUserLocale()));
                    warningMessage = MessageFormat.format(userResource, buildWarningMessage(nonDiscountableItems));
                    warningMessagesMap.put(contextId, warningMessage);
                  }
                }
              }
              }
            }
            // no property chosen yet: pick the one mapped to the fetched assets
            else if(choiceIndex == 0)
              {
                List<PropertyTokenExpression> propTokenExprList = expression.getElements();
                // terminalIndex counts the visible property tokens (neither expert nor hidden) up
                // to and including the match, and that count is what the editor service receives,
                // while setChoiceIndex gets the raw list index j. Example: four property tokens
                // where index 1 is hidden and index 3 matches give j = 3 and terminalIndex = 3;
                // with none hidden, terminalIndex would be 4.
                int terminalIndex = 0; 
                for(int j = 0;j<propTokenExprList.size() ;j++)
                {
                TokenExpression tokenExpr = (TokenExpression)propTokenExprList.get(j);
                if(tokenExpr instanceof PropertyTokenExpression)
                {
                    PropertyTokenExpression propTokenExpr = (PropertyTokenExpression)tokenExpr;
                    PromotionProperty propertyDesc = (PromotionProperty)propTokenExpr.getPropertyDescriptor();
                    
                    //check if its expert or hidden
                    if(!(propertyDesc.isExpert() || propertyDesc.isHidden()))
                      terminalIndex++;
                    String propNamePrefix = propertyDesc.getCanonicalName();
                    if(mPropertyPrefixRepositoryPathMap.containsKey(propNamePrefix))
                    {
                      String assetPath = mPropertyPrefixRepositoryPathMap.get(propNamePrefix);
                      if(null != assetInfoMap.get(assetPath))
                      {
                        String assetIds = assetInfoMap.get(assetPath);
                        // Both updates are needed: setChoiceIndex changes the local model with the
                        // raw index, and updateChoice passes the visible-only count to the editor
                        // service.
                        expression.setChoiceIndex(j);
                        getExpressionEditorService().updateChoice(contextId, 
                                                                  propTokenExpr.getIdentifier(), ""+terminalIndex);
                          
                        // Adding asset to the repo-id value expr
                        ChoiceExpression valueExpression = (ChoiceExpression)currentExpression.getElement("comparison-rhs").getElement("value-expr");
                        // The value choice is set to 1 before the repository-id-value-expr token
                        // is filled. The ids are written as received, with no merge, since this
                        // expression had no property chosen before.
                        valueExpression.setChoiceIndex(1);
                        getExpressionEditorService().updateToken(contextId, 
                                                                 valueExpression.getElement("repository-id-value-expr").getIdentifier(),
                                                                 assetIds);
                        
                        if(validateNonDiscountable){
                            // Do nothing but check if the input skus are non-discountable
                          String[] assetIdTokens = ListSupportUtils.delimitedListToStringArray(assetIds);
                          String warningMessage = "";
                          String itemDesc = "";
                          String repName = "";
                          RepositoryItem repositoryItem = null;
                          List<NonDiscountableItem> nonDiscountableItems = new ArrayList<>();
                          // Check if the repository item is non discountable. Add a warning if so.
                          for(String assetToken : assetIdTokens){
                            String[] repositoryNameAndItemDescriptor = assetPath.split(":");
                            repName = repositoryNameAndItemDescriptor[0];
                            Repository rep = mRepositoryManager.getRepository(repName);
                            String id = assetToken;
                            itemDesc = repositoryNameAndItemDescriptor[1];
                            repositoryItem = rep.getItem(id,
                                itemDesc);
                                if (repositoryItem.getItemDescriptor().hasProperty(getDiscountableProperty())) {
                                if(repositoryItem.getItemDescriptor().hasProperty(catalogProperties.getParentProductsPropertyName()))
                                {
                                  // Check if this sku is the child of non discountable parent product.
                                  // If so add the sku to the non discountable items list.
                                  Set<RepositoryItem> parentProducts = (Set)repositoryItem.getPropertyValue(catalogProperties.getParentProductsPropertyName());
                                   if(parentProducts != null)
                                   {
                                     // If there is only one parent, check for the non discountable value at the parent.
                                    if(parentProducts.size() == 1)
                                    {
                                      for (RepositoryItem product : parentProducts) 
                                      {
                                        if(product.getItemDescriptor().hasProperty(getDiscountableProperty()))
                                        {
                                          Boolean parentProductdiscountable = (Boolean) product.getPropertyValue(getDiscountableProperty());
                                          if(parentProductdiscountable != null && !parentProductdiscountable)
                                          {
                                            if(isLoggingDebug()){
                                              logDebug("Found non discountable parent product adding sku to the non-discountable items list" + product);
                                            }
                                            // While forcing the sku to be non discountable, we need to pass the sku items displayname instead of parent product's
                                            NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                            nonDiscountableItems.add(nonDiscountableItem);
                                          }
                                          else
                                          {
                                            Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                            if (discountable != null && !discountable) {
                                              NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                              nonDiscountableItems.add(nonDiscountableItem);
                                            }
                                          }
                                        }
                                      }
                                    }
                                    else
                                    {
                                      // otherwise the sku is non discountable only if all of its parents are.
                                      int nonDicountableParentCount = 0;
                                      for (RepositoryItem product : parentProducts) 
                                      {
                                        if(product.getItemDescriptor().hasProperty(getDiscountableProperty()))
                                        {
                                          Boolean parentProductdiscountable = (Boolean) product.getPropertyValue(getDiscountableProperty());
                                          if(parentProductdiscountable != null && !parentProductdiscountable)
                                          {
                                            nonDicountableParentCount++;
                                            if(isLoggingDebug()){
                                              logDebug("Found non discountable parent product" + product);
                                            }
                                          }
                                        }
                                      }
                                      if(!parentProducts.isEmpty() && nonDicountableParentCount == parentProducts.size()){
                                        // While forcing the sku to be non discountable, we need to pass the sku items displayname instead of parent product's
                                        NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                        nonDiscountableItems.add(nonDiscountableItem);
                                      }
                                      else
                                      {
                                        Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                        if (discountable != null && !discountable) {
                                          NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                          nonDiscountableItems.add(nonDiscountableItem);
                                        }
                                      }
                                    }
                                  }
                                }
                              else 
                              {
                                Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                if (discountable != null && !discountable) {
                                  NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                  nonDiscountableItems.add(nonDiscountableItem);
                                }
                              }
                            }
                          }
                          if (!nonDiscountableItems.isEmpty()) 
                          {
                            if(nonDiscountableItems.size() == 1 && assetIdTokens.length == 1)
                            {
                              String userResource = ResourceUtils.getUserMsgResource(
                                  "warning.nondiscountable.warning", 
                                  RESOURCE_NAME,
                                  ResourceUtils.getBundle(RESOURCE_NAME,
                                      ServletUtil.getUserLocale()));
                              Object [] arg ={itemDesc};
                              if(repositoryItem != null){
                                // Unlike the merge branch, {0} here receives the "name(id)" text
                                // from buildWarningMessage.
                                arg = new Object[] {buildWarningMessage(nonDiscountableItems)};
                              }
                              warningMessage = MessageFormat.format(userResource, arg);
                              warningMessagesMap.put(contextId, warningMessage);
                            }
                            else
                            {
                              String userResource = ResourceUtils.getUserMsgResource(
                                  "warning.nondiscountable.multipleWarning", 
                                  RESOURCE_NAME,
                                  ResourceUtils.getBundle(RESOURCE_NAME,
                                      ServletUtil.getUserLocale()));
                              // Only {0} is supplied here, holding the "name(id)" list.
                              warningMessage = MessageFormat.format(userResource, buildWarningMessage(nonDiscountableItems));
                              warningMessagesMap.put(contextId, warningMessage);
                            }
                          }
                        }
                        // remove processed assets from repositoryId Map
                        assetInfoMap.remove(assetPath);
                        expressionUpdated = true;
                        // Only the first mapped property with pending assets is chosen, so one
                        // expression takes one repository path; other paths stay in assetInfoMap
                        // for later expressions.
                        break; 
                      }
                    }
                  }
              }
            // This fires only while no context id visited in this pass has taken any assets. It
            // then drops the expression appended for leftover assets, if any, and ends the call
            // with an error instead of the updated state.
            if(!expressionUpdated)
              {
                invalidRepositoryPath = true;
                contextIds.remove(addedContextId);
                // Leaving the for-each right after removing from contextIds is required; iterating
                // on after the removal would fail on a list whose iterator checks for concurrent
                // modification.
                break;
              }
            }
            
            
          } // end id for each
    
          // assets left over need another expression
          if((!expressionUpdated || !assetInfoMap.isEmpty()) && !invalidRepositoryPath)
          {
            // create a new expression
              PSCExpressionModel model = (PSCExpressionModel)getPSCExpressionTranslator().getExpressionModelProvider().getModel(null);
              // add it
              addedContextId = model.getContextId();
              contextIds.add(addedContextId);
          }
          
        }while((!expressionUpdated || !assetInfoMap.isEmpty()) && !invalidRepositoryPath);
        
        // On error the element state keeps its old value and no warnings are returned; only the
        // error message is set.
        if(invalidRepositoryPath)
        {
         //add error,
          if(isLoggingError()){
            logError("Could not add asset to PSC; invalid repository path configured.");
          }
          errors =  ResourceUtils.getUserMsgResource(WARNING_PSC_COULD_NOT_ADD, RESOURCE_NAME,
               ResourceUtils.getBundle(RESOURCE_NAME,
                ServletUtil.getUserLocale()));
        }
        else{
         // update the pscInfoMap
        contextIdsMap.put("contextIds", contextIds);
        // The context ids are stored under the literal key "contextIds" but read with
        // getContextIdsMapId(); the two match only while contextIdsMapId keeps its default.
        pPSCElementState.setValue(contextIdsMap);
        
        ArrayList<Object> warningList = null;
        if (warningMessagesMap.size() > 0)
        {
          if(warningMap == null)
          {
            warningMap = new HashMap<String, Object>();
          }
         
          // Warnings are shaped as element id -> one-item list holding {"warnings": [ {context id
          // -> message} ]}.
          Map<String, List<Object>> warningsHolderMap = new HashMap<String, List<Object>>();
          warningList = new ArrayList<Object>(1);
          warningList.add(warningMessagesMap);
          warningsHolderMap.put("warnings", warningList);
          List<Object> lst = new ArrayList<Object>(1);
          lst.add(warningsHolderMap);
          warningMap.put(pPSCElementState.getElementID(), lst);          
        }
        }
        
        ElementStates eStates = new ElementStates();
        if(null != errors){
          eStates.setErrors(errors);
        }
        if(null != warningMap){
          eStates.setWarnings(warningMap);
        }
        ArrayList<ElementState> listStates = new ArrayList<ElementState>();
        listStates.add(pPSCElementState);
        eStates.setElementStateList(listStates);
        return eStates;
      }
    }
    catch(Exception e)
    {
      if(isLoggingError())
      {
        logError(e);
      }
      // The exception is logged here and rethrown unchanged to the caller.
      throw e;
    }
    return null;
  }

  /**
   * Checks the repository ids already selected for each of the contextIds
   * and collects warnings for non-discountable items.
   */
     @Override
    public ElementStates processContextIds(ElementState pPSCElementState) throws Exception{
      boolean validateNonDiscountable = false; // default
      try
      {
        Map<String, Object> pscInfoMap = null;
        List<String> contextIds        = null;
        Map<String, List<Object>> warningMap = null;
        Map<String, String> warningMessagesMap = new HashMap<>();
        CatalogProperties catalogProperties = getCatalogProperties();
        
        // grab the attribute if its set in the xml file.
        if(pPSCElementState.getElementXML() != null){
            Document elementDoc = pPSCElementState.getElementXML();
            Element xmlElement = (Element) elementDoc.getFirstChild();
            String validateNonDiscountableStringValue = xmlElement.getAttribute("validateNonDiscountable");
            validateNonDiscountable = Boolean.parseBoolean(validateNonDiscountableStringValue);
        }
        //get the value 
        if (pPSCElementState != null) {
          pscInfoMap = (Map<String, Object>) pPSCElementState.getValue();
        }  
             
  
        // nothing to process without a value
        if (pscInfoMap == null)
        {
          // Without a value there is nothing to check, and null is returned.
          return null;
        }
        
        // get the current context ids
        contextIds = (List <String>)pscInfoMap.get(getContextIdsMapId());
        Map<String, Object> contextIdsMap = new HashMap<String, Object>(pscInfoMap);
        Expression currentExpression = null;
        
        // With no context ids the state value is not rewritten, and an ElementStates with no
        // warnings is still returned.
        if(contextIds != null)
        {
          boolean expressionUpdated  = false;
          for(String contextId : contextIds)
          {          
            currentExpression = 
              getPSCExpressionTranslator().getExpressionModelProvider().getModel(contextId).getRootExpression();
            ChoiceExpression expression = (ChoiceExpression)currentExpression.getElement("psc-property");
            // Only expressions whose chosen property is mapped are checked; those still at index 0
            // are skipped, and no expression is modified here.
            int choiceIndex = expression.getChoiceIndex();
            // a chosen property beyond index 0 is a repository prop.
            if(choiceIndex > 0)
            {
              //Check if the property name matches with the desired repository.
              List<Expression> elements = expression.getElements();
              PropertyTokenExpression tokenExpression = (PropertyTokenExpression)elements.get(choiceIndex);
              PromotionProperty propertyDesc = (PromotionProperty)tokenExpression.getPropertyDescriptor();
              String canonicalName = propertyDesc.getCanonicalName();
               //if this property is present in the mapping, then its 
              //selected ids are checked for non-discountable items.
              if(mPropertyPrefixRepositoryPathMap.containsKey(canonicalName))
              {
                String assetPath = mPropertyPrefixRepositoryPathMap.get(canonicalName);
                ChoiceExpression valueExpression = (ChoiceExpression)currentExpression.getElement("comparison-rhs").getElement("value-expr");
                
                String value = getPSCExpressionTranslator().getStringValue(valueExpression);
                String[] items = null;
                if(value != null)
                {
                  items = value.split(",");
                }
                
                if (items != null && validateNonDiscountable) {
                  String warningMessage = "";
                  String itemDesc = "";
                  String repName = "";
                  RepositoryItem repositoryItem = null;
                  List<NonDiscountableItem> nonDiscountableItems = new ArrayList<NonDiscountableItem>();
                  // Check if the repository item is non discountable. Add a warning if so.
                  for(String item : items){
                    String[] repositoryNameAndItemDescriptor = assetPath.split(":");
                    repName = repositoryNameAndItemDescriptor[0];
                    Repository rep = mRepositoryManager.getRepository(repName);
                    String id = item;
                    itemDesc = repositoryNameAndItemDescriptor[1];
                    repositoryItem = rep.getItem(id,
                        itemDesc);
                        if (repositoryItem.getItemDescriptor().hasProperty(getDiscountableProperty())) {
                        if(repositoryItem.getItemDescriptor().hasProperty(catalogProperties.getParentProductsPropertyName()))
                        {
                          // Check if this sku is the child of non discountable parent product.
                          // If so add the sku to the non discountable items list.
                          Set<RepositoryItem> parentProducts = (Set)repositoryItem.getPropertyValue(catalogProperties.getParentProductsPropertyName());
                           if(parentProducts != null)
                           {
                             // If there is only one parent, check for the discountable value at the parent.
                            if(parentProducts.size() == 1)
                            {
                              for (RepositoryItem product : parentProducts) 
                              {
                                if(product.getItemDescriptor().hasProperty(getDiscountableProperty()))
                                {
                                  Boolean parentProductdiscountable = (Boolean) product.getPropertyValue(getDiscountableProperty());
                                  if(parentProductdiscountable != null && !parentProductdiscountable)
                                  {
                                    if(isLoggingDebug()){
                                      logDebug("Found non discountable parent product adding sku to the non-discountable items list" + product);
                                    }
                                    // While forcing the sku to be non discountable, we need to pass the sku items displayname instead of parent product's
                                    NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                    nonDiscountableItems.add(nonDiscountableItem);
                                  }
                                  else
                                  {
                                    Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                    if (discountable != null && !discountable) {
                                      NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                      nonDiscountableItems.add(nonDiscountableItem);
                                    }
                                  }
                                }
                              }
                            }
                            else
                            {
                              // otherwise the sku is non discountable only if all of its parents are.
                              int nonDicountableParentCount = 0;
                              for (RepositoryItem product : parentProducts) 
                              {
                                if(product.getItemDescriptor().hasProperty(getDiscountableProperty()))
                                {
                                  Boolean parentProductdiscountable = (Boolean) product.getPropertyValue(getDiscountableProperty());
                                  if(parentProductdiscountable != null && !parentProductdiscountable)
                                  {
                                    nonDicountableParentCount++;
                                    if(isLoggingDebug()){
                                      logDebug("Found non discountable parent product" + product);
                                    }
                                  }
                                }
                              }
                              if(!parentProducts.isEmpty() && nonDicountableParentCount == parentProducts.size()){
                                // While forcing the sku to be non discountable, we need to pass the sku items displayname instead of parent product's
                                NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                nonDiscountableItems.add(nonDiscountableItem);
                              }
                              else
                              {
                                Object discountable = ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                                // Here a non-Boolean value is ignored by the instanceof test
                                // instead of being cast.
                                if (discountable instanceof Boolean && !((Boolean)discountable)) {
                                  NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                                  nonDiscountableItems.add(nonDiscountableItem);
                                }
                              }
                            }
                          }
                        }
                      else 
                      {
                        Boolean discountable = (Boolean)ServiceUtils.getPropertyValue(repositoryItem, getDiscountableProperty());
                        if (discountable != null && !discountable) {
                          NonDiscountableItem nonDiscountableItem = new NonDiscountableItem(id, repositoryItem.getItemDisplayName());
                          nonDiscountableItems.add(nonDiscountableItem);
                        }
                      }
                    }
                  }
                  if (!nonDiscountableItems.isEmpty()) 
                  {
                    // Both message forms here supply only the "name(id)" list as {0}.
                    if(nonDiscountableItems.size() == 1 && items.length == 1)
                    {
                      String userResource = ResourceUtils.getUserMsgResource(
                          "warning.nondiscountable.warning", 
                          RESOURCE_NAME,
                          ResourceUtils.getBundle(RESOURCE_NAME,
                              ServletUtil.getUserLocale()));
                      warningMessage = MessageFormat.format(userResource, buildWarningMessage(nonDiscountableItems));
                      warningMessagesMap.put(contextId, warningMessage);
                    }
                    else
                    {
                      String userResource = ResourceUtils.getUserMsgResource(
                          "warning.nondiscountable.multipleWarning", 
                          RESOURCE_NAME,
                          ResourceUtils.getBundle(RESOURCE_NAME,
                              ServletUtil.getUserLocale()));
                      warningMessage = MessageFormat.format(userResource, buildWarningMessage(nonDiscountableItems));
                      warningMessagesMap.put(contextId, warningMessage);
                    }
                  }
                }
              }
              else
              {
                // not a mapped repository property, leave it alone.
                continue;
              }
              
            }
           }

        // update the pscInfoMap
          contextIdsMap.put("contextIds", contextIds);
          pPSCElementState.setValue(contextIdsMap);
          
        }
        
        ArrayList<Object> warningList = null;
        if (warningMessagesMap.size() > 0)
        {
          if(warningMap == null )
          {
            warningMap = new HashMap<>();
          }
         
          Map<String, List<Object>> warningsHolderMap = new HashMap<String, List<Object>>();
          warningList = new ArrayList<Object>(1);
          warningList.add(warningMessagesMap);
          warningsHolderMap.put("warnings", warningList);
          List lst = new ArrayList<Object>(1);
          lst.add(warningsHolderMap);
          warningMap.put(pPSCElementState.getElementID(), lst);          
        }
        ElementStates eStates = new ElementStates();
        // warningMap is null when nothing was flagged; it is set either way.
        eStates.setWarnings(warningMap);
        ArrayList<ElementState> listStates = new ArrayList<ElementState>();
        listStates.add(pPSCElementState);
        eStates.setElementStateList(listStates);
        return eStates;
      }
      catch(Exception e)
      {
        if(isLoggingError())
        {
          logError(e);
        }
        throw e;
      }
    }
	 
	  /**
	   * Joins flagged items as "name(id)" separated by ", ", e.g. "A(x1), B(x2)", with no space
	   * before the parenthesis. An empty list returns null, not an empty string.
	   */
	  public String buildWarningMessage (List<NonDiscountableItem> pNonDiscountableItems){
	    String warningString = "";
	    Iterator iterator = pNonDiscountableItems.iterator();
	    if(!pNonDiscountableItems.isEmpty()){
	      while(iterator.hasNext()){
	        NonDiscountableItem currentItem = (NonDiscountableItem)iterator.next();
	        warningString = warningString + currentItem.getDisplayName() + "(" + currentItem.getId() + ")";
	        if(iterator.hasNext()){
	          warningString = warningString + ", ";
	        }
	      }
	    }
	    else{
	      warningString = null;
	    }
	    return warningString;
	  }
	  
	  /**
	   * This method gets a Map<String, String> and a value and find it's key.
	   * @param pMap - The map
	   * @param value - The value
	   * @return - The key.
	   */
	  public String getKeyByValue(Map<String, String> pMap, String value) {
	      // Returns the key of the first entry, in the map's iteration order, whose value equals
	      // the given value, or null when none matches. The value must not be null, since equals
	      // is called on it.
	      for (Entry<String, String> entry : pMap.entrySet()) {
	          if (value.equals(entry.getValue())) {
	              return entry.getKey();
	          }
	      }
	      return null;
	  }

	  /**
	   * This nested class is a POJO that holds an ID and Display name for a non
	   * discountable item.
	   * 
	   *         {@code Id = ItemId}
	   *         {@code DisplayName = Name of the item}.
	   */
	  private class NonDiscountableItem {
	    /** Repository item id */
	    private String id;

	    /** Repository item display name. */
	    private String displayName;

	    /**
	     * Gets the item Id.
	     * 
	     * @return The item id
	     */
	    public String getId() {
	      return id;
	    }

	    /**
	     * Sets the item Id.
	     * 
	     * @param itemId
	     *          The item id.
	     */
	    public void setId(String itemId) {
	      id = itemId;
	    }

	    /**
	     * Gets the item display name.
	     * 
	     * @return The item display name.
	     */
	    public String getDisplayName() {
	      return displayName;
	    }

	    /**
	     * Sets the item display name.
	     * 
	     * @param itemDisplayName
	     *          The item display name.
	     */
	    public void setDisplayName(String itemDisplayName) {
	      displayName = itemDisplayName;
	    }

	    /**
	     * The default constructor.
	     */
	    public NonDiscountableItem() {
	    }

	    /**
	     * A convenience constructor.
	     * 
	     * @param pId
	     *          Item Id.
	     * 
	     * @param pDisplayName
	     *          Item display name.
	     */
	    public NonDiscountableItem(String pId, String pDisplayName) {
	      id = pId;
	      displayName = pDisplayName;
	    }
	  }

    

}
