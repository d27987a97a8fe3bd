package atg.remote.promotion.template.translators;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.i18n.LocaleTools;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.remote.promotion.expreditor.psc.PSCExpressionTranslator;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;
import atg.ui.commerce.pricing.PMDLConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class is responsible for translation of GroupPSC specified by user in the promotion editor ui
 */
public class GroupPSCTranslator extends PSCExpressionTranslator implements MultiElementTranslator, PMDLConstants
{
    /**
     * The class version string.
     */
    public static String CLASS_VERSION =
        "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/GroupPSCTranslator.java#4 $$Change: 1179550 $";
    
    /**
     * Markup is assembled by string concatenation from these pieces, and values are inserted
     * without XML escaping.
     */
    public static final String OPEN_TAG = "<";
    public static final String CLOSE_TAG_PAIR = ">";
    public static final String CLOSE_TAG_NO_PAIR = "/>";
    public static final String OPEN_CLOSE_TAG_PAIR = "</";
    public static final String BLANK_SPACE = " ";
    public static final String QUOTE = "\"";
    public static final String EQUALS ="=";
    
    
    // Property: name of the input object to look for the GroupPSC instance(s).
    protected String mGroupPSCInputName = "groupPSC";
    
   /**
     * * @return The mGroupPSCInputName value.
     */
    public String getGroupPSCInputName() {
      return mGroupPSCInputName;
    }
  
    /**
     * * @param pGroupPSCInputName the value to set.
     */
    public void setGroupPSCInputName(String pGroupPSCInputName) {
      mGroupPSCInputName = pGroupPSCInputName;
    }
    
    
    // Property: name of the output object to store the GroupPSCPMDL.
    protected String mGroupPSCPMDLOutputName = "groupPSCPMDL";
    
   /**
     * * @return The mGroupPSCPMDLOutputName value.
     */
    public String getGroupPSCPMDLOutputName() {
      return mGroupPSCPMDLOutputName;
    }
  
    /**
     * * @param pGroupPSCPMDLOutputName the value to set.
     */
    public void setGroupPSCPMDLOutputName(String pGroupPSCPMDLOutputName) {
      mGroupPSCPMDLOutputName = pGroupPSCPMDLOutputName;
    }
    

    // Property: name of the input object to look for apply discount to RBG.
    protected String mApplyDiscountToRBGInputName = "applyDiscountToRBG";
    
   /**
     * * @return The mApplyDiscountToRBGInputName value.
     */
    public String getApplyDiscountToRBGInputName() {
      return mApplyDiscountToRBGInputName;
    }
  
    /**
     * * @param pApplyDiscountToRBGInputName the value to set.
     */
    public void setApplyDiscountToRBGInputName(String pApplyDiscountToRBGInputName) {
      mApplyDiscountToRBGInputName = pApplyDiscountToRBGInputName;
    }
    
    
    // Property: element ID key name.
    protected String mElementIDKey = "elementID";
    
   /**
     * * @return The mElementIDKey value.
     */
    public String getElementIDKey() {
      return mElementIDKey;
    }
  
    /**
     * * @param pElementIDKey the value to set.
     */
    public void setElementIDKey(String pElementIDKey) {
      mElementIDKey = pElementIDKey;
    }
    
    
    // Property : key name for Quantity.
    protected String mQuantityKey = "quantity";
    
    /**
     * * @return The mQuantityKey value.
     */
    public String getQuantityKey() {
      return mQuantityKey;
    }
  
    /**
     * * @param pQuantityKey the value to set.
     */
    public void setQuantityKey(String pQuantityKey) {
      mQuantityKey = pQuantityKey;
    }
    
    // Property : key name for number
    protected String mNumberKey = "number";
    
    /**
     * * @return The mNumberKey value.
     */
    public String getNumberKey() {
      return mNumberKey;
    }
  
    /**
     * * @param pNumberKey the value to set.
     */
    public void setNumberKey(String pNumberKey) {
      mNumberKey = pNumberKey;
    }
    
    //Property: key name for sort order
    protected String mSortOrderKey = "sort-order";
    /**
     * @return The mSortOrderKey value.
     */
    public String getSortOrderKey() {
        return mSortOrderKey;
    }

