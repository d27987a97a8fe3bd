package atg.remote.assetmanager.commerce.preview.service;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.promotion.GWPManager;
import atg.commerce.promotion.GiftWithPurchaseSelectionChoice;
import atg.commerce.promotion.PromotionConstants;
import atg.core.i18n.LocaleUtils;
import atg.core.util.NumberUtils;
import atg.core.util.StringUtils;
import atg.flex.service.RemoteOperationException;
import atg.jndi.url.atgrep.RepositoryContext;
import atg.json.JSONArray;
import atg.json.JSONObject;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.browse.service.BrowseUtils;
import atg.remote.assetmanager.commerce.preview.model.ConditionOfferEvaluationStageState;
import atg.remote.assetmanager.commerce.preview.model.EvaluationStageState;
import atg.remote.assetmanager.commerce.preview.model.FilteredItemInfo;
import atg.remote.assetmanager.commerce.preview.model.PreviewPricingState;
import atg.remote.assetmanager.commerce.preview.model.PreviewPromotionState;
import atg.remote.assetmanager.commerce.preview.model.QualifyingItemInfo;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.toolbar.service.ToolbarUtils;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;
import atg.web.service.IconRegistry;
import atg.web.util.AssetUtil;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.naming.NamingException;

/**
 * 
 * This class is a Asset Manager Service, which provides a means to work with
 * promotion analysis data for Asset Manager using the VM Promotion Visibility
 * Engine
 * 
 */
