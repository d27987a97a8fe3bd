/*
 * Translates product set criteria both ways between expression-editor models and PMDL rule text,
 * handling an inclusion element and an exclusion element together. translateInputValues loads and
 * validates the models named by each element state's context ids. buildPMDL then writes the valid
 * ones to a DOM, with this object as the expression visitor: the operator choice writes each
 * comparator, then visits the property and value choices. reverseTranslateOutputValues parses PMDL
 * into comparator tags, sorts them into sides and content-group runs with parseComparators, fills
 * a fresh model for each criterion and stores the context ids back on the element states. Both
 * directions return error messages keyed by element id.
 */
package atg.remote.promotion.expreditor.psc;

import atg.adapter.gsa.DatePropertyDescriptor;
import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.catalog.custom.CustomCatalogTools;
import atg.commerce.promotion.PromotionException;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.i18n.LocaleTools;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.browse.service.ContentGroupUtils;
import atg.remote.expreditor.common.service.ExpressionEditorService;
import atg.remote.promotion.expreditor.PromotionProperty;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.remote.promotion.template.translators.BaseTranslator;
import atg.remote.promotion.template.translators.MultiElementTranslator;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemGroup;
import atg.repository.content.ContentRepository;
import atg.repository.editingtemplate.TemplateException;
import atg.repository.nucleus.RepositoryGroupContainerService;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionElementNotFoundException;
import atg.ui.commerce.pricing.DescriptionParserException;
import atg.ui.commerce.pricing.DescriptionParserService;
import atg.ui.commerce.pricing.ListSupportUtils;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.ExpressionType;
import atg.ui.expreditor.ExpressionVisitor;
import atg.ui.expreditor.LiteralExpression;
import atg.ui.expreditor.PropertyTokenExpression;
import atg.ui.expreditor.PropertyType;
import atg.ui.expreditor.SequenceExpression;
import atg.ui.expreditor.TerminalExpression;
import atg.ui.expreditor.TokenExpression;
import atg.ui.expreditor.dom.DOMUtils;
import atg.ui.expreditor.dynamo.DateTokenExpression;
import atg.web.expreditor.ExpressionModelException;
import atg.web.expreditor.ExpressionModelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements ExpressionVisitor so that buildPMDL can call accept on each criterion model with a
 * DOM element as the parameter; every visit method writes under that element and returns false to
 * stop the build.
 */