    /**
     * @param pSortOrderKey the value to set.
     */
    public void setSortOrderKey(String pSortOrderKey) {
        mSortOrderKey = pSortOrderKey;
    }
   
    // Property: key name for Context IDs.
    protected String mContextIDsKey = "contextIds";
    
   /**
     * * @return The mContextIDsKey value.
     */
    public String getContextIDsKey() {
      return mContextIDsKey;
    }
  
    /**
     * * @param pContextIDsKey the value to set.
     */
    public void setContextIDsKey(String pContextIDsKey) {
      mContextIDsKey = pContextIDsKey;
    }
    
    
    // Property : sort order
    protected String mSortOrder = "descending";
    
    /**
     * * @return The mSortOrder value.
     */
    public String getSortOrder() {
      return mSortOrder;
    }
  
    /**
     * * @param pSortOrder the value to set.
     */
    public void setSortOrder(String pSortOrder) {
      mSortOrder = pSortOrder;
    }
    
    
    /**
     * This path is written into every iterator's sort-by attribute but is not read back during
     * reverse translation.
     */
    protected String mSortBy = "priceInfo.listPrice";
    
    /**
     * * @return The mSortBy value.
     */
    public String getSortBy() {
      return mSortBy;
    }
  
    /**
     * * @param pSortBy the value to set.
     */
    public void setSortBy(String pSortBy) {
      mSortBy = pSortBy;
    }
    
    // Property : resource bundle name.
    protected String mResourceBundleName = null;

    /**
     * * @return The mResourceBundleName value.
     */
    public String getResourceBundleName()
    {
        return mResourceBundleName;
    }
    
    /**
    * * @param pResourceBundleName the value to set.
    */
    public void setResourceBundleName(String pResourceBundleName)
    {
        mResourceBundleName = pResourceBundleName;
    }
    
    // Property: element repository path attribute name.
    protected String mRepositoryPathAttribute = "repository-path";
    
    // Property : DescriptionBuilder service
    protected DescriptionBuilderService mDescriptionBuilderService;
    
    // Property : DescriptionParser service
    protected DescriptionParserService mDescriptionParserService;
    
    /**
     * * @return The mRepositoryPathAttribute value.
     */
    public String getRepositoryPathAttribute()
    {
        return mRepositoryPathAttribute;
    }
    
    /**
     * * @param pRepositoryPathAttribute the value to set.
     */
    public void setRepositoryPathAttribute(String pRepositoryPathAttribute)
    {
        mRepositoryPathAttribute = pRepositoryPathAttribute;
    }
    
    public DescriptionBuilderService getDescriptionBuilderService()
    {
      return mDescriptionBuilderService;
    }
    