public class PreviewPricingService
  extends GenericService 
{
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/service/PreviewPricingService.java#4 $$Change: 1179550 $";

  /* Default renderer class name constants */
  public static final String DEFAULT_GROUP_HEADER_RENDERER =
  "atg.assetmanager.commerce.preview.view.PreviewPromotionsListGroupHeaderRenderer";
  public static final String DEFAULT_PROMOTION_RENDERER =
  "atg.assetmanager.commerce.preview.view.PreviewPromotionsListAssetRenderer";
  public static final String DEFAULT_MESSAGE_RENDERER =
  "atg.assetmanager.commerce.preview.view.PreviewPromotionsListGroupStatusRenderer";

  /**
   * Default resource bundle for filter flags descriptions in case
   * short description is not provided
   */
  public static final String DEFAULT_FILTER_FLAGS_RESOURCE_BUNDLE_NAME = "atg.commerce.PricingModelsTemplateResources";

  /** Pricing model type constant */
  private static String PROMOTION_TYPE_ITEM_DISCOUNT = "Item Discount";

  /** Pricing model type constant */
  private static String PROMOTION_TYPE_ORDER_DISCOUNT = "Order Discount";

  /** Evaluation state name key */
  public static final String STAGE_NAME_VETO_EVALUATION = "previewPricing.promotionEvaluation.stageName.vetoEvaluation";

  /** Message key */
  public static final String MESSAGE_VETO_RULE_EVALUATION_PASSED = "previewPricing.message.vetoRuleEvaluationPassed";

  /** Contains a set of asset types names, for which current user has read access */
  private volatile Map<String, Set<String>> mCompiledRequiredReadAccessTypes;

  /** Icon registry value. */
  private IconRegistry mIconRegistry = null;

  /**
   * Gets the {@link IconRegistry} service.
   * 
   * @return The icon registry.
   */
  public IconRegistry getIconRegistry()
  {
    return mIconRegistry;
  }

  /**
   * Sets the {@link IconRegistry} service.
   * 
   * @param pIconRegistry
   *          The {@linkplain IconRegistry icon registry}.
   */
  public void setIconRegistry(IconRegistry pIconRegistry)
  {
    mIconRegistry = pIconRegistry;
  }

  /**
   * product Repository
   */
  private Repository mProductCatalog;

  /**
   * Gets the productCatalog property.
   * 
   * @return The Repository used to access products and
   *         pricing models.
   */
  public Repository getProductCatalog()
  {
    return mProductCatalog;
  }

  /**
   * Sets the productCatalog property.
   * 
   * @param pProductCatalog
   *          The value to set.
   */
  public void setProductCatalog(Repository pProductCatalog)
  {
    mProductCatalog = pProductCatalog;
  }

  /**
   * Indicator whether it is required to display ineligible promotions list
   * on the Preview Pricing service result or not
   */
  private boolean mShowIneligiblePromotions = false;

  /**
   * @return the showIneligiblePromotions
   */
  public boolean isShowIneligiblePromotions()
  {
    return mShowIneligiblePromotions;
  }

  /**
   * @param pShowIneligiblePromotions 
   *          the showIneligiblePromotions to set
   */
  public void setShowIneligiblePromotions(boolean pShowIneligiblePromotions)
  {
    mShowIneligiblePromotions = pShowIneligiblePromotions;
  }

  /**
   * Maps repository names, to required read access item descriptor names ,
   * e.g. 'atg.commerce.catalog.ProductCatalog' -> 'atg.commerce.catalog.SKU,
   * atg.commerce.catalog.Product'
   */
  private Map<String, String> mRequiredReadAccessTypes;

  /**
   * @return the requiredReadAccessTypes
   */
  public Map<String, String> getRequiredReadAccessTypes()
  {
    return mRequiredReadAccessTypes;
  }

  /**
   * Setter.
   * @param pRequiredReadAccessTypes the requiredReadAccessTypes to set
   */
  public void setRequiredReadAccessTypes(
    Map<String, String> pRequiredReadAccessTypes)
  {
    mRequiredReadAccessTypes = pRequiredReadAccessTypes;
  }

  /**
   * Resource bundle name used to fetch context-specific descriptions for
   * filter flags in case flag item descriptor has no «description» property
   */
  private String mFilterFlagsResourceBundleName =
      DEFAULT_FILTER_FLAGS_RESOURCE_BUNDLE_NAME;

  /**
   * @return the filterFlagsResourceBundleName
   */
  public String getFilterFlagsResourceBundleName()
  {
    return mFilterFlagsResourceBundleName;
  }

  /**
   * @param pFilterFlagsResourceBundleName
   *          the filterFlagsResourceBundleName to set
   */
  public void setFilterFlagsResourceBundleName(
    String pFilterFlagsResourceBundleName)
  {
    mFilterFlagsResourceBundleName = pFilterFlagsResourceBundleName;
  }

  /**
   * String property which contains key to be used to fetch promotion 
   * discount description.
   */
  private String mDiscountDescriptionPropertyName = "discountDescription";

  /**
   * @return the discountDescriptionPropertyName
   */
  public String getDiscountDescriptionPropertyName()
  {
    return mDiscountDescriptionPropertyName;
  }

  /**
   * @param pDiscountDescriptionPropertyName
   *          the discountDescriptionPropertyName to set
   */
  public void setDiscountDescriptionPropertyName(
    String pDiscountDescriptionPropertyName)
  {
    mDiscountDescriptionPropertyName = pDiscountDescriptionPropertyName;
  }

  /**
   * Promotion item descriptor name
   */
  private String mPromotionItemDescriptorName = "promotion";

  /**
   * @return the promotionItemDescriptorName
   */
  public String getPromotionItemDescriptorName()
  {
    return mPromotionItemDescriptorName;
  }

  /**
   * @param pPromotionItemDescriptorName the promotionItemDescriptorName to set
   */
  public void setPromotionItemDescriptorName(String pPromotionItemDescriptorName)
  {
    mPromotionItemDescriptorName = pPromotionItemDescriptorName;
  }

  /**
   * Property name of promotion to stacking rule repository item. 
   * If this property is not empty that promotion has stacking rule associated.
   */
  private String mPromotionStackingRulePropertyName = "stackingRule";

  /**
   * @return the promotionStackingRulePropertyName
   */
  public String getPromotionStackingRulePropertyName()
  {
    return mPromotionStackingRulePropertyName;
  }

  /**
   * @param pPromotionStackingRulePropertyName
   *          the promotionStackingRulePropertyName to set
   */
  public void setPromotionStackingRulePropertyName(
    String pPromotionStackingRulePropertyName)
  {
    mPromotionStackingRulePropertyName = pPromotionStackingRulePropertyName;
  }

  /** GWP Manager instance */
  protected GWPManager mGwpManager;

  /**
   * @param pGwpManager the gwpManager to set
   */
  public void setGwpManager(GWPManager pGwpManager)
  {
    mGwpManager = pGwpManager;
  }

  /**
   * @return the gwpManager
   */
  public GWPManager getGwpManager()
  {
    return mGwpManager;
  }

  /**
   * Returns <code>true</code> if Preview Promotions widget is enabled
   * in pricing models small icon ribbon in Asset Manager application, and
   * <code>false</code> otherwise
   * 
   * @return <code>true</code> if Preview Promotions widget is enabled
   * in pricing models small icon ribbon in Asset Manager application, and
   * <code>false</code> otherwise
   */
  public boolean isPreviewPromotionsWidgetVisible()
  {
    // Initialize mCompiledRequiredReadAccessTypes
    if (mCompiledRequiredReadAccessTypes == null) {
      // If mRequiredReadAccessTypes == null then preview promotions
      // is enabled by default
      if (mRequiredReadAccessTypes == null) {
        // Without configured types the widget is always visible. This result is not cached, so the
        // check repeats on every call until types are configured.
        return true;
      }
      
      // Compile required access rights
      Map<String, Set<String>> compiled = new HashMap<String, Set<String>>();
      
      // The compiled map is built once and then reused. Later changes to requiredReadAccessTypes
      // are not seen once it exists.
      for (Map.Entry<String, String> entry : mRequiredReadAccessTypes.entrySet()) {
        Repository repository =
          ServiceUtils.getRepositoryFromNameOrPath(entry.getKey());
        
        // Configured item types of this repository (including subtypes)
        Set<String> compiledTypes = new HashSet<String>(3);
        compiled.put(entry.getKey(), compiledTypes);
        
        // Entries are split on commas without trimming, so a name with surrounding spaces finds no
        // descriptor and is dropped.
        String[] types = entry.getValue().split(",");
        for (String type : types) {
          try {
            RepositoryItemDescriptor desc = repository.getItemDescriptor(type);
            if (desc != null) {
              compiledTypes.add(type);
              // Subtypes are added so that hiding any subtype also hides the widget. The cast
              // requires the repository to use GSA item descriptors.
              addSubTypes(
                (GSAItemDescriptor)RepositoryUtils.unwrapItemDescriptor(desc),
                compiledTypes);
            }
          } catch (RepositoryException r) {
            // Just ignore this item type in case of error
            // (when get item descriptor method may throw repository exception)
          }
        }
      }
      mCompiledRequiredReadAccessTypes = compiled;
    }

    // Any quick finishes?
    if (mCompiledRequiredReadAccessTypes != null) {
      // We are looking for at least one item type not accessible by user.
      // In this case we need to prevent other components
      // of the widget to initialize and display data.
      for (Map.Entry<String, Set<String>> entry : 
        mCompiledRequiredReadAccessTypes.entrySet()) 
      {
        Repository repository =
          ServiceUtils.getRepositoryFromNameOrPath(entry.getKey());
        for (String type : entry.getValue()) {
          try {
            RepositoryItemDescriptor desc = repository.getItemDescriptor(type);
            // A single invisible type among all configured repositories is enough to hide the
            // whole widget.
            if (SecurityUtils.isInvisibleType(desc)) {
              return false;
            }
          } catch (RepositoryException r) {
            // Just ignore this item type in case of error
            // (when get item descriptor method may throw repository exception)
          }

        }
      }
    }
    return true;
  }

  /**
   * Adds all subtypes of provided item type to the set
   * 
   * @param pDesc 
   *        item descriptor
   * @param pItemDescNames 
   *        set of item descriptor names
   */
  private void addSubTypes(
    GSAItemDescriptor pDesc,
    Set<String> pItemDescNames)
  {
    // Recursion covers the whole subtype tree, e.g. a type with a subtype that has its own subtype
    // adds both names.
    GSAItemDescriptor[] subTypes = pDesc.getSubTypeDescriptors();
    for (GSAItemDescriptor subType : subTypes) {
      pItemDescNames.add(subType.getItemDescriptorName());
      addSubTypes(subType, pItemDescNames);
    }
  }

  /**
   * Parses provided JSON string taken from VM Promotion Visibility Engine 
   * and store information about promotions eligibility into structure 
   * of Java beans. 
   * Then these objects are converted to their JSON representation and sent
   * to the client to be displayed on the UI. 
   * 
   * @param pData 
   *        String object containing data for converting into Java beans
   *        
   * @return PreviewPricingState object
   */
  public PreviewPricingState processPromotionAnalysisInfo(String pData)
  {
    PreviewPricingState result = new PreviewPricingState();

    try {
      JSONObject json = new JSONObject(pData);

      if (isLoggingDebug()) {
        logDebug("Processing JSON string:\n" + json.toString(2));
      }

      // Without pricingInfo the result has totals of 0 and no item list; this is not treated as an
      // error.
      JSONObject pricingInfo = json.optJSONObject("pricingInfo");
      if (pricingInfo == null) {
        return result;
      }

      // Unlike pricingInfo, promotionAnalysis is required. Its absence throws and is reported
      // through the exception below.
      JSONObject enginesInfo = pricingInfo.getJSONObject("promotionAnalysis");

      // Missing counts and totals default to 0 rather than failing.
      result.setOrderItemsNumber(pricingInfo.optDouble("orderItemsNumber", 0));

      // set order total
      result.setOrderTotal(pricingInfo.optDouble("orderTotal", 0));
      result.setFormattedOrderTotal(
        formatDecimalValue(
          result.getOrderTotal(),
          pricingInfo.optString("currencyLocale")));
      // Each key names one engine; its value is an array of messages. Messages other than
      // PromotionAnalysis are ignored.
      Iterator it = enginesInfo.keys();

      // Temporary collections to hold different promotion groups,
      // each group is sorted later when added to the final list
      ArrayList<PreviewPromotionState> appliedPromotions = 
          new ArrayList<PreviewPromotionState>();
      ArrayList<PreviewPromotionState> notAppliedPromotions = 
          new ArrayList<PreviewPromotionState>();
      ArrayList<PreviewPromotionState> ineligiblePromotions = 
          new ArrayList<PreviewPromotionState>();

      while (it.hasNext()) {
        JSONArray messages = enginesInfo.getJSONArray((String)it.next());

        for (int i = 0; i < messages.length(); i++) {

          JSONObject message = messages.getJSONObject(i);

          String messageGroup = message.getString("msgGrp");
          String id = message.getString("id");

          // Both the group and the id must match; other top-level messages carry no promotion.
          if (messageGroup.equals("PromotionAnalysisMessages")
            && id.equals("PromotionAnalysis")) 
          {
            // These flags stop the synthetic stacking-rule stage from being added after the loop
            // when the service already reported a stacking, limit or veto outcome.
            boolean stackingRuleAdded = false;
            boolean limitsAdded = false;
            boolean promotionVetoed = false;

            // Process Promotion Analysis Messages
            // and save promotion Information
            String promotionId = message.getString("promotion");

            // This yields null when no promotion item has this ID or URI, or when the user cannot
            // see it. Such promotions are skipped without a warning.
            PreviewPromotionInfo ppi =
              getPreviewPromotionInfo(promotionId);

            if (ppi != null) {
              PreviewPromotionState pps = ppi.getPreviewPromotionState();

              // This warning only fires when a PreviewPromotionInfo exists without a state. The
              // builder method below sets the state before returning.
              if (pps == null) {
                // Add to list of warning messages (with error messages)
                // that promotion which came from service does not exists
                // in the database by its ID
                result.addWarningMessage(
                  AssetManagerResources.format(
                    "previewPricing.message.badPromotionId",
                    promotionId,
                    ServletUtil.getCurrentRequest()),
                  null);
                
              } else {

                // Add the passed veto stage as the first evaluation stage;
                // it is replaced below if a veto message is found
                processVetoEvalationState(pps, null);

                // Counter which represents qualification-offer stage number 
                // (which starts from 1, not from 0). Will be incremented each time
                // there is a qualification-offer evaluation stage output by messages
                // processing cycle below.
                int conditionOfferEvaluationStageCounter = 1;

                // Set before grouping so every promotion row uses the promotion renderer. Group
                // headers and empty-group rows get their own renderers.
                pps.setRendererClassName(DEFAULT_PROMOTION_RENDERER);
                JSONArray dataArray = message.getJSONArray("data");

                // Applied promotions are grouped by this flag alone, whatever their data entries
                // say.
                if (message.getBoolean("applied")) {
                  ppi.setApplied(true);
                  pps.setGroupMark("applied");
                  appliedPromotions.add(pps);
                } else {
                  // Only the first data entry decides whether a non-applied promotion is treated
                  // as vetoed. A veto as the first entry keeps it out of the notApplied group,
                  // because the VetoMessages branch below puts it in the ineligible group instead.
                  JSONObject dataArrayElement = dataArray.getJSONObject(0);
                  messageGroup = dataArrayElement.getString("msgGrp");

                  if (!messageGroup.equals("VetoMessages")) {
                    pps.setGroupMark("notApplied");
                    notAppliedPromotions.add(pps);
                  }
                }
                // Data entries are processed in order. A VetoMessages entry resets the stage list,
                // so stages from entries before it are lost.
                for (int j = 0; j < dataArray.length(); j++) {
                  JSONObject dataArrayElement = dataArray.getJSONObject(j);
                  messageGroup = dataArrayElement.getString("msgGrp");
                  id = dataArrayElement.getString("id");

                  // Process Condition and Offer Messages
                  // and fill the Evaluation Stage
                  if (messageGroup.equals("ConditionAndOfferMessages")) {
                    if (id.equals("ConditionAndOfferAnalysis")) {
                      // Iteration 0 is the preliminary check. Every later iteration becomes a
                      // numbered condition/offer stage.
                      int iteration = dataArrayElement.getInt("iteration");
                      EvaluationStageState state;
                      
                      // The preliminary stage does not advance the counter, so the first real
                      // iteration is still stage 1.
                      if (iteration == 0) {
                        state =
                          processPreliminaryEvaluationStageState(
                            dataArrayElement, ppi);
                      } else {
                        // Post-increment numbers the stages 1, 2, 3… in the order they arrive,
                        // whatever iteration values the service sends.
                        state =
                          processConditionOfferEvaluationStageState(
                            dataArrayElement,
                            conditionOfferEvaluationStageCounter++, 
                            ppi, 
                            result);
                      }
                      pps.addEvaluationStageState(state);
                    } else {
                      result.addErrorMessage(
                        "Wrong message with id " + id + " in " 
                            + messageGroup + " message group.",
                        null);
                    }
                    
                  // Process Closeness Qualifier Messages
                  // and show the upsell related to the promotion
                  } else if (messageGroup.equals("ClosenessQualifierMessages")) {
                    // Only the first upsell per promotion is kept; later ones produce a warning
                    // and are dropped.
                    String cqid = dataArrayElement.optString("qualifier");
                    if (!StringUtils.isEmpty(cqid)) {
                      if (pps.getTriggeredRelatedUpsellId() == null) {
                        pps.setTriggeredRelatedUpsellId(cqid);
                      } else {
                        result.addWarningMessage(
                          "More than 1 upsell triggered for promotion " 
                            + pps.getDisplayName(),
                          null);
                      }
                    }
                   
                  // Process Stacking Rules Messages
                  // and show that promotion was not stacked
                  // by other promotion(s)
                  } else if (messageGroup.equals("StackingRuleMessages")) {
                    // Any stacking rule message means the promotion lost to another one, so the
                    // stage is always marked failed.
                    EvaluationStageState srEvalState =
                      new EvaluationStageState();
                    srEvalState.setPassed(false);
                    pps.addEvaluationStageState(srEvalState);
                    srEvalState.setName(
                      AssetManagerResources.format(
                        "previewPricing.promotionEvaluation.stageName.stackingRules",
                        ServletUtil.getCurrentRequest()));

                    String reasonText = null;
                    String excludedPromotionId =
                      dataArrayElement.optString("excludedPromotion");

                    // The excluded promotion is looked up by plain repository ID in the promotion
                    // item descriptor. A promotion that cannot be found, or that the user may not
                    // see, is skipped as an unknown promotion is: the stage gets no message.
                    PreviewPromotionInfo edPPI =
                      getPreviewPromotionInfoById(excludedPromotionId);
                    PreviewPromotionState edPPS =
                      (edPPI == null) ? null : edPPI.getPreviewPromotionState();

                    // Analyze ID to produce corresponding reason text
                    if (edPPS != null && (id.equals("SROrderLimitReached")
                        || id.equals("SRItemOrderLimitReached")
                        || id.equals("SROrderOrderLimitReached")
                        || id.equals("SRShippingOrderLimitReached")
                        || id.equals("SRTaxOrderLimitReached")))
                    {
                      reasonText =
                        MessageFormat.format(
                          PromotionConstants.getStringResource(
                            "orderLimitReached",
                            ServletUtil.getUserLocale()),
                          edPPS.getDisplayName());
                    } else if (edPPS != null && (id.equals("SRPromotionExcluded")
                               || id.equals("SRItemPromotionExcluded")
                               || id.equals("SROrderPromotionExcluded")
                               || id.equals("SRShippingPromotionExcluded")
                               || id.equals("SRTaxPromotionExcluded")))
                    {
                      // Exclusion messages name two promotions, the excluding one first and the
                      // excluded one second, matching the resource pattern arguments.
                      String excludingPromotionId =
                        dataArrayElement.optString("excludingPromotion");
                      PreviewPromotionInfo ingPPI =
                        getPreviewPromotionInfoById(excludingPromotionId);

                      reasonText = (ingPPI == null) ? null :
                        MessageFormat.format(
                          PromotionConstants.getStringResource(
                            "promotionExcluded",
                            ServletUtil.getUserLocale()),
                          ingPPI.getPreviewPromotionState().getDisplayName(),
                          edPPS.getDisplayName());
                    }
                    // IDs outside both lists leave the stage failed and without a message.
                    if (reasonText != null) {
                      srEvalState.setMessage(reasonText);
                    }

                    // Marker to not display manually added stacking rule message below
                    // (as we already added it here from service response content) 
                    stackingRuleAdded = true;
                  } 

                  // Process Max Coupons Per Order Messages
                  // and show that promotion was not Used because of
                  // of Max Coupons Per Order Limit reached
                  else if (messageGroup.equals("MaxCouponsPerOrderMessages"))
                  {
                    // Limit messages add their own stage, so the synthetic stacking-rule stage is
                    // suppressed below.
                    processMaxCouponsPerOrderMessage(
                      dataArrayElement, id, pps);
                    // Marker to not display manually added MCPO limit 
                    // reached message below (as we already added it here
                    // from service response content)
                    limitsAdded = true;
                  }

                  // Process Veto Messages
                  // and show that promotion was vetoed
                  else if (messageGroup.equals("VetoMessages")) {
                    // Get Veto Reason
                    String vetoReason =
                      dataArrayElement.getString("vetoReason");

                    // Display veto information as the first evaluation stage
                    // and mark promotion as ineligible
                    processVetoEvalationState(pps, vetoReason);

                    // Mark promotions as ineligible 
                    ineligiblePromotions.add(pps);

                    // Marker to not display manually added Veto Stage message below
                    // (as we already added it here from service response content)
                    promotionVetoed = true;
                  } else {
                    // An unknown group is reported but does not stop processing of the remaining
                    // entries.
                    result.addErrorMessage(
                      "VM Promotions Visibility: Wrong message group "
                        + messageGroup,
                      null);
                  }
                }

                // If there were no stacking rule message and limit messages
                // above we are adding them manually (in case some
                // stacking rule is actually assigned to promotion), otherwise
                // not (as it was already added from service response
                // in above code)
                if (!stackingRuleAdded && !limitsAdded
                   && !promotionVetoed) 
                {
                  // The synthetic stage starts as passed. It is marked not applicable below only
                  // when the promotion has no stacking rule.
                  EvaluationStageState srEvalState =
                    new EvaluationStageState();
                  srEvalState.setPassed(true);
                  
                  // Make stacking rules evaluation stage
                  // displayed second in eligible promotion details
                  // panel
                  if (pps.getEvaluationStageStates() == null) {
                    // SR cannot be the first stage, so this list should
                    // already exists, but we allow it to be empty, so
                    // initialize just in case at this moment
                    pps.setEvaluationStageStates(
                      new ArrayList<EvaluationStageState>());
                  }
                  // The stage goes in at index 1, between the veto stage at index 0 and the
                  // condition/offer stages added by the loop above. This relies on the veto stage
                  // added before the loop: it makes the list at least one element long when this
                  // insert runs.
                  pps.getEvaluationStageStates().
                    add(1, srEvalState);
                  
                  srEvalState.setName(
                    AssetManagerResources.format(
                      "previewPricing.promotionEvaluation.stageName.stackingRules",
                      ServletUtil.getCurrentRequest()));

                  // Without a pricing model the synthetic stage stays passed with no message.
                  if (ppi.getPricingModel() != null) {
                    RepositoryItem stackingRule =
                      (RepositoryItem)ppi.getPricingModel().getPropertyValue(
                        getPromotionStackingRulePropertyName());

                    // Does exists stacking rule associated with promotion
                    if (stackingRule != null) {
                      // We got no evaluation message from service here.
                      // Nevertheless no stacking rule evaluation message from
                      // service means that at this stage promotion is ok,
                      // so we put stock message saying that this stage is passed.
                      srEvalState.setMessage(
                        AssetManagerResources.format(
                          "previewPricing.message.stackingRuleEvaluationPassed",
                          ServletUtil.getCurrentRequest()));
                      srEvalState.setPassed(true);
                    } else {
                      // In this case stacking rule stage is not applicable 
                      // for promotion, and we add message saying that promotion
                      // stacking is not defined (also marking this evaluation
                      // stage not applicable for styling reasons)
                      srEvalState.setMessage(
                        AssetManagerResources.format(
                          "previewPricing.message.noStackingRulesForPromotion",
                          ServletUtil.getCurrentRequest()));
                      srEvalState.setApplicable(false);
                    }
                  }
                }
                // Process evaluation messages
                // and display number of qualification
                // iterations which was performed
                processEvaluationMessages(message, pps);
              }
            }
          }
        }
      }

      // Organize stages below and add them to final list,
      // so they will be in the order required 
      List<PreviewPromotionState> items = 
          new ArrayList<PreviewPromotionState>();
      
      // Group order is fixed: applied, then not applied, then ineligible when enabled. Each group
      // always gets a header row, even when it is empty.
      addItemsGroup(items, "applied", appliedPromotions);
      addItemsGroup(items, "notApplied", notAppliedPromotions);

      // Include ineligible promotions list only if required 
      if (isShowIneligiblePromotions() 
          && (ineligiblePromotions != null)) 
      {
        addItemsGroup(items, "ineligible", ineligiblePromotions);
      }

      // Save applied promotions number for further
      // setting into the job status message
      result.setAppliedPromotionsNumber(
        appliedPromotions.size());
      
      // set preview promotions list 
      result.setItems(items);

    } catch (Exception e) {
      // Any parse or repository failure aborts the whole call. Partly built results are discarded.
      throw new RemoteOperationException(e);
    }

    return result;
  }

  /**
   * Process veto or veto passed message for further 
   * saving in evaluation state of the promotion
   * 
   * @param pPreviewPromotionState
   *        preview promotion state object
   * @param pVetoReason
   *        veto evaluation message ommitted during analysis,
   *        which is <code>null</code> if veto evaluation passed
   */
  public void processVetoEvalationState(
    PreviewPromotionState pPreviewPromotionState,
    String pVetoReason)
  {
    EvaluationStageState srEvalState =
      new EvaluationStageState();
    srEvalState.setName(
      AssetManagerResources.format(
        STAGE_NAME_VETO_EVALUATION,
        ServletUtil.getCurrentRequest()));

    // This replaces the whole stage list rather than appending to it. The second call, made for a
    // VetoMessages entry, therefore drops the passed-veto placeholder and every stage collected
    // before that entry. Only the veto stage and stages added after it remain.
    pPreviewPromotionState.setEvaluationStageStates(
      new ArrayList<EvaluationStageState>());

    if (pVetoReason != null) {
      // Set Corresponding message
      srEvalState.setMessage(pVetoReason);
      // And mark promotion as FAILED
      srEvalState.setPassed(false);
      // Vetoed promotions leave the applied/notApplied grouping. They are shown only when
      // showIneligiblePromotions is on.
      pPreviewPromotionState.setGroupMark("ineligible");
      // Special renderer should be used to display this promotion
      pPreviewPromotionState.
        setRendererClassName(DEFAULT_PROMOTION_RENDERER);
    } else {
      // Set veto evaluation passed message
      srEvalState.setMessage(
        AssetManagerResources.format(
          MESSAGE_VETO_RULE_EVALUATION_PASSED,
          ServletUtil.getCurrentRequest()));
      // And mark promotion as PASSED
      srEvalState.setPassed(true);
    }

    // Veto stage always goes first in eligible promotions
    // list, so we directly add manufactured veto
    // stage as the first promotion evaluation stage
    pPreviewPromotionState.getEvaluationStageStates().
    add(0, srEvalState);
  }
  
  /**
   * Processes Max Coupons Per Order messages and adds data about Max
   * Coupons Per Order Limit reached into the promotion evaluation state
   * 
   * @param pDataArrayElement
   *        JSON object containing data about applicable limit type
   * @param pID
   *        ID of Message
   * @param pPreviewPromotionState
   *        state of the promotion which should be added to the eligible list
   * @throws Exception 
   *        in case of any non predicted fail
   */
  private void processMaxCouponsPerOrderMessage(JSONObject pDataArrayElement,
      String pID, PreviewPromotionState pPreviewPromotionState)
    throws Exception
  {
    
    // The limits stage is marked passed even when the limit was reached. Its message carries the
    // reason.
    EvaluationStageState srEvalState =
      new EvaluationStageState();
    
    // The limits stage is marked as passed
    srEvalState.setPassed(true);
    // The stage is added before its name and message are set, so it is listed even if building the
    // message throws.
    pPreviewPromotionState.addEvaluationStageState(srEvalState);
    srEvalState.setName(
      AssetManagerResources.format(
        "previewPricing.promotionEvaluation.stageName.limits",
        ServletUtil.getCurrentRequest()));

    String reasonText = null;
    String excludedPromotionId =
      pDataArrayElement.optString("excludedPromotion");

    PreviewPromotionInfo edPPI =
      getPreviewPromotionInfoById(excludedPromotionId);
    PreviewPromotionState edPPS =
      (edPPI == null) ? null : edPPI.getPreviewPromotionState();

    // Analyze ID to produce corresponding reason text
    if (edPPS != null && pID.equals("MCPOLimitReached")) {
      // Only MCPOLimitReached produces reason text; other IDs leave the limits stage without a
      // message.
      reasonText =
        MessageFormat.format(
          PromotionConstants.getStringResource(
            "maxCouponsPerOrderLimitReached",
            ServletUtil.getUserLocale()),
          edPPS.getDisplayName());
    } 
    if (reasonText != null) {
      srEvalState.setMessage(reasonText);
    }
  }

  /**
   * Process evaluation messages 
   * and add them in promotion model bean
   * 
   * @param pMessage
   *        message JSON object
   * @param pPreviewPromotionState
   *        current promotion state bean
   * @throws Exception
   *        in case of any non predicted failure
   */
  private void processEvaluationMessages(JSONObject pMessage,
      PreviewPromotionState pPreviewPromotionState)
    throws Exception
  {
    // The evaluationMessages array is required on every promotion message; without it the whole
    // call fails.
    JSONArray evalMessages = pMessage.getJSONArray("evaluationMessages");
    String evalMessage = null;
    List<String> evaluationMessages = new ArrayList<String>();
    for (int j = 0; j < evalMessages.length(); j++) {
      JSONObject evalMessageElement = evalMessages.getJSONObject(j);
      evalMessage = null;
      String evalMessageGroup =
        evalMessageElement.getString("msgGrp");
      String evalMsgID =
        evalMessageElement.getString("id");
      // The parameter is required on every entry, including entries outside the condition/offer
      // group.
      String evalMsgParam = evalMessageElement.
        getString("evaluationMessageParameter");
      
      if (evalMessageGroup.equals(
        "ConditionAndOfferMessages"))
      {
        // Analyze ID to produce corresponding reason text
        if (evalMsgID.equals(
          "EvaluationLimitReached")) {
          evalMessage = MessageFormat.format(
            PromotionConstants.getStringResource(
              "evaluationLimitReached",
              ServletUtil.getUserLocale()),
            evalMsgParam);
        } else {
          // For IDs other than EvaluationLimitReached, the message ID itself is used as the
          // resource key.
          evalMessage = MessageFormat.format(
            PromotionConstants.getStringResource(
              evalMsgID,
              ServletUtil.getUserLocale()),
            evalMsgParam);
        }
      }
      // Every entry adds one list element, so the list always has as many elements as the input
      // array.
      evaluationMessages.add(evalMessage);
    }
    pPreviewPromotionState.setEvaluationMessages(evaluationMessages);
  }

  /**
   * Adds group of preview promotions into promotions list
   * 
   * @param pItems
   *        list of preview promotions involved
   * @param pGroupLabel
   *        name of group
   * @param pGroupItems
   *        promotions belonging to the group
   */
  private void addItemsGroup(
    List<PreviewPromotionState> pItems,
    String pGroupLabel,
    List<PreviewPromotionState> pGroupItems) 
  {
    pItems.add(
      createPromotionsGroupHeader(
        pGroupLabel));
    // An empty group gets a "no promotions" row instead of items, so the client always shows
    // something under each header.
    if (pGroupItems.size() > 0) {

      // Self sort items inside group
      Collections.sort(
        pGroupItems, 
        new Comparator<PreviewPromotionState>() 
        {
          @Override
          public int compare(PreviewPromotionState pState1,
              PreviewPromotionState pState2)
          {
            // The sort is by display name, case-sensitive, and it reorders the caller's list in
            // place.
            return pState1.getDisplayName().compareTo(
              pState2.getDisplayName());
          }
        });
      pItems.addAll(pGroupItems);
    } else {
      pItems.add(
        createNoPromotionsState(pGroupLabel));
    }
  }

  /**
   * Creates special PreviewPromotionState object
   * which is used for representing promotions groups
   * 
   * @param pGroupLabel
   *        name of group it corresponds to
   * @return <code>PreviewPromotionState</code> object
   */
  private PreviewPromotionState createPromotionsGroupHeader(
    String pGroupLabel) {
    PreviewPromotionState header = new PreviewPromotionState();

    header.setGroupMark(pGroupLabel);
    header.setDisplayName(
      AssetManagerResources.format(
        "previewPricing.promotionsList.groupName." + pGroupLabel, 
        ServletUtil.getCurrentRequest()));

    header.setRendererClassName(
      DEFAULT_GROUP_HEADER_RENDERER);

    // Item is neither selectable, nor collapsible
    header.setSelectable(false);
    // Headers are neither selectable nor collapsible, so the client treats them as plain labels.
    header.setCollapsible(false);

    return header;
  }

  /**
   * Creates special PreviewPromotionState object
   * which is used for representing absence of items
   *  in promotions group
   * 
   * @param pGroupLabel
   *        label of the group
   *        
   * @return <code>PreviewPromotionState</code> object
   */
  private PreviewPromotionState createNoPromotionsState(
    String pGroupLabel) {
    PreviewPromotionState header = new PreviewPromotionState();

    header.setGroupMark(pGroupLabel);

    header.setDisplayName(
      AssetManagerResources.format(
        "previewPricing.promotionsList.message.noPromotions",
        ServletUtil.getCurrentRequest()));

    header.setRendererClassName(
      DEFAULT_MESSAGE_RENDERER);
    // The empty-group row carries the group mark of its group, so it sorts with that group on the
    // client.
    header.setSelectable(false);

    return header;
  }  

  /**
   * Method generates evaluation stage state by a JSONArray
   * containing information about this stage
   * 
   * @param pData 
   *        JSONArray containing information about current stage
   * 
   * @param pPreviewPromotionInfo
   *        info about the promotion being analyzed
   *        
   * @return ConditionOfferEvaluationStageState object with information 
   *        about preliminary evaluation stage
   *        which when will be converted to JSON will be displayed properly
   *        on the client side        
   * @throws Exception
   *        in case of any non predictable failure
   */
  private EvaluationStageState processPreliminaryEvaluationStageState(
    JSONObject pData,
    PreviewPromotionInfo pPreviewPromotionInfo)
    throws Exception
  {
    ConditionOfferEvaluationStageState result =
      new ConditionOfferEvaluationStageState();
    result.setName(
      AssetManagerResources.format(
        "previewPricing.promotionEvaluation.stageName.preliminary",
        ServletUtil.getCurrentRequest()));
    // A missing pass flag reads as false.
    result.setPassed(pData.optBoolean("pass"));

    JSONArray conditionAndOfferArray =
      pData.getJSONArray("conditionAndOffer");

    for (int k = 0; k < conditionAndOfferArray.length(); k++) {
      JSONObject conditionAndOfferArrayElement =
        conditionAndOfferArray.getJSONObject(k);

      EvaluationStageState coEvalState =
        new EvaluationStageState();
      // Each nested stage is attached before its fields are filled, so a stage that triggers the
      // break is still shown.
      result.addNestedStage(coEvalState);

      boolean passed = conditionAndOfferArrayElement.optBoolean("pass");
      coEvalState.setPassed(passed);

      // Entries whose id is neither OfferAnalysis nor ConditionAnalysis are still added as nested
      // stages, with only their pass flag set.
      if (conditionAndOfferArrayElement.getString("id").equals("OfferAnalysis"))
      {
        coEvalState.setName(
          AssetManagerResources.format(
            "previewPricing.promotionEvaluation.stageName.offer",
            ServletUtil.getCurrentRequest()));

        if (passed) {
          coEvalState.setMessage(
            AssetManagerResources.format(
              "previewPricing.promotionEvaluation.message.validTargetItems",
              ServletUtil.getCurrentRequest()));
        } else {
          coEvalState.setMessage(
            AssetManagerResources.format(
              "previewPricing.promotionEvaluation.message.noValidTargetItems",
              ServletUtil.getCurrentRequest()));
        }     

      } else if
        (conditionAndOfferArrayElement.getString("id").
          equals("ConditionAnalysis")) 
      {
        coEvalState.setName(
          AssetManagerResources.format(
            "previewPricing.promotionEvaluation.stageName.condition",
            ServletUtil.getCurrentRequest()));
        
        // The key is set only when the promotion has a non-empty discount description property.
        if ((pPreviewPromotionInfo.getDiscountDescriptionKey() != null)
            && (pPreviewPromotionInfo.getDiscountDescriptionKey()
                .equals("unconditionalSingleDiscount"))) 
        {
          // For unconditional single discount promotions
          // no condition analysis stages should be processed
          // and displayed and only appropriate message should be displayed
          coEvalState.setApplicable(false);
          coEvalState.setMessage(
            AssetManagerResources.format(
              "previewPricing.message.notApplicable",
              ServletUtil.getCurrentRequest()));
          // This skips the failed-stage break below, so an unconditional single discount never
          // stops the later nested stages from being listed, whatever its pass flag.
          continue;
        }
        if (passed) {
          coEvalState.setMessage(
            AssetManagerResources.format(
              "previewPricing.promotionEvaluation.message.validQualifyingItems",
              ServletUtil.getCurrentRequest()));
        } else {
          coEvalState.setMessage(
            AssetManagerResources.format(
              "previewPricing.promotionEvaluation.message.noValidQualifyingItems",
              ServletUtil.getCurrentRequest()));
        }
      }

      // Stages after the first failing one are not reported. Their outcome is undefined once an
      // earlier stage fails, so later entries in the array are ignored.
      if (!coEvalState.isPassed()) {
        // Stop processing stages 
        // in case stage did not pass
        break;
      }
    }
    return result;
  }

  /**
   * Processes list of filtered items
   * 
   * @param pItems
   *        items filtered during «Qualification» evaluation
   *        stage
   * @param pProcessFilterFlag
   *        flag specifying whether it is necessary to process
   *        filter flags (set in items) or not
   * @param pPreviewPromotionInfo
   *        promotion state object supporting this qualification stage
   * @param pResultState
   *        state object
   *        
   * @return list of filtered items objects, created during this
   *        method execution 
   *        
   * @throws Exception
   *        in case of any non predicted failure
   */
  private List<FilteredItemInfo> processFilteredItems(
    JSONArray pItems,
    boolean pProcessFilterFlag, 
    PreviewPromotionInfo pPreviewPromotionInfo,
    PreviewPricingState pResultState)
    throws Exception
  {
    // Both a null and an empty array give null, not an empty list. Callers must treat null as "no
    // filtered items".
    if ((pItems == null) || (pItems.isEmpty())) {
      return null;
    }
    List<FilteredItemInfo> result = new ArrayList<FilteredItemInfo>();

    for (int j = 0; j < pItems.length(); j++) {
      JSONObject filteredItemsArrayElement =
        pItems.getJSONObject(j);
      // Only FilterItem entries become rows; other IDs in the array are skipped.
      if
        (filteredItemsArrayElement.getString("id").
          equals("FilterItem"))
      {
        FilteredItemInfo item =
          getFilteredItemBaseInfo(
            filteredItemsArrayElement.optString("commerceItem"));
        result.add(item);
        item.setQuantity(
          filteredItemsArrayElement.optDouble("quantity"));

        String key = filteredItemsArrayElement.optString("value");
        // Process filter flag to get its description
        if (pProcessFilterFlag) {
          // Filter reasons are resolved against the promotion's own item descriptor, because
          // filter flags are promotion properties.
          item.setMessage(
            getFilterReason(
              key,
              pPreviewPromotionInfo.
                getPricingModel().getItemDescriptor(),
              pResultState));
        }
      }
    }
    return result;
  }

  /**
   * Method generates evaluation stage state by a JSONArray
   * containing information about this stage
   * 
   * @param pData 
   *        JSONArray containing information about current stage
   *        
   * @param pCounter
   *        number of Qualification evaluation stage being analyzed
   *        
   * @param pPreviewPromotionInfo
   *        info about the promotion being analyzed
   *        
   * @param pResultState
   *        state object 
   *        
   * @return EvaluationStageState object with information about current evaluation
   *         stage, which when will be converted to JSON, will be displayed properly
   *         on the client side        
   * @throws Exception
   *        in case of any non predictable failure
   */
  private EvaluationStageState processConditionOfferEvaluationStageState(
    JSONObject pData, 
    int pCounter,
    PreviewPromotionInfo pPreviewPromotionInfo,
    PreviewPricingState pResultState)
    throws Exception {

    EvaluationStageState result = new EvaluationStageState();
    // The counter is the 1-based number of this condition/offer iteration and is substituted into
    // the stage name.
    result.setName(
      AssetManagerResources.format(
        "previewPricing.promotionEvaluation.stageName.conditionOffer",
        pCounter,
        ServletUtil.getCurrentRequest()));
    // A missing pass flag reads as false, so the stage is reported as failed.
    result.setPassed(pData.optBoolean("pass"));

    // Set corresponding messages to failed stages
    if (!result.isPassed()) {
      // Only the failed stage gets a summary message; a passed stage relies on its nested stages.
      result.setMessage(
        AssetManagerResources.format(
          "previewPricing.message.conditionOfferFailed",
          ServletUtil.getCurrentRequest()));
    }

    JSONArray conditionAndOfferArray =
      pData.getJSONArray("conditionAndOffer");

    for (int k = 0; k < conditionAndOfferArray.length(); k++) {
      JSONObject conditionAndOfferArrayElement =
        conditionAndOfferArray.getJSONObject(k);

      ConditionOfferEvaluationStageState coEvalState =
        new ConditionOfferEvaluationStageState();
      // Nested stages are attached as soon as they are created, so one stopped by the break below
      // is still listed.
      result.addNestedStage(coEvalState);

      // The nested pass flag is taken from the service as is. A gift entry below may still turn it
      // to false.
      coEvalState.setPassed(conditionAndOfferArrayElement.optBoolean("pass"));

      if 
        (conditionAndOfferArrayElement.getString("id").
          equals("OfferAnalysis")) 
      {
        coEvalState.setType("offer");
        coEvalState.setName(
          AssetManagerResources.format(
            "previewPricing.promotionEvaluation.stageName.offer",
            ServletUtil.getCurrentRequest()));

        // Process Filtered Items in order
        // to display possible Offer-filtering 
        // reason
        boolean isItemDiscount = RepositoryUtils.isTypeOfItemDesc(
          pPreviewPromotionInfo.getPricingModel(),
          PROMOTION_TYPE_ITEM_DISCOUNT);
        
        // This may be null. processFilteredItems returns null for both a null and an empty array.
        JSONArray filteredItemsArray = 
            conditionAndOfferArrayElement.optJSONArray("filteredItems");
        
        // fill filtered items list
        List<FilteredItemInfo> filteredItems =
          processFilteredItems(
            filteredItemsArray, 
            isItemDiscount,
            pPreviewPromotionInfo,
            pResultState);

        // Filtered items were computed for every offer type. Only item discounts list them as
        // filtered items with reasons; order discounts show them as non-discountable items without
        // reasons.
        if (isItemDiscount) {
          if ((filteredItemsArray == null) 
              || (filteredItemsArray.isEmpty())) 
          {
            coEvalState.setFilteringMessage(
              AssetManagerResources.format(
                "previewPricing.message.emptyStageItemsList",
                ServletUtil.getCurrentRequest()));
          } else {
            coEvalState.setFilteredItems(filteredItems);
          }

          // Gift selections and targeted items are alternatives. Targeted items are read only when
          // the offer entry has no giftSelections array at all.
          JSONArray giftSelectionsArray =
            conditionAndOfferArrayElement.optJSONArray("giftSelections");

          if (giftSelectionsArray != null) {
            for (int j = 0; j < giftSelectionsArray.length(); j++) {
              JSONObject giftSelectionsArrayElement =
                giftSelectionsArray.getJSONObject(j);

              String atgrepURI =
                giftSelectionsArrayElement.optString("item");
              if (!StringUtils.isEmpty(atgrepURI)) {
                // The whole-unit counts are summed first and the fractional counts are added
                // below. For example, selectedQuantity 1, automaticQuantity 2 and
                // selectedQuantityWithFraction 0.5 give 3.5.
                double quantity =
                    giftSelectionsArrayElement.optInt("selectedQuantity")
                    + giftSelectionsArrayElement.optInt("targetedQuantity")
                    + giftSelectionsArrayElement.optInt("automaticQuantity");
                quantity = NumberUtils.add(quantity,
                  giftSelectionsArrayElement.optDouble("selectedQuantityWithFraction"),
                  giftSelectionsArrayElement.optDouble("targetedQuantityWithFraction"),
                  giftSelectionsArrayElement.optDouble("automaticQuantityWithFraction")).
                  doubleValue();
                QualifyingItemInfo item =
                  getQualifyingItemBaseInfo(atgrepURI);
                coEvalState.addQualifyingItem(item);
                item.setQuantity(quantity);
              } else {
                double placeholdersQuantity =
                  giftSelectionsArrayElement.optDouble("quantityWithFractionAvailableForSelection");
                // An entry with no item URI describes gift slots rather than a chosen SKU. Zero
                // slots left for selection means the gift either failed or was removed; a positive
                // count is shown as a placeholder line.
                if (placeholdersQuantity == 0) {
                  if ((giftSelectionsArrayElement.optInt("failedQuantity") > 0)
                      || (giftSelectionsArrayElement.optDouble("failedQuantityWithFraction") > 0)) {
                    // That means that gift is not going to be displayed
                    // for customer, so mark offer as failed.
                    coEvalState.setPassed(false);
                    coEvalState.setMessage(
                      AssetManagerResources.format(
                        "previewPricing.message.giftNotAvailable",
                        ServletUtil.getCurrentRequest()));
                  } else if (
                       (giftSelectionsArrayElement.optInt("removedQuantity") > 0)
                    || (giftSelectionsArrayElement.optDouble("removedQuantityWithFraction") > 0)) 
                  {
                    String id =
                      giftSelectionsArrayElement.optString("giftDetail");
                    String itemType =
                      giftSelectionsArrayElement.optString("giftType");
                    @SuppressWarnings("deprecation")
                    GiftWithPurchaseSelectionChoice[] giftSelections =
                      getGwpManager().getGiftSelectionChoices(
                        itemType, id, true, null);
                    int skuCount = 0;
                    for (int i = 0; i < giftSelections.length; i++) {
                      skuCount += giftSelections[i].getSkuCount();
                    }
                    QualifyingItemInfo item;
                    // With at most one SKU across all choices, the gift can be shown as a concrete
                    // SKU, or else as the gift item built from giftType and giftDetail. Two or
                    // more SKUs make the gift ambiguous, so a placeholder row is shown instead.
                    if (skuCount <= 1) {
                      for (int i = 0; i < giftSelections.length; i++) {
                        if (giftSelections[i].getSkuCount() == 1) {
                          RepositoryItem gift =
                            (RepositoryItem)giftSelections[i].getSkus().iterator().next();
                          // The first choice with exactly one SKU wins; later choices are not
                          // looked at.
                          atgrepURI = RepositoryUtils.
                            getUriForRepositoryItem(gift);
                          break;
                        }
                      }
                      if (StringUtils.isEmpty(atgrepURI)) {
                        atgrepURI = RepositoryUtils.buildUriForRepositoryItem(
                          mProductCatalog.getRepositoryName(), itemType, id);
                      }
                      item = getQualifyingItemBaseInfo(atgrepURI);
                    } else {
                      // The placeholder has no asset URI, so the client cannot open it as an
                      // asset.
                      item = new QualifyingItemInfo();
                      item.setAssetId(
                        AssetManagerResources.format(
                          "previewPricing.promotionEvaluation.giftIdPlaceholder",
                          ServletUtil.getCurrentRequest()));
                      item.setDisplayName(
                        AssetManagerResources.format(
                          "previewPricing.promotionEvaluation.giftDisplayNamePlaceholder",
                          ServletUtil.getCurrentRequest()));
                    }
                    coEvalState.addQualifyingItem(item);
                    // Removed quantity is the whole-unit count plus its fractional counterpart,
                    // e.g. 1 and 0.5 give 1.5.
                    int removedQuantity = giftSelectionsArrayElement.optInt("removedQuantity");
                    double removedQuantityWithFraction =
                      giftSelectionsArrayElement.optDouble("removedQuantityWithFraction");
                    item.setQuantity(
                      NumberUtils.add(
                        removedQuantity, 
                        removedQuantityWithFraction).doubleValue());
                    item.setMessage(
                      AssetManagerResources.format(
                        "previewPricing.message.giftRemoved",
                        ServletUtil.getCurrentRequest()));
                  }
                } else {
                  // Clears any qualifying message set by an earlier gift entry, because a
                  // placeholder row is being shown now.
                  coEvalState.setQualifyingMessage(null);

                  QualifyingItemInfo item = new QualifyingItemInfo();
                  coEvalState.addQualifyingItem(item);
                  item.setQuantity(placeholdersQuantity);
                  // Placeholder slots have nothing left to qualify, so remaining is fixed at 0.
                  item.setQuantityRemaining(0);
                  item.setAssetId(
                    AssetManagerResources.format(
                      "previewPricing.promotionEvaluation.giftIdPlaceholder",
                      ServletUtil.getCurrentRequest()));
                  item.setDisplayName(
                    AssetManagerResources.format(
                      "previewPricing.promotionEvaluation.giftDisplayNamePlaceholder",
                      ServletUtil.getCurrentRequest()));
                }
              }
            }
          } else {
            JSONArray targetedItemsArray =
              conditionAndOfferArrayElement.optJSONArray("targetedItems");

            if ((targetedItemsArray == null) 
                || (targetedItemsArray.isEmpty())) 
            {
              // An empty or missing targeted list is reported as a message instead of an empty
              // table.
              coEvalState.setQualifyingMessage(
                AssetManagerResources.format(
                  "previewPricing.message.emptyStageItemsList",
                  ServletUtil.getCurrentRequest()));
            } else {
              for (int j = 0; j < targetedItemsArray.length(); j++) {
                JSONObject targetedItemsArrayElement =
                  targetedItemsArray.getJSONObject(j);
                if (targetedItemsArrayElement.
                  getString("id").equals("TargetItem")) 
                {
                  QualifyingItemInfo item =
                    getQualifyingItemBaseInfo(
                      targetedItemsArrayElement.optString("commerceItem"));
                  coEvalState.addQualifyingItem(item);
                  item.setQuantity(
                    targetedItemsArrayElement.optDouble("quantity"));
                  item.setQuantityRemaining(
                    targetedItemsArrayElement.optDouble("remaining"));
                }
              }
            }
          }
        } else {
          // Process non-item discount promotions
          // in a separate way
          if (pPreviewPromotionInfo.isApplied()) {
            // This message depends only on whether the whole promotion was applied, not on the
            // pass flag of this stage.
            coEvalState.setMessage(
              AssetManagerResources.format(
                "previewPricing.message.promotionApplied",
                ServletUtil.getCurrentRequest()));
          }
          if (RepositoryUtils.isTypeOfItemDesc(
            pPreviewPromotionInfo.getPricingModel(),
            PROMOTION_TYPE_ORDER_DISCOUNT)) {
            // Here filteredItems may be null when the offer entry had no filtered items. Other
            // non-item discounts never show filtered items.
            coEvalState.setNonDiscountableItems(filteredItems);
          }
        }
      } 
      
      else if 
        (conditionAndOfferArrayElement.getString("id").
          equals("ConditionAnalysis")) 
      {
        coEvalState.setType("condition");
        coEvalState.setName(
          AssetManagerResources.format(
            "previewPricing.promotionEvaluation.stageName.condition",
            ServletUtil.getCurrentRequest()));
        
        if ((pPreviewPromotionInfo.getDiscountDescriptionKey() != null)
            && (pPreviewPromotionInfo.getDiscountDescriptionKey()
                .equals("unconditionalSingleDiscount"))) 
        {
          // For unconditional single discount promotions
          // no condition analysis stages should be processed
          // and displayed and only appropriate message should be displayed
          coEvalState.setApplicable(false);
          coEvalState.setMessage(
            AssetManagerResources.format(
              "previewPricing.message.notApplicable",
              ServletUtil.getCurrentRequest()));
        } else { 
          // Condition-stage filtered items always get a filter reason, unlike offer filtered
          // items, which get one only for item discounts.
          JSONArray filteredItemsArray =
            conditionAndOfferArrayElement.optJSONArray("filteredItems");

          // Stop processing filtered items at this point
          // in case there are none
          if ((filteredItemsArray == null) 
              || (filteredItemsArray.isEmpty())) 
          {
            coEvalState.setFilteringMessage(
              AssetManagerResources.format(
                "previewPricing.message.emptyStageItemsList",
                ServletUtil.getCurrentRequest()));
          } else {
            for (int j = 0; j < filteredItemsArray.length(); j++) {
              JSONObject filteredItemsArrayElement =
                filteredItemsArray.getJSONObject(j);
              if (filteredItemsArrayElement.
                getString("id").equals("FilterItem")) 
              {
                FilteredItemInfo item =
                  getFilteredItemBaseInfo(
                    filteredItemsArrayElement.optString("commerceItem"));
                coEvalState.addFilteredItem(item);
                item.setQuantity(
                  filteredItemsArrayElement.optDouble("quantity"));
                
                String key = filteredItemsArrayElement.optString("value");
                item.setMessage(
                  getFilterReason(
                    key,
                    pPreviewPromotionInfo.
                      getPricingModel().getItemDescriptor(),
                    pResultState));
              }
            }
          }

          JSONArray qualifierItemsArray =
            conditionAndOfferArrayElement.optJSONArray("qualifierItems");
          
          if ((qualifierItemsArray != null) && (!qualifierItemsArray.isEmpty())) {
            for (int j = 0; j < qualifierItemsArray.length(); j++) {
              JSONObject qualifierItemsArrayElement = 
                qualifierItemsArray.getJSONObject(j);
              if (qualifierItemsArrayElement.getString("id").
                equals("QualifierItem")) 
              {
                QualifyingItemInfo item =
                  getQualifyingItemBaseInfo(
                    qualifierItemsArrayElement.optString("commerceItem"));
                coEvalState.addQualifyingItem(item);
                item.setQuantity(
                  qualifierItemsArrayElement.optDouble("quantity"));
                item.setQuantityRemaining(
                  qualifierItemsArrayElement.optDouble("remaining"));
              }
            }
          } else {
            // Having no qualifier items counts as not applicable when the condition passed. When
            // it failed, the same absence is reported as an empty stage.
            if (coEvalState.isPassed()) {
              coEvalState.setQualifyingMessage(
                AssetManagerResources.format(
                  "previewPricing.message.notApplicable",
                  ServletUtil.getCurrentRequest()));
            } else {
              coEvalState.setQualifyingMessage(
                AssetManagerResources.format(
                  "previewPricing.message.emptyStageItemsList",
                  ServletUtil.getCurrentRequest()));
            }
          }

          // A failed condition ends this iteration's nested stages, so any offer entry after it is
          // not shown. An unconditional single discount never reaches this break.
          if (!coEvalState.isPassed()) {
            // Stop processing stages (in case Qualification 
            // stage did not pass)
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * This method is used to fill properties which are applicable to
   * FilteredItemInfo objects from corresponding atgrep URI
   * 
   * @param pURI
   *        Universal Repository Item URI 
   *        representing item which should be processed
   *        
   * @return <code>FilteredItemInfo</code> object
   * @throws Exception        
   *        in case of any non predicted failure
   */
  private FilteredItemInfo getFilteredItemBaseInfo(String pURI)
    throws Exception
  {
    FilteredItemInfo result = new FilteredItemInfo();
    updateItemInfo(pURI, result);
    return result;
  }

  /**
   * This method is used to fill properties which are applicable to
   * QualifyingItemInfo objects from corresponding atgrep URI
   * 
   * @param pURI
   *        Universal Repository Item URI 
   *        representing item which should be processed
   *        
   * @return <code>QualifyingItemInfo</code> object
   * @throws Exception        
   *        in case of any non predicted failure
   */
  private QualifyingItemInfo getQualifyingItemBaseInfo(String pURI)
    throws Exception
  {
    QualifyingItemInfo result = new QualifyingItemInfo();
    updateItemInfo(pURI, result);
    return result;
  }

  /**
   * Fetches information from repository item by it's URI and saves it
   * into <code>FilteredItemInfo</code> objects
   * 
   * @param pURI
   *        Universal Repository Item URI 
   *        representing item which should be processed
   *        
   * @param pInfo
   *        object to fill info in        
   * @throws Exception
   *         in case of any non predicted failure
   */
  private void updateItemInfo(String pURI, FilteredItemInfo pInfo)
    throws Exception 
  {   
    // An unknown URI leaves the info object with no ID, name or URI. It is still added to the
    // stage by the caller.
    RepositoryItem item = RepositoryContext.lookupRepositoryItem(pURI);
    if (item == null) {
      return;
    }
    pInfo.setAssetId(item.getRepositoryId());

    pInfo.setDisplayName(item.getItemDisplayName());

    // Asset URI is set only if the asset is visible for the user
    String assetURI = AssetUtils.createAssetURI(item);
    // ID and display name are filled even for invisible assets; only the link to open the asset is
    // withheld.
    if (!isAssetInvisible(assetURI)) {
      pInfo.setAssetURI(assetURI);
    }
  }

  /**
   * checks if current asset is invisible for current user
   * 
   * @param pAssetURI
   *        atg asset URI
   *        
   * @return <code>true</code> when asset is invisible or cannot be resolved
   *        and <code>false</code> otherwise
   */
  private boolean isAssetInvisible(String pAssetURI) {
    try {
      AssetWrapper aw = ServiceUtils.getAsset(pAssetURI);
      if ((aw == null) || 
          (SecurityUtils.isInvisibleAsset(aw))) {
        // A null wrapper counts as invisible, so items that cannot be resolved are never linked.
        return true;
      }
    } catch (AssetResolverException e) {
      // Resolution errors are treated as invisibility rather than failing the whole preview.
      return true;
    }

    return false;
  }

  /**
   * Recognizes user specific info about promotion by it's id
   * in repository
   * 
   * @param pID
   *        id of promotion repository item which we should currently
   *        analyze
   * @throws RepositoryException
   *         if repository failure occure
   *         
   * @return <code>PreviewPromotionInfo</code> object
   */
  private PreviewPromotionInfo getPreviewPromotionInfoById(String pID)
    throws RepositoryException {
    RepositoryItem item = getProductCatalog().getItem(
      pID, getPromotionItemDescriptorName());
    // A missing item gives null. Callers that dereference the result directly need the ID to
    // exist.
    if (item != null) {
      return getPreviewPromotionInfo(item);
    }
    return null;
  }

  /**
   * Analyzes repository item by it's URI and 
   * takes meaningful user related content from this item
   * 
   * @param pURI
   *        URI of repository item which should be processed
   *        
   * @throws RepositoryException
   *         in case of repository error
   *         
   * @return <code>PreviewPromotionInfo</code> object
   */
  private PreviewPromotionInfo getPreviewPromotionInfo(String pURI)
    throws RepositoryException
  {
    // Promotion references may be plain repository IDs or asset URIs. Plain IDs are looked up in
    // the promotion item descriptor of the product catalog.
    if (!AssetUtil.isAssetURI(pURI)) {
      return getPreviewPromotionInfoById(pURI);
    }
    try {
      Object item = RepositoryContext.lookupRepositoryItem(pURI);
      if (item == null || 
          !(item instanceof RepositoryItem)) 
      {
        // A URI that resolves to something other than a repository item is treated like a missing
        // promotion.
        return null;
      }
      return getPreviewPromotionInfo((RepositoryItem)item);
    } catch (NamingException e) {
      // Naming errors abort the call instead of being skipped like missing items.
      throw new RemoteOperationException(e);
    } 
  }

  /**
   * Analyzes repository item and gets user related content 
   * from this item.
   * Later based on this content display is constructed
   * on the client side
   * 
   * @param pItem
   *        analyzed repository item
   *        
   * @return <code>PreviewPromotionInfo</code> object
   */
  private PreviewPromotionInfo getPreviewPromotionInfo(RepositoryItem pItem)
  {
    try {
      String assetURI = AssetUtils.createAssetURI(pItem);
      // Invisible promotions give null, so the caller skips them without any warning.
      if (isAssetInvisible(assetURI)) {
        return null;
      }
  
      // Set application related info about promotion
      PreviewPromotionInfo result = new PreviewPromotionInfo();
      result.setPricingModel(pItem);
  
      // Displaying related info about promotion
      PreviewPromotionState state = new PreviewPromotionState();
      result.setPreviewPromotionState(state);
  
      // The icon registry is optional; without it promotions are shown without an icon.
      IconRegistry iconRegistry = getIconRegistry();
      if (iconRegistry != null) {
        RepositoryItemDescriptor descriptor = pItem.getItemDescriptor();
        IconRegistry.IconUrl smallIconUrl = iconRegistry.getIconUrl(descriptor, false);
        if (smallIconUrl != null) 
        {
          state.setIcon(smallIconUrl.getRelativeUrl());
        }
      }
  
      state.setDisplayName(pItem.getItemDisplayName());
      state.setAssetURI(assetURI);
  
      // Show discount description only 
      // in case it is provided
      String discountDescriptionKey = 
        (String)pItem.getPropertyValue(getDiscountDescriptionPropertyName());
      // The raw key is kept because the stage builders compare it with
      // unconditionalSingleDiscount. The display text comes from a resource built from the same
      // key.
      if (!StringUtils.isEmpty(discountDescriptionKey)) {
        // Set discountDescription key in order
        // to use it later in displaying stage
        result.setDiscountDescriptionKey(discountDescriptionKey);
        state.setDiscountDescription(
          AssetManagerResources.format(
            "previewPricing.discountDescription." + discountDescriptionKey,
            ServletUtil.getCurrentRequest()));
      }

      // Fill state with information required
      // for asset manager functionality support (edit, delete, etc)

      // Asset info
      AssetWrapper assetWrapper = 
        ServiceUtils.getAsset(state.getAssetURI());
      // These fields let the client offer the usual asset actions (open, edit, delete) on the
      // promotion row.
      state.setId(assetWrapper.getId());
      state.setReadOnly(SecurityUtils.isReadonlyAsset(assetWrapper));
      state.setRepositoryPath(assetWrapper.getContainerPath());
      state.setRepositoryName(assetWrapper.getContainerName());
      state.setTypeName(assetWrapper.getType());
      state.setTypeDisplayName(assetWrapper.getTypeDisplayName());
  
      // Info required for asset manager tools functionality
      state.setPossibleChildTypes(
        BrowseUtils.getPossibleChildTypes(
          state.getRepositoryName() + ":" + state.getTypeName()));
  
      // Type lookups use the repository-name:type-name form for both parent and child types.
      String[] parentTypes = 
        BrowseUtils.getParentTypes(
          new String[]{state.getRepositoryName() + ":" + state.getTypeName()}, true);

      state.setPossibleParentTypes(Arrays.asList(parentTypes));
      state.setPossibleOperations(ToolbarUtils.getOperationsForAsset(assetWrapper));
      
      return result;
    } catch (Exception e) {
      throw new RemoteOperationException(e);
    }
  }

  /**
   * Calculates filter reason by level of messages groups
   * 
   * @param pFilterFlag
   *        key which could start filter reason resolution process
   *        
   * @param pPricingModelDescriptor
   *        descriptor of analyzed item
   *        
   * @param pResultState
   *        state object 
   *        
   * @return calculated reason
   */
  protected String getFilterReason(
    String pFilterFlag, 
    RepositoryItemDescriptor pPricingModelDescriptor, 
    PreviewPricingState pResultState)
  {
    // The raw flag is the last fallback, so an unresolvable flag is still shown rather than
    // hidden. An empty flag is returned unchanged with no warning.
    String result = pFilterFlag;
    if (!StringUtils.isEmpty(pFilterFlag)) {
      DynamicPropertyDescriptor filterFlagProperty =
        pPricingModelDescriptor.getPropertyDescriptor(pFilterFlag);

      // 1st level - filter flag item property description
      if (filterFlagProperty != null) {
        // When the property exists but has no short description, the resource bundle is not
        // consulted. A warning is added and the raw flag is returned.
        String shortDescription = filterFlagProperty.getShortDescription();
        if (!StringUtils.isEmpty(shortDescription)) {
          result = shortDescription;
        } else {
          // Warnings go on the result state so the client shows them next to the preview instead
          // of only in logs.
          pResultState.addWarningMessage(
            AssetManagerResources.format(
              "previewPricing.message.noDescriptionForFilterFlag",
              pFilterFlag, 
              pPricingModelDescriptor.getItemDescriptorName(),
              ServletUtil.getCurrentRequest()), 
            null);
        }
      } else {
        // 2nd level - resource bundle description properties
        String resourceString = null;
        // A blank bundle name turns off the bundle fallback; every unknown flag then produces a
        // warning.
        if (!StringUtils.isBlank(mFilterFlagsResourceBundleName)) {
          try {
            resourceString =
              ResourceBundle.getBundle(
                mFilterFlagsResourceBundleName, 
                ServletUtil.getUserLocale()).getString(pFilterFlag);
          } catch (MissingResourceException e) {
            // A missing key is reported as a warning below
            resourceString = null;
          }
        }
        // An empty resource string counts as missing and falls back to the raw flag.
        if (!StringUtils.isEmpty(resourceString)) {
          result = resourceString;
        } else {
          // A different message key than the one above tells "no such property" apart from
          // "property without description".
          pResultState.addWarningMessage(
            AssetManagerResources.format(
              "previewPricing.message.noFilterFlag",
              pFilterFlag, 
              pPricingModelDescriptor.getItemDescriptorName(),
              ServletUtil.getCurrentRequest()), 
            null);
        }
      }
    }  
    return result;
  }

  /**
   * Returns decimal formatted value
   * 
   * @param pNumber - number to be formatted
   * @param pCurrencyLocale
   *   Currency locale string
   *  @return formatted number string
   */
  protected String formatDecimalValue(
    double pNumber,
    String pCurrencyLocale)
  {
     // Without a currency locale the total is shown unformatted, e.g. 12.5 becomes "12.5".
     if (StringUtils.isBlank(pCurrencyLocale)) {
       return Double.toString(pNumber);
     }
    Locale currencyLocale = 
      LocaleUtils.getCachedLocale(pCurrencyLocale);
    // An unrecognized locale string falls back to the same unformatted output.
    if (currencyLocale == null) {
      return Double.toString(pNumber);
    }
    // A currency instance adds the locale's symbol and fraction digits, e.g. 12.5 in US English
    // becomes "$12.50".
    DecimalFormat decimalFormat = 
      (DecimalFormat)DecimalFormat.getCurrencyInstance(currencyLocale);
    return decimalFormat.format(pNumber);
  }
}