public class PSCExpressionTranslator
  extends BaseTranslator
  implements ExpressionVisitor, MultiElementTranslator
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCExpressionTranslator.java#4 $$Change: 1179550 $";

  /**
   * Root element name
   */
  private static final String ROOT_ELEMENT = "root";

  /**
   * Resource error prefix
   */
  public static final String ERROR_RESOURCE_PREFIX = "error.";

  /**
   * Resource error codes
   */
  public static final String ERROR_NO_VALUE = "no_value";
  /**
   * Each code is appended to ERROR_RESOURCE_PREFIX to form a bundle key in
   * getResourceErrorMessage; isValid reports the no-property and no-value codes for a criterion
   * that is incomplete.
   */
  public static final String ERROR_NO_PROPERTY = "no_property";
  public static final String ERROR_NO_COMPARATOR = "no_comparator";

  /**
   * Reverse translation uses these codes: the first when PMDL comparators cannot be read, the
   * other two when building the models for one side throws.
   */
  public static final String ERROR_FAILED_PARSE_COMPARATORS = "failed_parse_comparators";
  public static final String ERROR_FAILED_INCLUSION_CRITERIA = "failed_inclusion_criteria";
  public static final String ERROR_FAILED_EXCLUSION_CRITERIA = "failed_exclusion_criteria";
  /**
   * Used both as a message code and as a key of the returned error map, next to the element-id
   * keys, when a failure does not belong to one element.
   */
  private static String NONFATAL_TRANSLATOR_ERROR = "nonfatal_translator_error";

  /**
   * Construct name of the choice that holds the selected property inside each criterion model;
   * validation, the visitor and the parser all look it up by this name.
   */
  private static String PSC_PROPERTY = "psc-property";

  /**
   * Property - includesPSCInputName
   */
  protected String mIncludesPSCInputName = "includesPSC";

  public String
  getIncludesPSCInputName()
  {
    return mIncludesPSCInputName;
  }

  public void
  setIncludesPSCInputName(String pIncludesPSCInputName)
  {
    mIncludesPSCInputName = pIncludesPSCInputName;
  }

  /**
   * The include and exclude input names are keys into the element-state map. Each state's value is
   * a map that holds the operator under getOperatorMapId and the list of model context ids under
   * getContextIdsMapId.
   */
  protected String mExcludesPSCInputName = "excludesPSC";

  public String
  getExcludesPSCInputName()
  {
    return mExcludesPSCInputName;
  }

  public void
  setExcludesPSCInputName(String pExcludesPSCInputName)
  {
    mExcludesPSCInputName = pExcludesPSCInputName;
  }

  /**
   * Property - criteriaPMDLOutputName
   */
  protected String mCriteriaPMDLOutputName = "criteriaPMDL";

  /**
   * translateInputValues writes the PMDL under this name, or only its first part when the output
   * map already holds the end-criteria name. Reverse translation joins both parts again before
   * parsing.
   */
  public String
  getCriteriaPMDLOutputName()
  {
    return mCriteriaPMDLOutputName;
  }

  public void
  setCriteriaPMDLOutputName(String pCriteriaPMDLOutputName)
  {
    mCriteriaPMDLOutputName = pCriteriaPMDLOutputName;
  }

  /**
   * Property - endCriteriaPMDLOutputName
   */
  protected String mEndCriteriaPMDLOutputName = "endCriteriaPMDL";

  public String
  getEndCriteriaPMDLOutputName()
  {
    return mEndCriteriaPMDLOutputName;
  }

  public void
  setEndCriteriaPMDLOutputName(String pEndCriteriaPMDLOutputName)
  {
    mEndCriteriaPMDLOutputName = pEndCriteriaPMDLOutputName;
  }

  /**
   * Property - expressionModelProvider.
   */
  protected ExpressionModelProvider mExpressionModelProvider = null;

  /**
   * Called with a context id to load a stored model, and with null during reverse translation to
   * get a new model whose context id is then recorded.
   */
  public ExpressionModelProvider
  getExpressionModelProvider()
  {
    return mExpressionModelProvider;
  }

  public void
  setExpressionModelProvider(ExpressionModelProvider pExpressionModelProvider)
  {
    mExpressionModelProvider = pExpressionModelProvider;
  }

  /**
   * Property - resourceBundleName
   * */
  protected String mResourceBundleName = null;

  /**
   * Error messages come from this bundle in the current user's locale; a missing key yields the
   * prefixed key itself.
   */
  public String
  getResourceBundleName()
  {
    return mResourceBundleName;
  }

  public void
  setResourceBundleName(String pResourceBundleName)
  {
    mResourceBundleName = pResourceBundleName;
  }

  /**
   * Property - inclusionElementType
   */
  protected String mInclusionElementType = "includesProductSetCriteria";

  public String
  getInclusionElementType()
  {
    return mInclusionElementType;
  }

  public void
  setInclusionElementType(String pInclusionElementType)
  {
    mInclusionElementType = pInclusionElementType;
  }

  /**
   * Property - exclusionElementType
   */
  protected String mExclusionElementType = "excludesProductSetCriteria";

  public String
  getExclusionElementType()
  {
    return mExclusionElementType;
  }

  public void
  setExclusionElementType(String pExclusionElementType)
  {
    mExclusionElementType = pExclusionElementType;
  }

  /**
   * Property - operatorMapId.
   */
  protected String mOperatorMapId = "operator";

  public String
  getOperatorMapId()
  {
    return mOperatorMapId;
  }

  public void
  setOperatorMapId(String pOperatorMapId)
  {
    mOperatorMapId = pOperatorMapId;
  }

  /**
   * Property - contextIdsMapId.
   */
  protected String mContextIdsMapId = "contextIds";

  public String
  getContextIdsMapId()
  {
    return mContextIdsMapId;
  }

  public void
  setContextIdsMapId(String pContextIdsMapId)
  {
    mContextIdsMapId = pContextIdsMapId;
  }

  /**
   * Operator name that marks the exclusion side when PMDL is parsed. buildPMDL writes the literal
   * "not" for exclusions, so a rule only reads back correctly while this stays "not".
   */
  protected String mExclusionOperatorName = "not";

  public String
  getExclusionOperatorName()
  {
    return mExclusionOperatorName;
  }

  public void
  setExclusionOperatorName(String pExclusionOperatorName)
  {
    mExclusionOperatorName = pExclusionOperatorName;
  }

  /**
   * Used in translateInputValues when a side has more than one context id but no operator stored
   * in its map.
   */
  protected String mDefaultOperatorName = "and";
  /**
   * The builder service creates PMDL tags, serializes documents and resolves catalog content
   * groups. The parser service reads PMDL documents, operator names and comparator tags.
   */
  protected DescriptionBuilderService mDescriptionBuilderService;
  protected DescriptionParserService mDescriptionParserService;
  protected ExpressionEditorService mExpressionEditorService;
  protected ContentRepository mContentRepository;
  protected RepositoryGroupContainerService mRepositoryGroupService;

  public String
  getDefaultOperatorName()
  {
    return mDefaultOperatorName;
  }

  public void
  setDefaultOperatorName(String pDefaultOperatorName)
  {
    mDefaultOperatorName = pDefaultOperatorName;
  }

  public DescriptionBuilderService
  getDescriptionBuilderService()
  {
    return mDescriptionBuilderService;
  }

  public void
  setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService)
  {
    mDescriptionBuilderService = pDescriptionBuilderService;
  }

  public DescriptionParserService
  getDescriptionParserService()
  {
    return mDescriptionParserService;
  }

  public void
  setDescriptionParserService(DescriptionParserService pDescriptionParserService)
  {
    mDescriptionParserService = pDescriptionParserService;
  }

  public ExpressionEditorService
  getExpressionEditorService()
  {
    return mExpressionEditorService;
  }

  public void
  setExpressionEditorService(ExpressionEditorService pExpressionEditorService)
  {
    mExpressionEditorService = pExpressionEditorService;
  }

  public ContentRepository
  getContentRepository()
  {
    return mContentRepository;
  }

  public void
  setContentRepository(ContentRepository pContentRepository)
  {
    mContentRepository = pContentRepository;
  }

  public RepositoryGroupContainerService
  getRepositoryGroupService()
  {
    return mRepositoryGroupService;
  }

  public void
  setRepositoryGroupService(RepositoryGroupContainerService pRepositoryGroupService)
  {
    mRepositoryGroupService = pRepositoryGroupService;
  }

  /**
   * Property - catalogTools.
   */
  protected CustomCatalogTools mCatalogTools = null;

  /**
   * Supplies the catalog repository name that createContentGroupComparatorElement needs to test
   * whether a content group's view is a product or sku subtype.
   */
  public CustomCatalogTools
  getCatalogTools()
  {
    return mCatalogTools;
  }

  public void
  setCatalogTools(CustomCatalogTools pCatalogTools)
  {
    mCatalogTools = pCatalogTools;
  }

  /**
   * Property errorMapKey
   */
  protected String mErrorMapKey = "errorMap";

  /**
   * Key of the error map that parseComparators stores when it fails. reverseTranslateOutputValues
   * returns that map at once when the key is present.
   */
  public String
  getErrorMapKey()
  {
    return mErrorMapKey;
  }

  public void
  setErrorMapKey(String pErrorMapKey)
  {
    mErrorMapKey = pErrorMapKey;
  }

  /**
   * parseComparators stores its results under these configurable keys and
   * reverseTranslateOutputValues reads them back, so both sides always use the same getters.
   */
  protected String mInclusionElementsKey = "inclusionElements";

  public String
  getInclusionElementsKey()
  {
    return mInclusionElementsKey;
  }

  public void
  setInclusionElementsKey(String pInclusionElementsKey)
  {
    mInclusionElementsKey = pInclusionElementsKey;
  }

  protected String mExclusionElementsKey = "exclusionElements";

  public String
  getExclusionElementsKey()
  {
    return mExclusionElementsKey;
  }

  public void
  setExclusionElementsKey(String pExclusionElementsKey)
  {
    mExclusionElementsKey = pExclusionElementsKey;
  }


  /**
   * The value under this key holds one Integer per content-group run: the position its context id
   * takes among that side's criteria.
   */
  protected String mInclusionContentGroupIndexesKey = "inclusionContentGroupIndexes";

  public String
  getInclusionContentGroupIndexesKey()
  {
    return mInclusionContentGroupIndexesKey;
  }

  public void
  setInclusionContentGroupIndexesKey(String pInclusionContentGroupIndexesKey)
  {
    mInclusionContentGroupIndexesKey = pInclusionContentGroupIndexesKey;
  }


    /**
     * The value under this key holds one element list per content-group run found on the inclusion
     * side.
     */
    protected String mInclusionContentGroupHolderKey = "inclusionContentGroupHolderKey";

    public String
    getInclusionContentGroupHolderKey()
    {
      return mInclusionContentGroupHolderKey;
    }

    public void
    setInclusionContentGroupHolder(String pInclusionContentGroupHolderKey)
    {
      mInclusionContentGroupHolderKey = pInclusionContentGroupHolderKey;
    }


  protected String mExclusionContentGroupIndexesKey = "exclusionContentGroupIndexes";

  public String
  getExclusionContentGroupIndexesKey()
  {
    return mExclusionContentGroupIndexesKey;
  }

  public void
  setExclusionContentGroupIndexesKey(String pExclusionContentGroupIndexesKey)
  {
    mExclusionContentGroupIndexesKey = pExclusionContentGroupIndexesKey;
  }

    /**
     * The exclusion-side counterpart of the content-group run list, filled with the runs that
     * isExclusionContentGroup places under an exclusion operator.
     */
    protected String mExclusionContentGroupHolderKey = "exclusionContentGroupHolderKey";

    public String
    getExclusionContentGroupHolderKey()
    {
      return mExclusionContentGroupHolderKey;
    }

    public void
    setExclusionContentGroupHolder(String pExclusionContentGroupHolderKey)
    {
      mExclusionContentGroupHolderKey = pExclusionContentGroupHolderKey;
    }


  /**
   * Property - inclusionOperatorKey
   */
  protected String mInclusionOperatorKey = "inclusionOperator";

  /**
   * parseComparator writes the operator that groups the inclusion comparators under this key, and
   * writes the exclusion operator under the exclusion key.
   */
  public String
  getInclusionOperatorKey()
  {
    return mInclusionOperatorKey;
  }

  public void
  setInclusionOperatorKey(String pInclusionOperatorKey)
  {
    mInclusionOperatorKey = pInclusionOperatorKey;
  }

  /**
   * Property - exclusionOperatorKey
   */
  protected String mExclusionOperatorKey = "ExclusionOperator";

  public String
  getExclusionOperatorKey()
  {
    return mExclusionOperatorKey;
  }

  public void
  setExclusionOperatorKey(String pExclusionOperatorKey)
  {
    mExclusionOperatorKey = pExclusionOperatorKey;
  }


  /**
   * Lifecycle -  doStartService()
   */
  @Override
  public void
  doStartService()
    throws ServiceException
  {
    super.doStartService();
  }

  /**
   * Forward translation: reads each element's operator and context ids, validates every model and
   * builds PMDL only when no criterion on either side has errors. The PMDL is always written to
   * the output map, as an empty string after errors. Returns null when there are no errors;
   * otherwise each element id maps to a one-item list holding a map from context id to message.
   */
  @Override
   public Map<String, List<Object>>
   translateInputValues(Map<String, ElementState> pInputNameElementStateMap,
                        Map<String, String> pOutputNameValueMap,
                        Object pItemPropertyInfo,
                        Map<String, String> pAttributes)
    throws TemplateException
   {
     if (isLoggingDebug())
     {
       logDebug("translateInputValues()");
     }

     // Both maps are required: the input map supplies the criteria and the output map receives the
     // PMDL.
     if (pInputNameElementStateMap == null)
     {
       throw new TemplateException("Null input name value map.");
     }

     if (pOutputNameValueMap == null)
     {
       throw new TemplateException("Null output name value map.");
     }

     String pmdl = "";
     Map<String, Object> inclusionMap = null;
     Map<String, Object> exclusionMap = null;
     String inclusionOperator = null;
     String exclusionOperator = null;
     List<String> inclusionContextIds = null;
     List<String> exclusionContextIds = null;
     String inclusionElementId = null;
     String exclusionElementId = null;

	Map<String, List<Object>> errorMap=null;

     // A missing state leaves that side null; only when both are missing is there nothing to
     // translate and the method throws.
     ElementState includesPSCElementState = pInputNameElementStateMap.get(getIncludesPSCInputName());

     ElementState excludesPSCElementState = pInputNameElementStateMap.get(getExcludesPSCInputName());

     // Is there anything to do?
     if ((includesPSCElementState == null) && (excludesPSCElementState == null))
     {
       throw new TemplateException("No inclusion or exclusion PSC element ids found.");
     }

     if (includesPSCElementState != null)
     {
       // The state's value is cast to the operator and context-id map. A null value leaves that
       // side's context ids null, so the side is left out of the PMDL.
       inclusionMap = (Map<String, Object>)includesPSCElementState.getValue();
       inclusionElementId = includesPSCElementState.getElementID();
     }

     if (excludesPSCElementState != null)
     {
       exclusionMap = (Map<String, Object>)excludesPSCElementState.getValue();
       exclusionElementId = excludesPSCElementState.getElementID();
     }



     // Get the operator names
     if (inclusionMap != null)
     {
       inclusionOperator = (String)inclusionMap.get(getOperatorMapId());
       inclusionContextIds = (List)inclusionMap.get(getContextIdsMapId());

       // With ids [a, b] and no stored operator the side gets "and". A single id keeps a null
       // operator, because buildPMDL writes no operator tag for a single criterion.
       if ((inclusionContextIds != null) && (inclusionOperator == null) &&
           (inclusionContextIds.size() > 1))
       {
         inclusionOperator = getDefaultOperatorName();
       }
     }

     if (exclusionMap != null)
     {
       exclusionOperator = (String)exclusionMap.get(getOperatorMapId());
       exclusionContextIds = (List)exclusionMap.get(getContextIdsMapId());

       if ((exclusionContextIds != null) && (exclusionOperator == null) &&
           (exclusionContextIds.size() > 1))
       {
         exclusionOperator = getDefaultOperatorName();
       }
     }

     Expression[] inclusionExpressions  = null;
     Expression[] exclusionExpressions  = null;
     Expression currentExpression  = null;
     ArrayList<Expression> inclusionExpressionList  = new ArrayList<Expression>();
     ArrayList<Expression> exclusionExpressionList  = new ArrayList<Expression>();
	   List<String> errorMessages  = null;
     Map<String, String> inclusionErrors  = new HashMap<String, String>();
     Map<String, String> exclusionErrors = new HashMap<String, String>();;

     if (inclusionContextIds != null)
     {
       for (String contextId: inclusionContextIds)
       {
         try
         {
           // Loads the stored model for this context id; its root expression is the psc-comparison
           // sequence that the visitor later walks.
           currentExpression = getExpressionModelProvider().getModel(contextId).getRootExpression();

	         errorMessages = isValid(currentExpression);

           if ((errorMessages != null) && (errorMessages.size() > 0))
           {
             // Messages are keyed by context id, so each put replaces the previous one; a
             // criterion missing both property and value ends up showing only the no-value
             // message.
             for(String errorMessage: errorMessages)
             {
                 inclusionErrors.put(contextId,errorMessage);
             }

             // Null/no value to inclusion criteria is benign, continue.
             continue;
           }

           // Only criteria that pass validation reach buildPMDL.
           inclusionExpressionList.add(currentExpression);
         }
         catch (ExpressionModelException eme)
         {
           // A model that cannot be loaded aborts the whole translation, unlike a validation
           // error, which is only collected.
           throw new TemplateException("Exception getting model for inclusion context id: " + contextId, eme);
         }
       }

       // The array is created only when at least one criterion is valid. A null array tells
       // buildPMDL to leave this side out.
       if (inclusionExpressionList.size() > 0)
       {
         inclusionExpressions = inclusionExpressionList.toArray(new Expression[0]);
       }
     }

     if (exclusionContextIds != null)
     {
       for (String contextId: exclusionContextIds)
       {
         try
         {
           // Exclusion criteria go through the same load, validate and collect steps as inclusion
           // criteria, and their errors go into a separate map.
           currentExpression = getExpressionModelProvider().getModel(contextId).getRootExpression();


	         errorMessages = isValid(currentExpression);

           if ((errorMessages != null) && (errorMessages.size() > 0))
           {
             for(String errorMessage: errorMessages)
             {
                 exclusionErrors.put(contextId,errorMessage);
             }

             // Null/no value to exclusion criteria is benign, continue.
	           continue;
           }

           exclusionExpressionList.add(currentExpression);
         }
         catch (ExpressionModelException eme)
         {
           throw new TemplateException("Exception getting model for exclusion context id: " + contextId, eme);
         }
       }

       if (exclusionExpressionList.size() > 0)
       {
         exclusionExpressions = exclusionExpressionList.toArray(new Expression[0]);
       }
     }

       ArrayList<Object> errorList=null;
       boolean errorsFound = false;

     // The error map is keyed by element id, and its one-item list wraps the whole map of
     // context-id messages for that side.
     if (inclusionErrors.size() > 0)
     {
       if (errorMap == null)
       {
         errorMap  = new HashMap<String, List<Object>>();
       }

       errorsFound = true;

       errorList = new ArrayList<Object>(1);
       errorList.add(inclusionErrors);

       errorMap.put(inclusionElementId, errorList);
     }

     if (exclusionErrors.size() > 0)
     {
       if (errorMap == null)
       {
         errorMap  = new HashMap<String, List<Object>>();
       }

       errorsFound = true;

       errorList = new ArrayList<Object>(1);
       errorList.add(exclusionErrors);

       errorMap.put(exclusionElementId, errorList);

     }

     // Any error on either side skips the build, so pmdl stays "" and the empty string still
     // overwrites the output below.
     if (!errorsFound)
     {
       pmdl = buildPMDL(inclusionExpressions, inclusionOperator, exclusionExpressions, exclusionOperator);

       if (isLoggingDebug())
       {
         logDebug("pmdl:" + pmdl);
       }
     }
     else
     {
       if (isLoggingDebug())
       {

         if (inclusionErrors.size() > 0)
         {
           logDebug("PSC inclusion errors:");

           for (Map.Entry<String, String> entry: inclusionErrors.entrySet())
           {
             logDebug("contextId:" + entry.getKey() + " error:" + entry.getValue());
           }
         }

         if (exclusionErrors.size() > 0)
         {
           logDebug("PSC exclusion errors:");

           for (Map.Entry<String, String> entry: exclusionErrors.entrySet())
           {
             logDebug("contextId:" + entry.getKey() + " error:" + entry.getValue());
           }
         }
       }
     }


     // Whether the output map already holds the end-criteria key decides the split. If it does,
     // splitOutEndTag returns two parts for the two names; otherwise the whole PMDL goes under the
     // criteria name.
     if (pOutputNameValueMap.containsKey(getEndCriteriaPMDLOutputName()))
     {
       String[] outputParts = PromotionTemplateTools.splitOutEndTag(pmdl);

       pOutputNameValueMap.put(getCriteriaPMDLOutputName(), outputParts[0]);
       pOutputNameValueMap.put(getEndCriteriaPMDLOutputName(), outputParts[1]);
     }
     else
      {
        pOutputNameValueMap.put(getCriteriaPMDLOutputName(), pmdl);
      }

     return errorMap;
   }

   /**
     * Reverse translates the passed in pmdl into expression models and sets the resulting
     *  inclusion and exclusion maps on the <code>ElementState</code>s in the pInputNameElementStateMap.
     *
     *  Instances of this translator deal with multiple elements ids, specifically the includes
     *  criteria element, excludes criteria element, and the passed in pmdl.  The elements ids
     *  can be found on the incoming <code>ElementState</code>s.
     *
     *  The expression model translator manages ExpressionModels (model data objects).
     */
    @Override
    public Map<String, List<Object>>reverseTranslateOutputValues(
        Map<String, ElementState> pInputNameElementStateMap, Map<String, String> pOutputNameValueMap,
        Object pItemPropertyInfo, Map<String, String> pAttributes)
        throws TemplateException {

        if (isLoggingDebug()) {
             logDebug("reverseTranslateOutputValues()");
        }

        // Nothing can be restored without outputs or input states. These early returns give null
        // and leave every element state unchanged.
        if ((pOutputNameValueMap == null) || (pOutputNameValueMap.size() < 1)) {
            return null;
        }

        if (pInputNameElementStateMap == null) {
            if (isLoggingWarning()) {
                logWarning("Null input name element state map");
            }

            return null;
        }

        // Create an error map for return
        Map<String,List<Object>> errorMap = null;

        // Get the PMDL container if it exists.
        String pmdl = pOutputNameValueMap.get(getCriteriaPMDLOutputName());

        // A blank rule has no criteria, so the states keep their current values.
        if((pmdl == null) || pmdl.equals("")) {
            return null;
        }

        String endPMDL = pOutputNameValueMap.get(getEndCriteriaPMDLOutputName());

        // The end part was split off in forward translation; appending it restores the full rule
        // before parsing.
        if(endPMDL != null) {
            pmdl += endPMDL;
        }

        if(isLoggingDebug()) {
            logDebug("pmdl:" + pmdl);
        }

        String inclusionOperator = null;
        String exclusionOperator = null;
        NodeList childList = null;
        Element comparator = null;
        String operator = null;
        String outerOperator = null;
        Node parent = null;
        Document doc = null;
        ElementState includesPSCElementState = null;
        ElementState excludesPSCElementState = null;
        String inclusionElementId = null;
        String exclusionElementId = null;

        includesPSCElementState = pInputNameElementStateMap.get(getIncludesPSCInputName());

        excludesPSCElementState = pInputNameElementStateMap.get(getExcludesPSCInputName());

        // Is there anything to do?
        if ((includesPSCElementState == null) && (excludesPSCElementState == null))
        {
          if(isLoggingWarning())
          {
            logWarning("No inclusion or exclusion PSC element ids found.");
          }

          return null;
        }

        // Element ids are used as keys in the error map, and a non-null id is needed before a
        // side's models are built.
        if (includesPSCElementState != null)
        {
          inclusionElementId = includesPSCElementState.getElementID();
        }

        if (excludesPSCElementState != null)
        {
          exclusionElementId = excludesPSCElementState.getElementID();
        }



        if ((inclusionElementId == null) && (exclusionElementId == null))
        {
          if(isLoggingWarning())
          {
            logWarning("No inclusion or exclusion PSC element ids found.");
          }

          return null;
        }


        // A non-empty error list for a side later stops that side's state from being updated.
        // removedProperties gathers the names of properties the parser could not find, in
        // first-seen order and without duplicates.
        ArrayList inclusionErrorList = new ArrayList<Object>();
        ArrayList exclusionErrorList = new ArrayList<Object>();

	   /**
       * A place to store removed properties.
       */
      Collection removedProperties = new LinkedHashSet();

        // Reverse translate
        DescriptionParserService descriptionParserService = getDescriptionParserService();

        // Create a top level document
        try {
            // Any failure to parse the document or collect its comparator tags records a nonfatal
            // error and a failed-parse message for each known element id, then returns without
            // touching the states.
            doc = descriptionParserService.createPMDLDocument(pmdl);
            childList = descriptionParserService.getAllComparatorTags(doc);
        } catch (Exception e) {

            List<Object> errorList = new ArrayList<Object>();

            errorList.add(getResourceErrorMessage(NONFATAL_TRANSLATOR_ERROR));

            if (errorMap == null)
            {
              errorMap = new HashMap<String, List<Object>>();
            }

            // Add to the error map
            errorMap.put(NONFATAL_TRANSLATOR_ERROR, errorList);


            if (inclusionElementId != null)
            {
              inclusionErrorList.add(getResourceErrorMessage(ERROR_FAILED_PARSE_COMPARATORS));

              if (errorMap == null)
              {
                errorMap = new HashMap<String, List<Object>>();
              }

              errorMap.put(inclusionElementId, inclusionErrorList);
            }

            if (exclusionElementId != null)
            {
              exclusionErrorList.add(getResourceErrorMessage(ERROR_FAILED_PARSE_COMPARATORS));

              if (errorMap == null)
              {
                errorMap = new HashMap<String, List<Object>>();
              }

              errorMap.put(exclusionElementId, exclusionErrorList);
            }

            if(isLoggingWarning()) {
                logWarning("Failed to parse the comparators in the pmdl rule.",e);
            }

            return errorMap;
        }

        // No comparator tags means no criteria; errorMap is still null at this point.
        if (childList == null) {
            if (isLoggingDebug()) {
                logDebug("No comparator tags found for PSC.");
            }

            return errorMap;
        }

        ArrayList<Element> inclusionElements = new ArrayList<Element>();
        ArrayList<Element> exclusionElements = new ArrayList<Element>();
       List<List<Element>> inclusionContentGroupsHolder = new ArrayList<List<Element>>();
        List<List<Element>> exclusionContentGroupsHolder = new ArrayList<List<Element>>();


        List<Integer> inclusionContentGroupIndexes = new ArrayList<Integer>();
        List<Integer> exclusionContentGroupIndexes = new ArrayList<Integer>();
        Map<String,Object> parseComparatorsResultMap  = null;
        // The lists declared above are defaults; each is replaced only when parseComparators
        // stored a value under its key.
        parseComparatorsResultMap = parseComparators(childList, inclusionElementId, exclusionElementId);

        if(!parseComparatorsResultMap.isEmpty()) {
            if(parseComparatorsResultMap.get(getInclusionElementsKey()) != null) {
              inclusionElements = (ArrayList<Element>)parseComparatorsResultMap.get(getInclusionElementsKey());
               }

          if(parseComparatorsResultMap.get(getInclusionContentGroupIndexesKey()) != null) {
                inclusionContentGroupIndexes = (List<Integer>)parseComparatorsResultMap.get(getInclusionContentGroupIndexesKey());
               }

          if(parseComparatorsResultMap.get(getInclusionContentGroupHolderKey()) != null) {
                inclusionContentGroupsHolder = (List<List<Element>>)parseComparatorsResultMap.get(getInclusionContentGroupHolderKey());
               }

            if(parseComparatorsResultMap.get(getExclusionElementsKey()) != null) {
              exclusionElements = (ArrayList<Element>)parseComparatorsResultMap.get(getExclusionElementsKey());
               }

          if(parseComparatorsResultMap.get(getExclusionContentGroupIndexesKey()) != null) {
                exclusionContentGroupIndexes = (List<Integer>)parseComparatorsResultMap.get(getExclusionContentGroupIndexesKey());
               }

          if(parseComparatorsResultMap.get(getExclusionContentGroupHolderKey()) != null) {
                exclusionContentGroupsHolder = (List<List<Element>>)parseComparatorsResultMap.get(getExclusionContentGroupHolderKey());
               }

            if(parseComparatorsResultMap.get(getInclusionOperatorKey()) != null) {
              inclusionOperator = (String)parseComparatorsResultMap.get(getInclusionOperatorKey());
               }

            if(parseComparatorsResultMap.get(getExclusionOperatorKey()) != null) {
              exclusionOperator = (String)parseComparatorsResultMap.get(getExclusionOperatorKey());
               }

            // An error map in the result means comparator parsing threw. The method returns it and
            // no models are built.
            if(parseComparatorsResultMap.get(getErrorMapKey()) != null) {
            errorMap = (Map)parseComparatorsResultMap.get(getErrorMapKey());
            return errorMap;
        }
        }

      List<String> inclusionContextIds  = null;
      List<String> exclusionContextIds  = null;
      PSCExpressionModel model = null;
      Expression expression  = null;
      Element root  = null;

        // If any inclusion or product set critera were found, process them.
        if ((inclusionElements.size() > 0) || (inclusionContentGroupsHolder.size() > 0)) {
            // Inclusion comparators without an inclusion element id cannot be stored, so the else
            // branch reports a nonfatal error instead.
            if(inclusionElementId != null) {
                try {
                    inclusionContextIds  = new ArrayList<String>(inclusionElements.size()+inclusionContentGroupsHolder.size());
                //Normal PSC comparator
                for (Element element: inclusionElements) {
                    try {
                        // Every comparator gets its own new model; if one cannot be created, only
                        // that comparator is dropped.
                        model = (PSCExpressionModel)getExpressionModelProvider().getModel(null);
                    } catch (ExpressionModelException eme) {
                        if (isLoggingError()) {
                            logError("Parent of an operator tag must always be an operator.", eme);
                        }

                        // Skip to the next inclusion element
                        continue;
                    }

                    expression = model.getRootExpression();

                    // The comparator is moved under a fresh root element, so it is detached from
                    // the parsed tree. parseComparators has already classified every comparator by
                    // its parent links, so detaching must come after that step.
                    root = doc.createElement(ROOT_ELEMENT);

                    root.appendChild(element);

                    // Parse the new model
                    try {
                        // A property missing from the model is recorded in removedProperties and
                        // debug-logged, and the model's context id is still added below. Any other
                        // parse error skips this comparator.
                        parsePSCExpression(expression, root);
                    } catch(DescriptionElementNotFoundException denfe) {
                            removedProperties.add(denfe.getMessage());

                        if (isLoggingDebug()) {
                           logDebug("Property not found: " + denfe.getMessage());
                        }

                    } catch (DescriptionParserException dpe) {
                        if (isLoggingError()) {
                            logError("Failed to parse inclusion comparator:" +
                                     element,dpe);
                        }

                        continue;
                    }

                        inclusionContextIds.add(model.getContextId());
                }

                //Content Group PSC comparator
                Element contentGroupParentOperator = null;
                // Each run of content-group comparators becomes one model, with all the group
                // names in a single value.
                for(int i=0; i<inclusionContentGroupsHolder.size(); i++) {
                    List<Element> contentGroupsElementList = inclusionContentGroupsHolder.get(i);

                    try {
                        model = (PSCExpressionModel)getExpressionModelProvider().getModel(null);
                    } catch (ExpressionModelException eme) {
                        if (isLoggingError()) {
                            logError("Parent of an operator tag must always be an operator.", eme);
                        }

                        // Skip to the next inclusion element
                        continue;
                    }

                    expression = model.getRootExpression();
                    root = doc.createElement(ROOT_ELEMENT);

                    contentGroupParentOperator = null;
                    String operatorName = null;
                    //Detecting parent of the content group
                    for(int j = 0 ; j < contentGroupsElementList.size() ; j++ ) {
                        Element contentGroupElement = contentGroupsElementList.get(j);

                        // If the run's parent operator has a non-empty name, the whole operator
                        // element with all its comparators moves under root and the loop stops.
                        // Otherwise each comparator moves separately. For or(cg1, cg2) the root
                        // gets the or element, so the parser can read the operator.
                        if(contentGroupElement.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
                            contentGroupParentOperator = (Element)contentGroupElement.getParentNode();
                            operatorName = contentGroupParentOperator.getAttribute
                                ("name");
                        }

                        if(null != operatorName && !operatorName.equals("")) {
                            root.appendChild(contentGroupParentOperator);
                            break;
                        }
                        else {
                            root.appendChild(contentGroupElement);
                        }


                    }

                    try {
                        // Any failure here drops only this run.
                        parseContentGroupPSCExpression(expression, root);
                    } catch (Exception dpe) {
                        if (isLoggingError()) {
                            logError("Failed to parse content group comparator:",dpe);
                        }

                        // Skip to the next inclusion element
                        continue;
                    }

                    // Restores document order. For inclusion comparators A, group G, B: A and B
                    // are added first, giving [A, B], and G's recorded index 1 makes it [A, G, B].
                    // An index beyond the list size appends instead.
                    Integer indexToInsert = inclusionContentGroupIndexes.get(i);

                    if(indexToInsert.intValue() > inclusionContextIds.size())
                        inclusionContextIds.add(model.getContextId());
                    else
                        inclusionContextIds.add(indexToInsert.intValue(), model.getContextId());

                }

                } catch (Exception e) {
             // An unexpected failure anywhere on this side marks it failed; the non-empty error
             // list keeps the inclusion state unchanged.
             inclusionErrorList.add(getResourceErrorMessage(ERROR_FAILED_INCLUSION_CRITERIA));

                    if (errorMap == null)
                    {
                      errorMap = new HashMap<String, List<Object>>();
                    }

                    errorMap.put(inclusionElementId, inclusionErrorList);

                    if(isLoggingWarning()) {
                        logWarning("Failed to create all criterion for the inclusion product set critera.", e);
                    }
                }
            } else {
             // Comparators were found on the inclusion side, but the template has no element to
             // hold them.
             inclusionErrorList.add(getResourceErrorMessage(NONFATAL_TRANSLATOR_ERROR));

               if (errorMap == null)
               {
                 errorMap = new HashMap<String, List<Object>>();
               }

            errorMap.put(NONFATAL_TRANSLATOR_ERROR, inclusionErrorList);

                if(isLoggingWarning()) {
                    logWarning("Inclusion PSC parsed but no exclusion PSC element id in template.");
                }
            }
        }

        if ((exclusionElements.size() > 0) || (exclusionContentGroupsHolder.size() > 0)) {
            if(exclusionElementId != null) {
                try {
                    // Normal exclusion comparators are handled like inclusion ones, each in a
                    // fresh model under its own root.
                    exclusionContextIds = new ArrayList<String>(exclusionElements.size());

                //Normal PSC comparator
                for (Element element : exclusionElements) {
                    try {
                        model = (PSCExpressionModel)getExpressionModelProvider().getModel(null);
                    } catch (ExpressionModelException eme) {
                        if (isLoggingError()) {
                            logError("Exception creating a new model for the psc reverse translator exclusion", eme);
                        }

                        // Skip to the next exclusion element
                        continue;
                    }

                    expression = model.getRootExpression();

                    root = doc.createElement(ROOT_ELEMENT);

                    root.appendChild(element);

                    // Parse the new model
                    try {
                        // Here the context id is added only after a successful parse. A missing
                        // property is still recorded in removedProperties, but the criterion is
                        // not kept.
                        parsePSCExpression(expression, root);

                        exclusionContextIds.add(model.getContextId());
                    } catch (DescriptionElementNotFoundException denfe) {
                        removedProperties.add(denfe.getMessage());

                        if (isLoggingDebug()) {
                            logDebug("Property not found: " + denfe.getMessage());
                        }

                    } catch (DescriptionParserException dpe) {
                        if (isLoggingError()) {
                            logError("Failed to parse exclusion comparator:" +
                                     element,dpe);
                        }
                    }

                }
                //Content Group PSC comparator
                    Element contentGroupParentOperator = null;
                    // Exclusion content-group runs follow the same steps as inclusion runs: pick
                    // the parent operator, parse into one model and insert at the recorded index.
                    for(int i=0; i<exclusionContentGroupsHolder.size(); i++) {
                        List<Element> contentGroupsElementList = exclusionContentGroupsHolder.get(i);

                        try {
                            model = (PSCExpressionModel)getExpressionModelProvider().getModel(null);
                        } catch (ExpressionModelException eme) {
                            if (isLoggingError()) {
                                logError("Parent of an operator tag must always be an operator.", eme);
                            }

                            // Skip to the next exclusion element
                            continue;
                        }

                        expression = model.getRootExpression();
                        root = doc.createElement(ROOT_ELEMENT);

                        contentGroupParentOperator = null;
                        String operatorName = null;
                        //Detecting parent of the content group
                        for(int j = 0 ; j < contentGroupsElementList.size() ; j++ ) {
                            Element contentGroupElement = contentGroupsElementList.get(j);

                            if(contentGroupElement.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
                                contentGroupParentOperator = (Element)contentGroupElement.getParentNode();
                                operatorName = contentGroupParentOperator.getAttribute
                                     ("name");
                            }

                            if(null != operatorName && !operatorName.equals("")) {
                                root.appendChild(contentGroupParentOperator);
                                break;
                            }
                            else {
                                root.appendChild(contentGroupElement);
                            }

                        }

                        try {
                            parseContentGroupPSCExpression(expression, root);
                        } catch (Exception dpe) {
                            if (isLoggingError()) {
                                logError("Failed to parse content group comparator:",dpe);
                            }

                            // Skip to the next exclusion element
                            continue;
                        }

                        Integer indexToInsert = exclusionContentGroupIndexes.get(i);

                        if(indexToInsert.intValue() > exclusionContextIds.size())
                            exclusionContextIds.add(model.getContextId());
                        else
                            exclusionContextIds.add(indexToInsert.intValue(), model.getContextId());

                    }

                } catch (Exception e) {
            // A failure on the exclusion side records a failed-exclusion message under the
            // exclusion element id, and the state is left unchanged.
            exclusionErrorList.add(getResourceErrorMessage(ERROR_FAILED_EXCLUSION_CRITERIA));

                    if (errorMap == null)
                    {
                      errorMap = new HashMap<String, List<Object>>();
                    }

                    errorMap.put(exclusionElementId, exclusionErrorList);

                    if(isLoggingWarning()) {
                        logWarning("Failed to create all criterion for the exclusion product set critera.", e);
                    }
                }
            } else {
            exclusionErrorList.add(getResourceErrorMessage(NONFATAL_TRANSLATOR_ERROR));

            if (errorMap == null)
            {
              errorMap = new HashMap<String, List<Object>>();
            }

            errorMap.put(NONFATAL_TRANSLATOR_ERROR, exclusionErrorList);

                if(isLoggingWarning()) {
                    logWarning("Exclusion PSC parsed but no exclusion PSC element id in template.");
                }
            }
       }

      Map<String, Object> inclusionMap = null;
            // A side's state is written only when that side built its list without errors. The
            // value is a map with the context ids and, when known, the operator, e.g. {operator:
            // "or", contextIds: [id1, id2]}.
            if((inclusionErrorList.size() <= 0) && (inclusionContextIds != null))
            {
             inclusionMap = new HashMap<String, Object>(2);

             if (inclusionOperator != null)
             {
               inclusionMap.put(getOperatorMapId(), inclusionOperator);
             }

             inclusionMap.put(getContextIdsMapId(), inclusionContextIds);


              includesPSCElementState.setValue(inclusionMap);
            }

            Map<String, Object> exclusionMap = null;
            // Same rule for the exclusion state: no errors for the side and a context-id list that
            // was built.
            if((exclusionErrorList.size() <= 0) && (exclusionContextIds != null))
            {
             exclusionMap = new HashMap<String, Object>(2);

             if (exclusionOperator != null)
             {
               exclusionMap.put(getOperatorMapId(), exclusionOperator);
             }

             exclusionMap.put(getContextIdsMapId(), exclusionContextIds);

              excludesPSCElementState.setValue(exclusionMap);
            }

            // Removed property names are returned under a fixed key alongside any element-id
            // errors, while the models that did parse are still stored.
            if(removedProperties.size() > 0 ) {
            if (errorMap == null)
            {
              errorMap = new HashMap<String, List<Object>>();
            }

            errorMap.put("propertyRemovedError",
                       new ArrayList<Object>(removedProperties));
        }

        if (isLoggingDebug()) {
         logDebug("inclusionMap:" + inclusionMap);
         logDebug("exclusionMap:" + exclusionMap);
       }

         return errorMap;
    }

    /**
     * Parse the comparators in the PMDL.
     *
     * @param pChildList internal format of the PMDL
     * @param pInclusionElementId inclusion element id.
     * @param pExclusionElementId exclusion element id.
     * @return A Map containing the comparators and content groups
     */
    public Map<String, Object> parseComparators(NodeList pChildList, String pInclusionElementId, String pExclusionElementId) {
      // Walks the comparator tags once and sorts each into inclusion or exclusion, either as a
      // single comparator or as part of a content-group run. Everything goes into one result map.
      // When parsing throws, the map carries only an error map keyed by element id.
      Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>();
      Map<String, Object> parseComparatorsResultMap = new HashMap<String, Object>();
      ArrayList inclusionErrorList = new ArrayList<Object>();
      ArrayList exclusionErrorList = new ArrayList<Object>();
      List<List<Element>> exclusionContentGroupsHolder =  new ArrayList<List<Element>>();
      List<Integer> exclusionContentGroupIndexes = new ArrayList<Integer>();
      ArrayList<Element> inclusionElements = new ArrayList<Element>();
        ArrayList<Element> exclusionElements = new ArrayList<Element>();
        List<List<Element>> inclusionContentGroupsHolder =  new ArrayList<List<Element>>();
        List<Integer> inclusionContentGroupIndexes = new ArrayList<Integer>();
        List<Element> inclusionContentGroupElements = null;
       List<Element> exclusionContentGroupElements =  null;
        int inclusionContentGroupIndex = 0;
        int exclusionContentGroupIndex = 0;
        try {
            // Comparators are visited in document order. A content group's index is the number of
            // criteria found before it on its side.
            Integer childListIndex = 0;

            while(childListIndex < pChildList.getLength()) {
                Element comparator = (Element)pChildList.item(childListIndex);

                Node parent = comparator.getParentNode();
                // Content groups are found from each comparator's value text, so the check runs
                // before the normal classification.
                boolean isContentGroup = isContentGroup(comparator);

                if(isContentGroup) {

                    inclusionContentGroupElements = new ArrayList<Element>();
                    exclusionContentGroupElements = new ArrayList<Element>();
                    // The index counts criteria already on that side, comparators and runs
                    // together. With two exclusion comparators and one earlier exclusion run, this
                    // run gets index 3.
                    if(isExclusionContentGroup(comparator)) {
                        exclusionContentGroupIndex = exclusionElements.size() + exclusionContentGroupsHolder.size();

                        if(!parseContentGroupComparator(exclusionContentGroupsHolder,  exclusionContentGroupIndexes,  exclusionContentGroupElements,  exclusionContentGroupIndex,
                               childListIndex,  comparator, isContentGroup))
                            break;
                        // Skips the rest of the run, which relies on the run's siblings also being
                        // consecutive in the tag list. A run of three starting at position 4 moves
                        // the index to 6, and the increment below moves it to 7.
                        childListIndex += exclusionContentGroupElements.size() - 1;

                    } else {
                        inclusionContentGroupIndex = inclusionElements.size() + inclusionContentGroupsHolder.size();
                        if(!parseContentGroupComparator( inclusionContentGroupsHolder, inclusionContentGroupIndexes,
                            inclusionContentGroupElements, inclusionContentGroupIndex, childListIndex, comparator,  isContentGroup))
                          break;
                        childListIndex += inclusionContentGroupElements.size() - 1;
                    }

                } else {
                    // Normal comparators are sorted by their parent and grandparent operators, and
                    // the operator names go straight into the result map.
                    parseComparator(parent, comparator, inclusionElements, exclusionElements, parseComparatorsResultMap);
                }
                childListIndex++;
            }//End of while

            // These lists are stored only after the whole walk; if the walk threw, none of them is
            // present.
            parseComparatorsResultMap.put(getInclusionContentGroupIndexesKey(), inclusionContentGroupIndexes);
            parseComparatorsResultMap.put(getExclusionContentGroupIndexesKey(), exclusionContentGroupIndexes);
            parseComparatorsResultMap.put(getInclusionContentGroupHolderKey(), inclusionContentGroupsHolder);
            parseComparatorsResultMap.put(getExclusionContentGroupHolderKey(), exclusionContentGroupsHolder);
            parseComparatorsResultMap.put(getInclusionElementsKey(), inclusionElements);
            parseComparatorsResultMap.put(getExclusionElementsKey(), exclusionElements);

        } catch (Exception e) {
        // Every known element id gets the failed-parse message, so the editor can show it on both
        // criteria.
        if(pInclusionElementId != null) {
            inclusionErrorList.add(getResourceErrorMessage(ERROR_FAILED_PARSE_COMPARATORS));
            if (errorMap == null) {
                errorMap = new HashMap<String, List<Object>>();
            }
            errorMap.put(pInclusionElementId, inclusionErrorList);
        }
        if(pExclusionElementId != null) {
            exclusionErrorList.add(getResourceErrorMessage(ERROR_FAILED_PARSE_COMPARATORS));
            if (errorMap == null) {
              errorMap = new HashMap<String, List<Object>>();
            }
            errorMap.put(pExclusionElementId, exclusionErrorList);
        }
            if(isLoggingWarning()) {
                logWarning("Failed to parse the elements in the pmdl rule.", e);
            }
            if(errorMap != null) {
                parseComparatorsResultMap.put(getErrorMapKey(), errorMap);
                return parseComparatorsResultMap;
            }
        }

        return parseComparatorsResultMap;
    }


    /**
    * parse comparator.
    * @param pParent parent operator expression.
    * @param pComparator comparator.
    * @param pInclusionElements inclusion elements list.
    * @param pExclusionElements exclusion elements list.
    * @param pParseComparatorsResultMap map receiving the inclusion and exclusion operator names.
    */
    public void parseComparator(Node pParent,  Element pComparator, ArrayList<Element> pInclusionElements,
    ArrayList<Element> pExclusionElements, Map<String, Object> pParseComparatorsResultMap) {
      // Parent "not": exclusion with no operator. Otherwise the grandparent decides: "not" makes
      // it exclusion with the parent as its operator; any other grandparent, or none, makes it
      // inclusion with the parent as its operator. In and(or(c1, c2), not(and(c3, c4))), c1 is
      // inclusion under "or" and c3 is exclusion under "and".
      DescriptionParserService descriptionParserService = getDescriptionParserService();
      String inclusionOperator = null;
      String exclusionOperator = null;
      if  (pParent != null &&
              pParent.getNodeType() == Node.ELEMENT_NODE) {
          String operator = descriptionParserService.getOperatorName((Element)pParent);
          // A parent without an operator name drops the comparator from both lists.
          if (operator == null) {
            if(isLoggingError()) {
              logError("Parent of a comparator tag must always be an operator.");
            }
            return;
          }

          if (operator.equals(getExclusionOperatorName())) {
            pExclusionElements.add(pComparator);
          }
          else {
              // Determine whether this is an inclusion or exclusion
              if (pParent.getParentNode() != null &&
                  pParent.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
                String outerOperator = descriptionParserService.getOperatorName((Element) pParent.getParentNode());

                if (outerOperator == null) {
                  if(isLoggingError()) {
                    logError("Parent of an operator tag must always be an operator.");
                  }
                  return;
                }

                if (outerOperator.equals(getExclusionOperatorName())) {
                  pExclusionElements.add(pComparator);
                  exclusionOperator = operator;
                }
                else {
                  pInclusionElements.add(pComparator);
                  inclusionOperator = operator;
                }
              }
              else {
                pInclusionElements.add(pComparator);
                inclusionOperator = operator;
              }
          }
          // Only the side this comparator belongs to writes its operator, so a later comparator of
          // the other side leaves it in place.
          if (inclusionOperator != null)
            pParseComparatorsResultMap.put(getInclusionOperatorKey(),inclusionOperator );
          if (exclusionOperator != null)
            pParseComparatorsResultMap.put(getExclusionOperatorKey(),exclusionOperator );
        } else{
          // A comparator whose parent is not an element, such as a lone comparator at the top of
          // the document, counts as inclusion and sets no operator.
          pInclusionElements.add(pComparator);
        }
    }

    /**
    * parse content group comparators.
    * @param pContentGroupsHolder holder of the content group holders.
    * @param pContentGroupIndexes indexes of the content group elements.
    * @param pContentGroupElements list of the content group elements.
    * @param pContentGroupIndex content group index.
    * @param pChildListIndex childlist index (current position).
    * @param pComparator comparator.
    * @param pIsContentGroup is a content group
    * @return is comparator parsed successfully.
    */
    public boolean parseContentGroupComparator(List<List<Element>> pContentGroupsHolder, List<Integer> pContentGroupIndexes,
    List<Element> pContentGroupElements, int pContentGroupIndex, Integer pChildListIndex, Element pComparator, boolean pIsContentGroup) {
      // Collects a run of content group comparators under the same operator into one list, then
      // records that list with its index. Returns false without recording anything if a parent has
      // no operator name. The caller skips the comparators the list holds.
      DescriptionParserService descriptionParserService = getDescriptionParserService();
      String contentGroupOperatorName="",siblingContentGroupOperatorName ="";
      boolean sameGroup = true;
        // Each pass adds the current comparator, then moves to the next sibling. The run continues
        // only while that sibling is also a content group whose parent operator has the same
        // non-empty name.
        while(pIsContentGroup && sameGroup) {
            Node parentNode= pComparator.getParentNode();

            if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
                contentGroupOperatorName = descriptionParserService.getOperatorName((Element)parentNode);
                if (contentGroupOperatorName == null) {
                    if(isLoggingError()) {
                        logError("Parent of a comparator tag must always be an operator.");
                    }

                    return false;
                }
            }

            pContentGroupElements.add(pComparator);
            pComparator = (Element)pComparator.getNextSibling();
            pIsContentGroup = isContentGroup(pComparator);

            if(pIsContentGroup) {
                parentNode = pComparator.getParentNode();
                if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
                    siblingContentGroupOperatorName = descriptionParserService.getOperatorName((Element)parentNode);
                    if (siblingContentGroupOperatorName == null) {
                        if(isLoggingError()) {
                            logError("Parent of a comparator tag must always be an operator.");
                        }
                        return false;
                    }
                }
                // Two content groups under the same "or" keep the run going. A sibling under a
                // different operator, or a parent that is not an element (which leaves the name
                // ""), ends the run.
                if(!"".equals(contentGroupOperatorName) && !"".equals(siblingContentGroupOperatorName) &&
                        contentGroupOperatorName.equals(siblingContentGroupOperatorName)) {
                    pChildListIndex++;
                } else {
                    sameGroup = false;
                }
            }
        }
        // The caller has just created this element list, so storing it here hands the run and its
        // index to the result.
        pContentGroupsHolder.add(pContentGroupElements);
        pContentGroupIndexes.add(pContentGroupIndex);
        return true;
    }

    /**
    * Checks if the comparator is content group comparator
    * @param pComparator comparator to be checked.
    * @return if comparator is content group comparator.
    */
    protected boolean isContentGroup(Element pComparator) {
        // A null comparator, for example the end of a sibling chain, is never a content group.
        if(null == pComparator)
            return false;
        try {
                ServletUtil.getCurrentRequest();

                // Reads the text of the first value element under the comparator; a comparator
                // with none throws here and so counts as not a content group.
                NodeList value = pComparator.getElementsByTagName("value");
               Element valueElem = (Element)value.item(0);
               String propertyName = valueElem.getTextContent();
               boolean catalogContentGroupProperty = false;
                // Only catalog references written by createContentGroupComparatorElement qualify.
                // Both of its prefixes are 30 characters long, so the substring below leaves the
                // group name after either one.
                if(propertyName.contains("productRef") || propertyName.contains("catalogRef")) {
                  catalogContentGroupProperty = true;

                }
                if (!catalogContentGroupProperty) {
                    return false;
                }
                // Grab sub-sequence after "item.auxiliaryData.productRef."
                propertyName = propertyName.substring(30, propertyName.length());
                    // Validate if the content group
                    RepositoryItemGroup contentGroup = (RepositoryItemGroup)getDescriptionBuilderService().getCatalogContentGroup(propertyName);

                    // The value counts as a content group only when the builder service resolves
                    // the remaining name to a group; any exception gives false.
                    if (null != contentGroup)
                      return true;
        } catch (Exception e) {
            if (isLoggingDebug()) {
                      logDebug("Invalid content group exception");
                    }
        return false;
        }
        return false;
    }

    /**
     * Return true if the specified element is an elment of exclusion content group comparator
     *
     * @param pComparator the element to be tested
     * @return true if the element is a node of exclusion content group otherwise false
     */
    protected boolean isExclusionContentGroup(Element pComparator) {
        // Looks for the exclusion operator at up to three levels above the comparator, matching
        // not(cg), not(or(cg, cg)) and deeper nesting such as not(and(or(cg, cg))). True only when
        // the comparator is also a content group.
        Node parent = null;

        if (null == pComparator) {
            if (isLoggingDebug()) {
            logDebug("Null paramater pComparator");
            }
        return false;
        }

        parent = pComparator.getParentNode();
        boolean isContentGroup = isContentGroup(pComparator);
        DescriptionParserService descriptionParserService = getDescriptionParserService();
        //First check the immediate parent of the content group comparator.
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            String operatorName = descriptionParserService.getOperatorName((Element)parent);
            if(null != operatorName && operatorName.equals(getExclusionOperatorName())){
                if(isContentGroup)
                return true;
            }
            //Second check the parent of the immediate parent of the content group comparator.
            parent = parent.getParentNode();
            if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
                operatorName = descriptionParserService.getOperatorName((Element)parent);
                if(null != operatorName && operatorName.equals(getExclusionOperatorName())){
                    if(isContentGroup)
                    return true;
                }
                parent = parent.getParentNode();
            //Third check the parent of the parent of the immediate parent of the content group comparator.
                if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
                     operatorName = descriptionParserService.getOperatorName((Element)parent);
                     if(null != operatorName && operatorName.equals(getExclusionOperatorName())){
                        if(isContentGroup)
                           return true;
                     }
                }
            }
        }
        return false;
    }


  /**
     *  Validate the pExpression's values
    *
       * @param pExpression The expression to be validated
    *
    * @return Collection The error messages
    */
   protected List<String> isValid(Expression pExpression) {

           // Returns all problems with one criterion; an empty list means valid. A criterion with
           // no property and a blank value yields two messages.
           List<String> errors  = new ArrayList<String>();

           ChoiceExpression expression  = null;

          boolean isPropertySelected = isPropertySelected(pExpression);

          if (isPropertySelected == false) {
              errors.add(getResourceErrorMessage(ERROR_NO_PROPERTY));
          }

           // The value choice sits under the comparison-rhs sequence, next to the operator choice.
           expression = (ChoiceExpression)pExpression.getElement("comparison-rhs").getElement("value-expr");


           try {
          String value = getStringValue(expression);

          // A value that is null or empty after trimming in getStringValue, or that cannot be read
          // at all, counts as missing.
          if ((value == null) || (value.equals(""))) {
              errors.add(getResourceErrorMessage(ERROR_NO_VALUE));
              }
           } catch (DescriptionParserException dpe) {
            if (isLoggingError()) {
            logError(dpe);
            }

               errors.add(getResourceErrorMessage(ERROR_NO_VALUE));
           }

           return(errors);
      }

    protected boolean
    isPropertySelected(Expression pExpression)
    {
        // Choice index 0 or below counts as no property selected.
        boolean isPropertySelected = true;

        ChoiceExpression expression = (ChoiceExpression)pExpression.getElement(PSC_PROPERTY);

        if (expression.getChoiceIndex() <= 0)
        {
            isPropertySelected = false;
        }

        return isPropertySelected;
    }


    /**
     * Get the message resource for the specified resource key.
     *
     * @param pResourceKey The resource key
     */
    protected String getResourceErrorMessage(String pResourceKey) {

        // A null key logs an error and returns null. Otherwise the code gets the prefix, e.g.
        // "no_value" becomes "error.no_value".
        String message = null;

        if (pResourceKey != null) {
            pResourceKey = ERROR_RESOURCE_PREFIX + pResourceKey;

            ResourceBundle resourceBundle = LayeredResourceBundle.getBundle(getResourceBundleName(),
                                                                            ServletUtil.getUserLocale());

            if (resourceBundle != null) {

                try {

                    message = resourceBundle.getString(pResourceKey);
                } catch (MissingResourceException mre) {

                    // When the bundle lacks the key, the prefixed key itself is returned so that
                    // the caller still gets a non-null message.
                    message = pResourceKey;
                }
            } else {
                message = pResourceKey;
            }

            return message;
        } else {

            if (isLoggingError()) {
                logError("pResourceKey is null.");
            }

            return null;
        }
    }

    /**
     * Build PMDL from Expressions.
     */
    protected String buildPMDL(Expression [] pInclusionExpressions, String pInclusionOperator, Expression [] pExclusionExpressions, String pExclusionOperator)
        throws     TemplateException
    {
      // Inclusion comparators go under a temporary root, inside an operator tag when there is more
      // than one. Exclusion comparators always go inside a "not" tag, with an inner operator tag
      // for more than one. Both sides present are joined with "and". Two inclusions with "or" and
      // one exclusion give and(or(c1, c2), not(c3)). Returns "" when both arrays are null.
      String text = "";
      Document doc;
      Element inclusionRoot = null;
      Element exclusionRoot = null;

      Element currentParent = null;
      DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();

        // Create a top level document
        if ((pInclusionExpressions != null) || (pExclusionExpressions != null))
      {

        try {
          doc = descriptionBuilderService.createDocument();

          if (pInclusionExpressions != null)
          {
            if (pInclusionExpressions.length > 0)
            {
              // The temporary root gives the visitor a parent element even for a single
              // comparator; the root itself is never serialized.
              currentParent = doc.createElement(ROOT_ELEMENT);
            }

            if (pInclusionExpressions.length > 1)
            {
              // Add the inclusion operator tag
              inclusionRoot = descriptionBuilderService.createOperatorTag(pInclusionOperator, currentParent);
              currentParent = inclusionRoot;
            }

            for (Expression expression: pInclusionExpressions)
            {
              // Add all of the inclusion comparator elements
              if (expression.accept(this, currentParent) == false)
              {

                if (isLoggingError())
                {
                  logError("Failed to create PMDL for inclusion PSC");
                }
                throw new TemplateException("Failed to create PMDL for inclusion PSC");
              }
            }



            // If no operators, there's no inclusion root
            if ((inclusionRoot == null) && (currentParent != null))
            {
              // With a single comparator there is no operator tag, so the comparator itself
              // becomes the inclusion root.
              inclusionRoot = (Element)currentParent.getFirstChild();
            }
          }

          if (pExclusionExpressions != null)
          {
            if (pExclusionExpressions.length > 0)
            {
              currentParent = doc.createElement(ROOT_ELEMENT);
              // The exclusion root is always the "not" tag, which is how parseComparator later
              // recognizes the exclusion side.
              exclusionRoot = descriptionBuilderService.createOperatorTag("not", currentParent);
              currentParent = exclusionRoot;
            }

            if (pExclusionExpressions.length > 1)
            {
              // Add the exclusion operator tag
              currentParent = descriptionBuilderService.createOperatorTag(pExclusionOperator, exclusionRoot);
            }

            for (Expression expression: pExclusionExpressions)
            {
              // Add all of the exclusion comparator elements
              if (expression.accept(this, currentParent) == false)
              {

                if (isLoggingError())
                {
                  logError("Failed to create PMDL for exclusion PSC");
                }
                throw new TemplateException("Failed to create PMDL for exclusion PSC");
              }
            }



            // If no operators, there's no exclusion root
            if ((exclusionRoot == null) && (currentParent != null))
            {
              exclusionRoot = (Element)currentParent.getFirstChild();
            }
          }

          if ((inclusionRoot != null) && (exclusionRoot != null))
          {
            currentParent = doc.createElement(ROOT_ELEMENT);

            // If both inclusion and exclusion exist, tie them together with "and"
            currentParent = descriptionBuilderService.createOperatorTag("and", currentParent);
           // appendChild moves both roots out of their temporary parents into the joining "and"
           // tag.
           currentParent.appendChild(inclusionRoot);
           currentParent.appendChild(exclusionRoot);
          }
          else if (inclusionRoot != null)
          {
            currentParent = inclusionRoot;
          }
          else if (exclusionRoot != null)
          {
            currentParent = exclusionRoot;
          }
          else
          {
            currentParent = null;
          }



          // The document stays empty when neither side produced a root, and text stays "".
          if (currentParent != null)
          {
            doc.appendChild(currentParent);

            // Serialize the document to PMDL text
            text = descriptionBuilderService.createPMDLString(doc);
          }

        }
        catch (Exception e) {
          if(isLoggingError()) {
            logError(e);
          }
          // Any failure while building the document, including a failed visit, is rethrown as a
          // TemplateException.
          throw new TemplateException("Exception building PSC Expression",e);
        }
      }

      return(text);
    }

    /**
     * Visits terminal expression.
     */
    public boolean visit(TerminalExpression pExpression, Object pParam) {

        // Not visited
        return true;
    }

    /**
     * Visits sequence expression
     */
    public boolean visit(SequenceExpression pExpression, Object pParam) {

        // The two sequence constructs only pass the walk on: psc-comparison goes to
        // comparison-rhs, which goes to the operator choice. The operator choice then writes the
        // comparator itself.
        String name = pExpression.getConstruct().getName();

        Node node = (Node)pParam;

        // A construct with no name, or any name other than these two, stops the build by returning
        // false.
        if (name == null) {

            if (isLoggingError()) {
                logError("Null sequence expression construct");
            }

            return false;
        } else if ("psc-comparison".equals(name)) {

            // The element is a psc-term and the general comparison
            // consists of property id, the lhs and the rhs arguments

            return pExpression.getElement("comparison-rhs").accept(this, node);
        } else if ("comparison-rhs".equals(name)) {

            // User selected an operator from the list
            // of valid operations, or did not select anything


            return pExpression.getElement("binary-comparison-op").accept(this,
                                                                         node);

        } else {

            if (isLoggingError()) {
                logError("Unknown sequence expression construct: " + name);
            }

            return false;
        }
    }

    /**
     * Visits generic choice expressions.
     */
    public boolean visit(ChoiceExpression pExpression, Object pParam) {

        // Each choice construct writes its own part. binary-comparison-op creates the comparator
        // tag and then visits the property and value choices with that tag as the parameter. The
        // psc-property choice adds the value tag and value-expr adds the constant.
        String name = pExpression.getConstruct().getName();

       Element child = null;
      DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();


        if (name == null) {

            if (isLoggingError()) {
                logError("Null choice expression construct");
            }

            return false;
        } else if (PSC_PROPERTY.equals(name)) {
             // Writes the property reference under the comparator element passed in by the
             // operator visit.
             descriptionBuilderService.createValueTag(pExpression, (Element)pParam);

            return true;
        } else if ("binary-comparison-op".equals(name)) {

            // User selected an operator from the list
            // of valid operations, or did not select anything

            try {
              // The selected property is read through two parent links, from the operator choice
              // to comparison-rhs and on to the criterion sequence, where psc-property sits.
              ChoiceExpression choiceExpr =
                  (ChoiceExpression)pExpression.getParent().getParent().getElement(PSC_PROPERTY);

              PropertyTokenExpression propTokenExpr = (PropertyTokenExpression)choiceExpr.getCurrentChoice();

                    String selectedPropertyName = (String)propTokenExpr.getValue();



                    //If the property selected is "Content Group" the criterion is saved in a different way here.
                    //A nested block is used for saving this type of criterion.

                 String valueTokenInput = getStringValue((ChoiceExpression)pExpression.getParent().getElement("value-expr"));

                 // The value text is split into tokens here, so both the content-group branch and
                 // the list-operator adjustment below can use the same tokens.
                 String[] valueTokens = ListSupportUtils.delimitedListToStringArray(valueTokenInput);

                 // A content-group criterion writes one boolean comparator per group token, inside
                 // an "or" for choice 9 or an "and" for choice 10 when one is chosen. It returns
                 // without visiting the property or value choices.
                 if(selectedPropertyName.equals("contentGroup")) {
                          if(pExpression.getChoiceIndex() == 9)
                            pParam = descriptionBuilderService.createOperatorTag("or", (Element)pParam);
                          else if(pExpression.getChoiceIndex() == 10)
                          pParam = descriptionBuilderService.createOperatorTag("and", (Element)pParam);

                          for (int i = 0; i < valueTokens.length; i++) {
                              String contentGroupId = valueTokens[i];
                         createContentGroupComparatorElement(contentGroupId, (Element)pParam);
                          }

                  return true;
                          }

                    // Single values with a list operator need the plain operator. With "isoneof"
                    // and one token "red", the choice moves to 0 so that the comparator is written
                    // with that operator; "isnotoneof" moves to 1 in the same way.
                    String operatorName = getStringValue(pExpression);

                    boolean operatorUpdated = false;

                    // A single value with a list operator is written as a plain comparison
                    if (valueTokens.length == 1) {
                        if (operatorName.equals("isoneof")) {
                            pExpression.setChoiceIndex(0);
                            operatorUpdated = true;
                        } else if (operatorName.equals("isnotoneof")) {
                            pExpression.setChoiceIndex(1);
                            operatorUpdated = true;
                        }
                    }

              // The comparator tag is written from the operator choice currently set, which may be
              // the temporary plain one.
              child = descriptionBuilderService.createComparatorTag(pExpression, (Element)pParam);

                    // Restore the list operator choice after the comparator was written
                    if (valueTokens.length == 1) {
                        // The swap is undone so that the model keeps the list operator the user
                        // chose: choice 0 goes back to 11 and choice 1 back to 12. The flag
                        // ensures only a swapped choice is changed.
                        if (pExpression.getChoiceIndex() == 0 && operatorUpdated) {
                           pExpression.setChoiceIndex(11);
                        } else if (pExpression.getChoiceIndex() == 1 && operatorUpdated) {
                            pExpression.setChoiceIndex(12);
                        }
                    }
                 // The property is written first and the value only after it succeeded; either
                 // failure makes the whole visit return false.
                 boolean isValid = pExpression.getParent().getParent().getElement(PSC_PROPERTY).accept(this, child);

                    if( isValid) {
                        isValid = pExpression.getParent().getElement("value-expr").accept(this, child);
                    }
                    return isValid;
                } catch (Exception e) {
                   if (isLoggingError()) {
                       logError(e);
                   }
                    return false;
                }

        } else if ("value-expr".equals(name)) {

            try {


                // The constant is placed under the comparator element passed in by the operator
                // visit.
                Element constant = descriptionBuilderService.createConstantTag((Element)pParam);

                // Create the string with the value
                ChoiceExpression binaryComparisonOp =
                    (ChoiceExpression)pExpression.getParent().getElement("binary-comparison-op");

                PSCOperatorExpression operator = (PSCOperatorExpression)binaryComparisonOp.getCurrentChoice();

                Element[] stringValueTags = null;

                Element stringValue = null;

                // A multi-valued operator splits the value text into several string-value tags;
                // any other operator writes the whole text as one string-value.
                if (operator.isRHSMultiValued())
                {
                    stringValueTags = descriptionBuilderService.createStringValueTags(getStringValue(pExpression),
                                                                                      constant);
                }
                else
              {
                stringValue = constant.getOwnerDocument().createElement("string-value");
                stringValue.appendChild(stringValue.getOwnerDocument().createTextNode(getStringValue(pExpression)));

                constant.appendChild(stringValue);
              }

              // Now add the data type
                String dataType = null;

                // The type of the value matches the type of the property identifier

                ChoiceExpression pscProperty =
                    (ChoiceExpression)pExpression.getParent().getParent().getElement(PSC_PROPERTY);

                DynamicPropertyDescriptor desc = ((PropertyTokenExpression)pscProperty.getCurrentChoice()).getPropertyDescriptor();



                    // The data type follows the property. A single-value operator on a
                    // multi-valued property uses the component type, e.g. each element type of a
                    // list. A list operator with exactly one string-value tag uses the property
                    // type. Any other list case passes a null type.
                    if (!operator.isRHSMultiValued() )
                {
                    if (desc.isMultiValued())
                    {
                        dataType = desc.getComponentPropertyType().getName();
                    }
                    else
                    {
                      dataType = desc.getPropertyType().getName();
                    }
                }
                else if(null != stringValueTags && stringValueTags.length == 1) {
                    //Value component for "is one of" or "is not one of" operator on single values (string/numbers)
                    dataType = desc.getPropertyType().getName();
                }
              descriptionBuilderService.createDataTypeTag(dataType, constant);

              return true;
            } catch (Exception e) {

                if (isLoggingError()) {
                    logError(e);
                }

                return false;
            }
        } else {

            if (isLoggingError()) {
                logError("Unknown choice expression construct: " + name);
            }

            return false;
        }
    }

    /**
     * Converts the current choice of a value expression to trimmed text; the same conversion is
     * used when writing PMDL, validating and splitting tokens. Throws when the expression or its
     * current choice is null, or when the choice has an unknown kind.
     */
    protected String getStringValue(ChoiceExpression pExpression) throws DescriptionParserException
    {
        if (pExpression == null)
        {
            throw new DescriptionParserException("getStringValue():pExpression is null.");
        }

        Expression choice = pExpression.getCurrentChoice();

        if (choice == null)
        {
            throw new DescriptionParserException("getStringValue():choice expression is null.");
        }

        Date date = null;
        Object valueObj = null;
        String value = null;

        // If the choice is a date, the getValueAsText method returns a localized
        // version of the date, generate a value that is not locale sensitive
        if (choice instanceof DateTokenExpression)
        {
            // Dates are written as milliseconds since the epoch in decimal digits, so the rule
            // text does not depend on the user's locale; a null date leaves the value null.
            date = (Date)((DateTokenExpression)choice).getValue();

            if (date != null)
            {
                value = "" + date.getTime();
            }
        }
        else if (choice instanceof TokenExpression)
        {
          // Any other token value is converted with toString; a null value stays null.
          valueObj = ((TokenExpression)choice).getValue();

          if (valueObj != null)
        {
          value = valueObj.toString();
        }
      }
        else if (choice instanceof LiteralExpression)
      {
          // A literal whose text differs from its value has its defaults cleared so that its type
          // class can be read, then its original value is put back.
          Object original = ((LiteralExpression)choice).getValue();
          value = ((LiteralExpression)choice).getValueAsText();
          Class classType = null;
          /* Get the value to test the parsability.
           * We need to reset the defaults so we can be sure
           * the choice value is what it says.
           */
          if(null != original && null != value && !original.equals(value)) {
              ((LiteralExpression)choice).setDefaults(null);
              PropertyType eType = (PropertyType)(Object)choice.getType();
              classType = eType.getTypeClass();
              //Reset the value back to its original state
              ((LiteralExpression)choice).setValue(original);
          }

          try {
              // Only an empty text with a numeric type class is rebuilt from the value. An Integer
              // 42 whose text is "" becomes "42". Double values pass through the locale parser
              // first. A value that does not parse keeps the empty text.
              if(null != original && null != value &&
                      value.equals("") && null != classType && Number.class.isAssignableFrom(classType)) {
                      if(Integer.class.isAssignableFrom(classType)) {
                          Integer intValue = Integer.parseInt(original.toString());
                          value = intValue.toString();
                      } else if(Double.class.isAssignableFrom(classType)) {
                          LocaleTools localeTools = LocaleTools.getInstance();
                          Double doubleValue = Double.parseDouble(localeTools.parseLocalizedString(original.toString()));
                          value = doubleValue.toString();
                      } else if(Float.class.isAssignableFrom(classType)) {
                          Float floatValue = Float.parseFloat(original.toString());
                          value = floatValue.toString();
                      } else if(Long.class.isAssignableFrom(classType)) {
                          Long longValue = Long.parseLong(original.toString());
                          value = longValue.toString();
                      } else if(Short.class.isAssignableFrom(classType)) {
                          Short shortValue = Short.parseShort(original.toString());
                          value = shortValue.toString();
                      }

                  }
              } catch(Exception e) {
                  if(isLoggingDebug()) {
                      String originalValue = original.toString();
                      logDebug("The value "+originalValue+" was not parsable into a "+classType.getName());
                  }
              }

        }
        else if (choice instanceof ChoiceExpression)
        {
          // A nested choice takes the value of the token it currently selects.
          TokenExpression taggedChoice = (TokenExpression)((ChoiceExpression)choice).getCurrentChoice();

          if (taggedChoice != null)
        {
          valueObj = taggedChoice.getValue();

          if (valueObj != null)
          {
            value = valueObj.toString();
          }
        }
        }
        else
        {
            throw new DescriptionParserException("Unknown value-expr choice expression: " + choice);
        }


        // Trimming means text made only of spaces counts as empty in isValid.
        if (value != null)
        {
            value = value.trim();
        }

        return value;
    }

    /**
     * Parse the given pmdl tree and create the nested expression model.
     *
     * @param pExpression The expression to be populated
     * @param pParent The description element we are parsing
     * @throws DescriptionParserException If there is a parsing problem
     */
    protected void
    parsePSCExpression(Expression pExpression,
                       Node pParent)
        throws DescriptionParserException
    {


      // Fills a new criterion model from the comparator under pParent. The operator is set first,
      // then the property. The operator is parsed again with the property's type so that a
      // type-specific choice can apply, and then the constant value is set.
      SequenceExpression pscModelExpr = (SequenceExpression)pExpression;
      SequenceExpression rhsExpression = (SequenceExpression)pscModelExpr.getElement(
                                                                 "comparison-rhs");

      ChoiceExpression propertyExpression = (ChoiceExpression)pscModelExpr.getElement(PSC_PROPERTY);

      ChoiceExpression operatorExpression = (ChoiceExpression)rhsExpression.getElement("binary-comparison-op");

      ChoiceExpression valueExpression = (ChoiceExpression)rhsExpression.getElement("value-expr");

      // Create the new comparator
        Element comparator = getDescriptionParserService().parseComparatorTag(operatorExpression, pParent);


        // Sets the property choice from the comparator's value tag; the property's type is needed
        // before the operator can be refined.
        getDescriptionParserService().parseValueTag(propertyExpression, comparator);

      Expression selectedProperty = propertyExpression.getCurrentChoice();

      ExpressionType selectedPropertyType = selectedProperty.getType();


      getDescriptionParserService().parseComparatorTag(operatorExpression, pParent, selectedPropertyType);

        // For enum, date, numeric, primitive numeric and Boolean properties, the operator choice
        // is searched again. The rule text only gives the comparator name, and several operator
        // choices can share it.
        PropertyType propType = (PropertyType)(Object)selectedPropertyType;

        // make sure we have the correct operator, it's not specific in the rule.
        if(propType.getPropertyDescriptor() instanceof PromotionProperty) {
            PromotionProperty property = (PromotionProperty)propType.getPropertyDescriptor();

            DynamicPropertyDescriptor desc = property.getPropertyDescriptor();
            // should handle all 3 cases if the property is an enum or a date and if it's a number or Boolean

            if((desc != null && ((Object)desc instanceof EnumPropertyDescriptor || (Object)desc instanceof DatePropertyDescriptor)) || Number.class.isAssignableFrom(property.getPropertyType()) ||
              (isPrimitiveNumber(property.getPropertyType()))|| Boolean.class.isAssignableFrom(property.getPropertyType())) {
                // lets fix the operator, the operator is the name of the comparator tag but don't
                // now which exact operator is set yet.
                //
                // at this point only the selected property type has been parsed to the comparator tag
                // the name of the comparator tag go set the operator controller view.
                // This was all set in the parseComparatorTag() call above.
                Element comp = DOMUtils.getChildElement(pParent, "comparator");
                // The comparator tag's name is the operator name to match against each operator
                // choice's value.
                String comparatorName = comp.getAttribute("name");
                // now grab the sub-operator choices
                // let's find the right operator
                operatorExpression.getElements();
                for(int i = 0; i < operatorExpression.getNumElements(); i++) {

                    PSCOperatorExpression operator = (PSCOperatorExpression)operatorExpression.getElement(i);
                    String operatorName = operator.getValue().toString();
               if(operatorName.equals(comparatorName)) {
                   // The first operator choice with a matching name is chosen when one of these
                   // holds: its type is "boolean-or-numeric" and the property is numeric, the
                   // property is a Boolean or String, its type is "date", or its type is "numeric"
                   // and the property is numeric.
                   if(operator.getOperatorType().equals("boolean-or-numeric") &&
                      (Number.class.isAssignableFrom(property.getPropertyType()) || (isPrimitiveNumber(property.getPropertyType()))) ||
                      (Boolean.class.isAssignableFrom(property.getPropertyType()) || (String.class.isAssignableFrom(property.getPropertyType())))) {
                       operatorExpression.setChoiceIndex(i);
                       break;
                   } else if(operator.getOperatorType().equals("date")) {
                       operatorExpression.setChoiceIndex(i);
                       break;
                   }  else if(operator.getOperatorType().equals("numeric") &&
                              (Number.class.isAssignableFrom(property.getPropertyType()) || (isPrimitiveNumber(property.getPropertyType())))) {
                       operatorExpression.setChoiceIndex(i);
                       break;
                   }

               }
                }


            }

        }
        // The value is parsed last because its form can depend on the operator chosen above.
        getDescriptionParserService().parseConstantTag(valueExpression, comparator);
    }

     /**
     * Parse the given pmdl tree and create the nested expression model for a content group
     *
     * @param pExpression The expression to be populated
     * @param pParent The description element we are parsing
     * @throws DescriptionParserException If there is a parsing problem
     */
    protected void
    parseContentGroupPSCExpression(Expression pExpression,
                       Node pParent)
        throws DescriptionParserException
    {
      // Fills a content-group criterion from the root built in reverse translation. It sets fixed
      // property and operator choices, gathers the group names from every comparator and stores
      // them as one comma-separated value.
      SequenceExpression pscModelExpr = (SequenceExpression)pExpression;
      SequenceExpression rhsExpression = (SequenceExpression)pscModelExpr.getElement("comparison-rhs");
       ChoiceExpression propertyExpression = (ChoiceExpression)pscModelExpr.getElement(PSC_PROPERTY);
       ChoiceExpression operatorExpression = (ChoiceExpression)rhsExpression.getElement("binary-comparison-op");
       ChoiceExpression valueExpression = (ChoiceExpression)rhsExpression.getElement("value-expr");
       // Fixed property choice index 2 is used for every content-group criterion.
       propertyExpression.setChoiceIndex(2);
       operatorExpression.getElements();

       String valueText = null;

        // Under root there is either a single operator element or the comparators themselves.
        NodeList childNodes = pParent.getChildNodes();
        for(int i = 0 ; i < childNodes.getLength() ; i++) {
            Element operatorOrComparator = (Element)childNodes.item(i);
            String operatorName = operatorOrComparator.getAttribute("name");
            // An "and" parent sets choice 10 and an "or" parent sets choice 9, the same pairing
            // the visitor reads when writing. The loop then continues over the operator's
            // children: for or(c1, c2), i=0 switches to [c1, c2] and takes c1, and i=1 takes c2.
            if(operatorName.equals("and") ||
               operatorName.equals("or")) {
                if(operatorName.equals("and"))
                    operatorExpression.setChoiceIndex(10);
                else
                    operatorExpression.setChoiceIndex(9);

                childNodes = operatorOrComparator.getChildNodes();
                operatorOrComparator = (Element)childNodes.item(i);
            }

            // The comparator's first child is its value tag. The last dot-separated token of its
            // text is the group name written after the catalog prefix.
            Element value = (Element)operatorOrComparator.getFirstChild();
            if(null == valueText) {
                valueText = DOMUtils.getElementText(value);
                Vector<String> v = StringUtils.tokenizer(valueText,".");

                valueText = v.elementAt(v.size()-1);

            }
            else {
                // Names after the first are appended with ", " unless already present. For values
                // ending in A, B and A the result is "A, B".
                String text = DOMUtils.getElementText(value);

                Vector<String> v = StringUtils.tokenizer(text,".");
                text = v.elementAt(v.size()-1);
                boolean exists = false;
                Vector<String> tokens = StringUtils.tokenizer(valueText,",");
                Iterator inner = tokens.iterator();
                while(inner.hasNext()){
                    String token = (String)inner.next();
                    if(text.equals(token.trim())) {
                        exists = true;
                    }
                }

                if(!exists)
                    valueText += ", "+text;

            }
        }

        //Set the Id values as the selected item
       Expression valueExpr = valueExpression.getCurrentChoice();
       // The value choice for a content-group property is expected to be a repository-item-set
       // expression. Marking its name as initialized stores the joined names as the selected
       // groups.
       PSCRepositoryItemSetExpression pscRepItemSetExpr = (PSCRepositoryItemSetExpression)valueExpr;
        pscRepItemSetExpr.setContentGroupNameInitialized(true);
       pscRepItemSetExpr.setValue(valueText);
    }


    /*
    * This is the core of creating a product set criterion for content group criteria that is being reverse translated to product set criteria.
    * @param pContentGroupId content group id
    * @return content group comparator element to be created
    */
    protected Element createContentGroupComparatorElement(String pContentGroupId, Element pParam) throws RepositoryException, PromotionException {
        // Writes one boolean comparator that tests membership in a content group. A null id, or an
        // id the builder service cannot resolve, writes nothing and returns null.
        if(null == pContentGroupId) {
            if (isLoggingDebug()) {
                      logDebug("pContentGroupId is null");
                    }
            return null;
        }
        RepositoryItemGroup contentGroup = (RepositoryItemGroup)getDescriptionBuilderService().getCatalogContentGroup(pContentGroupId);
        if(null == contentGroup) {
            if (isLoggingDebug()) {
                      logDebug("Null content group ("+ pContentGroupId +") returned from repository group service");
                    }
            return null;
        }
        String groupName = contentGroup.getGroupName();

        String repViewName = contentGroup.getRepositoryViewName();
        String propertyNameRef = null;

        // Product views and their subtypes use the productRef prefix; sku views and their subtypes
        // use the catalogRef prefix. The group name follows, e.g. "item.auxiliaryData.productRef."
        // plus the group name, which isContentGroup later strips off again.
        if(repViewName.equals("product") ||
           ContentGroupUtils.isSubTypeContentGroup(getCatalogTools().getCatalog().getRepositoryName(), "product", repViewName)){
        propertyNameRef = "item.auxiliaryData.productRef.";
        }
        else if((repViewName.equals("sku") ||
                ContentGroupUtils.isSubTypeContentGroup(getCatalogTools().getCatalog().getRepositoryName(), "sku", repViewName))) {
            propertyNameRef = "item.auxiliaryData.catalogRef.";
        }
        propertyNameRef = propertyNameRef+groupName;

        // The comparator is always "equals" against the constant "true", so the group test reads
        // back as a plain boolean comparison.
        Element comparatorElement = pParam.getOwnerDocument().createElement("comparator");
        comparatorElement.setAttribute("name", "equals");

        pParam.appendChild(comparatorElement);

        Element valueElement = pParam.getOwnerDocument().createElement("value");
        valueElement.appendChild(valueElement.getOwnerDocument().createTextNode(propertyNameRef));

        comparatorElement.appendChild(valueElement);
        Element constant = getDescriptionBuilderService().createConstantTag(comparatorElement);
        Element stringValue = constant.getOwnerDocument().createElement("string-value");
        stringValue.appendChild(stringValue.getOwnerDocument().createTextNode("true"));
        constant.appendChild(stringValue);

        getDescriptionBuilderService().createDataTypeTag("java.lang.Boolean", constant);

        return comparatorElement;
    }


    /*
    * check if the argument class if a primitive number.
    * @param pClassType
    * @return if argument is a primitive number.
    */
    public boolean isPrimitiveNumber(Class<?> pClassType) {
        // Only the primitive int, double, float, long and short classes count; wrapper classes are
        // checked separately with Number.class in the callers.
        if(null == pClassType )
        return false;

        if(Integer.TYPE.isAssignableFrom(pClassType))
            return true;
        else if(Double.TYPE.isAssignableFrom(pClassType))
            return true;
        else if(Float.TYPE.isAssignableFrom(pClassType))
            return true;
        else if(Long.TYPE.isAssignableFrom(pClassType))
            return true;
        else if(Short.TYPE.isAssignableFrom(pClassType))
            return true;

        return false;
    }

}