    /**
     * @param pDescriptionBuilderService The mDescriptionBuilderService to set.
     */
    public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService)
    {
        mDescriptionBuilderService = pDescriptionBuilderService;
    }
    
    public DescriptionParserService getDescriptionParserService() 
    {
      return mDescriptionParserService;
    }

    /**
     * @param pDescriptionParserService The mDescriptionParserService to set.
     */
    public void setDescriptionParserService(DescriptionParserService pDescriptionParserService) 
    {
      mDescriptionParserService = pDescriptionParserService;
    }

  //-------------------------------------
  // Iterator specific PMDL element variables
  //-------------------------------------

    // Property: collection-name element.
    private String mCollectionName = "items";
    
    /**
     * * @return The mCollectionName value.
     */
    public String getCollectionName()
    {
        return mCollectionName;
    }
    
    /**
     * * @param pCollectionName the value to set.
     */
    public void setCollectionName(String pCollectionName)
    {
        mCollectionName = pCollectionName;
    }
    
    
    // Property:  element-name.
    private String mElementName = "item";
    
    /**
     * * @return The mElementName value.
     */
    public String getElementName()
    {
        return mElementName;
    }
    
    /**
     * * @param pElementName the value to set.
     */
    public void setElementName(String pElementName)
    {
        mElementName = pElementName;
    }
    
    
    // Property: The aggregator name.
    private String mAggregatorName = "quantity";
    
    /**
     * * @return The mAggregatorName value.
     */
    public String getAggregatorName()
    {
        return mAggregatorName;
    }
    
    /**
     * * @param pAggregatorName the value to set.
     */
    public void setAggregatorName(String pAggregatorName)
    {
        mAggregatorName = pAggregatorName;
    }
    
    
    // Property: The aggregator operation.
    private String mAggregatorOperation = "total";
  
    /**
     * * @return The mAggregatorOperation value.
     */
    public String getAggregatorOperation()
    {
        return mAggregatorOperation;
    }
    
    /**
     * * @param pAggregatorOperation the value to set.
     */
    public void setAggregatorOperation(String pAggregatorOperation)
    {
        mAggregatorOperation = pAggregatorOperation;
    }
    
    // Property: Resource bundle.
    protected ResourceBundle mResourceBundle = null;
  
    @Override
    public void doStartService()
      throws ServiceException
    {
      super.doStartService();
  
      String resourceBundleName = getResourceBundleName();
      if (resourceBundleName != null) {
        // The bundle is loaded only when a name is configured; otherwise mResourceBundle stays
        // null.
        mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName);
      }
    }
    
    /**
     * Builds an anded-union of iterator PMDL elements, one for each GroupPSC entry.
     *
     * @param pInputNameElementStateMap the input element states
     * @param pOutputNameValueMap the output map receiving the GroupPSC PMDL
     * @param pItemPropertyInfo unused
     * @param pAttributes unused
     * @return always null
     * @throws TemplateException if a required map or element is missing
     */
    public Map<String, List<Object>> translateInputValues(Map<String, ElementState> pInputNameElementStateMap,
                                                          Map<String, String> pOutputNameValueMap,
                                                          Object pItemPropertyInfo, Map<String, String> pAttributes)
      throws TemplateException
    {
      
      
      if (isLoggingDebug()) {
        logDebug("translateInputValues()");
      }
  
      // Ensure input elements are non-null
      if (pInputNameElementStateMap == null)
        throw new TemplateException("Null input name value map.");
  
      // Ensure output elements are non-null
      if (pOutputNameValueMap == null)
        throw new TemplateException("Null output name value map.");
      
      // Local variable to hold pmdl from iterator tag.
      StringBuilder pmdl = new StringBuilder();
      
      // Get the input object.
      ElementState GroupPSCElementState = pInputNameElementStateMap.get(getGroupPSCInputName());
      if (GroupPSCElementState == null)
      {
        throw new TemplateException("No GroupPSC element id found.");
      }
      
      // Get the apply discount to RBG
      ElementState ApplyDiscountToRBGElementState = pInputNameElementStateMap.get(getApplyDiscountToRBGInputName());
      if (ApplyDiscountToRBGElementState == null)
      {
        throw new TemplateException("No ApplyDiscountToRBG element id found.");
      }
      
      // The group value must be a list whose entries are HashMaps, one per PSC. An empty list
      // produces no iterator, and the output key is then left unwritten by the pmdl length check
      // below.
      List pscElements = (List)GroupPSCElementState.getValue();
      Map<String, ElementState> inputNameElementStateMap = null;
      for( Object pscElement : pscElements )
      { 
        // Each entry gets a new random ID, so IDs differ between calls and never match those
        // created by reverse translation.
        UUID pscID = UUID.randomUUID();
        Map<String, String> outputNameValueMap = new HashMap<String, String>();
        HashMap elementStateValue = (HashMap) pscElement;
        inputNameElementStateMap = new HashMap<String, ElementState>();
        // Translate criteria explicitly called 
        outputNameValueMap.put(getCriteriaPMDLOutputName(), null);
        
        // Create ElementState for PSC and call translate
        ElementState pscElementState = new ElementState();
        pscElementState.setValue(elementStateValue);
        pscElementState.setElementID(pscID.toString());
        pscElementState.setElementType(getInclusionElementType());
        pscElementState.setTranslatorPath(GroupPSCElementState.getValidatorPath());
      
        inputNameElementStateMap.put(getIncludesPSCInputName(),pscElementState);
       // use PSCExpressionTranslator translate to get includesPSC.
        super.translateInputValues(inputNameElementStateMap, outputNameValueMap,
                                   null, null);
        
        // get general pmdl 
        pmdl.append(createIteratorElement(outputNameValueMap.get(getCriteriaPMDLOutputName()),
                                          LocaleTools.getInstance().parseLocalizedString(
                                              String.valueOf(elementStateValue.get(getQuantityKey()))) ,
                                            String.valueOf(ApplyDiscountToRBGElementState.getValue())));
        
      }
      
     // With no entries, nothing is stored, so any earlier GroupPSC PMDL in the output map is kept.
     if( pmdl.length() > 0)
      {
        if(isLoggingDebug())
        {
          logDebug("pmdl:"+pmdl.toString());
        }
        
        // Save general pmdl created from above logic
        pOutputNameValueMap.put(getGroupPSCPMDLOutputName(), createAndedUnionElement(pmdl.toString()));
      }
           
      // Failures are reported only by TemplateException; the return value is always null.
      return null;
    }

    /**
     * Parses the GroupPSC PMDL back into one PSC info map per iterator element.
     *
     * @param pInputNameElementStateMap the input element states to fill
     * @param pOutputNameValueMap the output map holding the GroupPSC PMDL
     * @param pItemPropertyInfo unused
     * @param pAttributes unused
     * @return always null
     * @throws TemplateException declared by the interface
     */
    public Map<String, List<Object>> reverseTranslateOutputValues(Map<String, ElementState> pInputNameElementStateMap,
                                                                  Map<String, String> pOutputNameValueMap,
                                                                  Object pItemPropertyInfo, Map<String, String> pAttributes)
      throws TemplateException
    {
      String groupPSCPMDL = null;
      Map<String, List<Object>> errorMap = null;
      if (isLoggingDebug()) {
        logDebug("reverseTranslateOutputValues()");
      }
  
      // Ensure output elements are non-null
      if ((pOutputNameValueMap == null) || (pOutputNameValueMap.size() < 1))
        return null;
  
      // Ensure input elements are non-null
      if (pInputNameElementStateMap == null)
      {
        if(isLoggingError()) 
        {
          logError("Null input name element state map.");
        }
         return null;
      }
  
      // Get the input object.
      ElementState GroupPSCElementState = (ElementState)pInputNameElementStateMap.get(getGroupPSCInputName());
      // Get the input object.
      ElementState ApplyDiscountToRBGElementState = (ElementState)pInputNameElementStateMap.get(getApplyDiscountToRBGInputName());
      
     groupPSCPMDL = (String)pOutputNameValueMap.get(getGroupPSCPMDLOutputName());
     
     if( groupPSCPMDL == null )
       return null;
     
     if(isLoggingDebug())
     {
       logDebug("pmdl:"+groupPSCPMDL);
     }

     NodeList childList = null;
     DescriptionParserService descriptionParserService = getDescriptionParserService();
     DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();
     
     // Parse PMDL and get child nodes.
     try {
       // A parse failure is only logged. childList then stays null, so the method returns without
       // touching any element state.
       Document doc = descriptionParserService.convertStringToDOM(groupPSCPMDL);
       childList = descriptionParserService.getAllIteratorTags(doc);
     } catch( Exception e) {
       if (isLoggingError())
       {
         logError("Failed to parse discount detail PMDL.", e);
       }
     }
     if( childList == null )
     {
       if(isLoggingDebug())
       {
         logDebug("No iterator tags found for GroupPSC Element.");
       }
       // errorMap is never assigned, so every early return yields null, the same as the normal
       // path.
       return errorMap;
     }
     try{
     ArrayList<Map<String, Object>> pscElements = new ArrayList<Map<String, Object>>();
     String sortOrder = getSortOrder();
     for( int i = 0; i < childList.getLength(); i++)
     {
       UUID pscID = UUID.randomUUID();
       Map<String, ElementState> inputNameElementStateMap = null;
       Map<String, String> outputNameValueMap = new HashMap<String, String>();
       NodeList pscChildList = null;
       
       // Each iterator is deep-copied into its own document under a synthetic root. That lets it
       // be serialized alone and passed to the superclass as one PSC's PMDL. importNode copies the
       // node, so the parsed document is not modified.
       Document iteratorDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
       Element root = iteratorDocument.createElement("root");
       iteratorDocument.appendChild(root);
       Node node1 = childList.item(i);
       Node copyNode = iteratorDocument.importNode(node1, true);
       root.appendChild(copyNode);
       // Serialize the copied iterator element into its own PMDL string.
       String pscPMDL = descriptionBuilderService.createPMDLString(iteratorDocument);
       
       inputNameElementStateMap = new HashMap<String, ElementState>();
       // Translate criteria explicitly called 
       outputNameValueMap.put(getCriteriaPMDLOutputName(), pscPMDL);
       
       // Create ElementState for PSC and call translate
       ElementState pscElementState = new ElementState();
       // The value starts null for the superclass to fill in. If it is still null afterwards, an
       // empty map is used (the pscInfoMap below) so the quantity can still be stored.
       pscElementState.setValue(null);
       pscElementState.setElementID(pscID.toString());
       pscElementState.setElementType(getInclusionElementType());
     
       inputNameElementStateMap.put(getIncludesPSCInputName(),pscElementState);
       // use PSCExpressionTranslator translate to get includesPSC.
       super.reverseTranslateOutputValues(inputNameElementStateMap, outputNameValueMap,
                                  null, null);
       
       // get the PSC info produced by the reverse translation
       Map<String, Object> pscInfoMap = new HashMap<String, Object>();
       if( inputNameElementStateMap.get(getIncludesPSCInputName()).getValue() != null )
       {
         pscInfoMap = (Map<String, Object>)inputNameElementStateMap.get(getIncludesPSCInputName()).getValue();
       }
       // The number attribute becomes the entry's quantity, rewritten in the user's locale form.
       // This mirrors the parseLocalizedString call in translateInputValues.
       if( node1.getAttributes().getNamedItem(getNumberKey()) != null )
       {
         String quantity = node1.getAttributes().getNamedItem(getNumberKey()).getNodeValue();
         
         pscInfoMap.put(getQuantityKey(),localizeStringNumber(quantity));
       }
       if( node1.getAttributes().getNamedItem(getSortOrderKey()) != null )
       {
         // This records the sort order for this call only. With several iterators the last
         // sort-order wins, and it is then copied into the apply-discount-to-RBG element.
         sortOrder = node1.getAttributes().getNamedItem(getSortOrderKey()).getNodeValue();
       }
       pscChildList = descriptionParserService.getAllComparatorTags(iteratorDocument);
       if( pscChildList == null )
       {
         if(isLoggingDebug())
         {
           logDebug("No comparator tags found for PSC.");
         }
         // Returning here drops every entry gathered so far, so none of them reach the group
         // element.
         return errorMap;
       }
       
       pscElements.add(pscInfoMap);
     }
     
      
       // Both element states are updated only after every iterator has been processed. An
       // exception inside the loop, or the early return when no comparator tags are found,
       // leaves both unchanged.
       GroupPSCElementState.setValue(pscElements);
       // This is the inverse of translateInputValues, where the RBG element value is written as
       // each iterator's sort-order attribute. For example, sort-order="descending" comes back as
       // the RBG value "descending".
       ApplyDiscountToRBGElementState.setValue(sortOrder);
     }catch( Exception e) {
       if (isLoggingError())
       {
         logError("Failed to reverse translate GroupPSC PMDL.", e);
       }
     }
       
     return null;
    }
  
    /**
     * Every comparator is treated as an inclusion; the exclusion list is never filled. When the
     * parent is an operator element, its operator name is recorded under the inclusion operator
     * key. If the name is null, the comparator is not added at all.
     */
    @Override
    public void parseComparator(Node pParent, Element pComparator, ArrayList<Element> pInclusionElements,
                                ArrayList<Element> pExclusionElements, Map<String, Object> pParseComparatorsResultMap)
    {
      DescriptionParserService descriptionParserService = getDescriptionParserService();
      String inclusionOperator = null;
  
      if (pParent.getNodeName().equals("operator") && ((pParent != null) && (pParent.getNodeType() == Node.ELEMENT_NODE)))
      {
        String operator = descriptionParserService.getOperatorName((Element)pParent);
        if (operator == null)
        {
          if(isLoggingError()) 
          {
            logError("Parent of a comparator tag must always be an operator.");
          }
          return;
        }
        pInclusionElements.add(pComparator);
        inclusionOperator = operator;
        pParseComparatorsResultMap.put(getInclusionOperatorKey(), inclusionOperator);
      } else {
        pInclusionElements.add(pComparator);
      }  
      
    }
    
    /**
       * Creates and anded-union element and appends the PMDL using the passed PMDL
       * string.
       * 
       * @param pPMDL
       *            PMDL to append
       * @return Constructed PMDL string.
       */
      protected String createAndedUnionElement(String pPMDL)
      {
        // The input is wrapped as it is. For example, "<iterator .../>" becomes
        // "<anded-union><iterator .../></anded-union>".
        StringBuilder buffer = new StringBuilder();
        buffer.append (OPEN_TAG);
        buffer.append ("anded-union");
        buffer.append (CLOSE_TAG_PAIR);
        buffer.append (pPMDL);
        buffer.append (OPEN_CLOSE_TAG_PAIR);
        buffer.append("anded-union");
        buffer.append(CLOSE_TAG_PAIR);
  
        return buffer.toString();
      }
      
      /**
       * Example with quantity "2" and sort order "descending": <iterator name="next" number="2"
       * sort-by="priceInfo.listPrice"
       * sort-order="descending"><collection-name>items</collection-name><element-name>item</element-name><aggregator
       * name="quantity" operation="total"/>PSC PMDL</iterator>.
       */
      protected String createIteratorElement(String pPSCPMDL, String pQuantity, String pSortOrder)
          throws TemplateException
        {
          if (isLoggingDebug())
            logDebug("Entered createIteratorElement");
    
          // A null or empty quantity or sort order is rejected before any markup is built.
          if ((StringUtils.isEmpty(pQuantity)) || (StringUtils.isEmpty(pSortOrder))) 
          {
            throw new TemplateException("An invalid value was supplied as an argument.");
          }
    
          // Create the iterator pmdl wrapping the PSC pmdl.
          StringBuilder buffer = new StringBuilder();
          buffer.append(OPEN_TAG);
          buffer.append("iterator");
          buffer.append(createXmlAttribute("name","next"));
          buffer.append(createXmlAttribute("number",pQuantity));
          buffer.append(createXmlAttribute("sort-by",getSortBy()));
          buffer.append(createXmlAttribute("sort-order",pSortOrder));
          buffer.append(CLOSE_TAG_PAIR);
          buffer.append(createXmlTag("collection-name",getCollectionName()));
          buffer.append(createXmlTag("element-name",getElementName()));
          buffer.append(createXmlTag("aggregator",null,createXmlAttribute("name",getAggregatorName()),
              createXmlAttribute("operation", getAggregatorOperation())));
          buffer.append(pPSCPMDL);
          buffer.append(OPEN_CLOSE_TAG_PAIR); 
          buffer.append("iterator");
          buffer.append(CLOSE_TAG_PAIR);
    
          if (isLoggingDebug())
            logDebug("Leaving createIteratorElement");
    
          return buffer.toString();
        }
      
      private String createXmlTag(String pName, String pValue, String... pAttributes)
      {
        StringBuilder tag = new StringBuilder();
        tag.append(OPEN_TAG);
        tag.append(pName);
        if (pAttributes != null)
        {
          for (String pAttribute : pAttributes)
            tag.append(pAttribute);
        }
        // A null value gives a self-closing tag, such as <aggregator name="quantity"
        // operation="total"/>. Otherwise the value sits between an open and a close tag.
        if (pValue == null)
        {
          tag.append(CLOSE_TAG_NO_PAIR);
        } else
        {
          tag.append(CLOSE_TAG_PAIR);
          tag.append(pValue);
          tag.append(OPEN_CLOSE_TAG_PAIR);
          tag.append(pName);
          tag.append(CLOSE_TAG_PAIR);
        }

        return tag.toString();
      }
      
      /**
       * The leading space lets attributes be appended directly after the tag name or a previous
       * attribute. Example: name "number" and value "2" give ' number="2"'.
       */
      private String createXmlAttribute(String pName, String pValue)
      {
        StringBuilder attribute = new StringBuilder();
        attribute.append(BLANK_SPACE);
        attribute.append(pName);
        attribute.append(EQUALS);
        attribute.append(QUOTE);
        attribute.append(pValue);
        attribute.append(QUOTE);

        return attribute.toString();
      }
      
}
