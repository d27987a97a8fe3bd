package atg.remote.promotion.template.translators;

import atg.commerce.catalog.CatalogTools;
import atg.commerce.pricing.definition.DiscountDetail;
import atg.commerce.pricing.definition.DiscountStructure;
import atg.commerce.promotion.PromotionException;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.remote.promotion.template.model.AssetModel;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemGroup;
import atg.repository.content.ContentRepository;
import atg.repository.editingtemplate.TemplateException;
import atg.repository.nucleus.RepositoryGroupContainerService;
import atg.service.asset.AssetUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class translates an AssetTableElementState and an AutoRemoveFromCartInfoElementState from the
 * View into a giftDetailsPMDL property value and an iteratorPMDL for Gift Promotions in the
 * controller. The giftDetailsPMDL contains the assets selected by the user and the iteratorPMDL
 * limits the dependency on the assets selected to the first N assets picked. It also translates the
 * view and controller properties back from PMDL string.
 * 
 */
public class AssetTableTranslator extends BaseTranslator implements MultiElementTranslator {
    /** Class version string. */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/AssetTableTranslator.java#4 $$Change: 1179550 $";

    /*
     * Constants required for building the PMDL string for discountDetails property.
     */
    /** Defines the UNION_OPEN_TAG constant. */
    private static String UNION_OPEN_TAG = "<union>";

    /** Defines the UNION_CLOSE_TAG constant. */
    private static String UNION_CLOSE_TAG = "</union>";

    /** Defines the CONTENT_GROUP constant. */
    private static String CONTENT_GROUP = "contentGroup";

    /**
     * Defines the SKU_CONTENT_GROUP constant. This constant is associated with UI tags that have
     * the Sku Exclusion Criteria unselected. When this is unselected skus associated with the
     * content groups are not excluded.
     */
    private static String SKU_CONTENT_GROUP = "skuContentGroup";

    /**
     * Defines the PRODUCT_CONTENT_GROUP constant. This constant is associated with UI tags that
     * have the Sku Exclusion Criteria selected. When this is selected any Skus or Products
     * associated with the Content Group are excluded.
     */
    private static String PRODUCT_CONTENT_GROUP = "productContentGroup";

    /** Defines the PROPERTIES constant. */
    private static String PROPERTIES = ".properties";

    /** Defines the FILENAME constant. */
    private static String FILENAME = "filename";

    /** Defines the GIFT constant. */
    private static String GIFT = "gift";

    /** Defines the AUTO_REMOVE constant. */
    private static String AUTO_REMOVE = "autoRemove";

    /** Defines the UP_TO_AND_INCLUDING constant. */
    private static String UP_TO_AND_INCLUDING = "up-to-and-including";

    /** Defines the ASCENDING constant. */
    private static String ASCENDING = "ascending";

    /** Defines the COLLECTION_NAME constant. */
    private static String COLLECTION_NAME = "collection-name";

    /** Defines the ELEMENT_NAME constant. */
    private static String ELEMENT_NAME = "element-name";

    /** Defines the ITEM constant. */
    private static String ITEM = "item";

    /** Defines the ELEMENT_QUANTITY_PROPERTY constant. */
    private static String ELEMENT_QUANTITY_PROPERTY = "element-quantity-property";

    /** Defines the QUANTITY constant. */
    private static String QUANTITY = "quantity";

    /** Defines the EQUALS constant. */
    private static String EQUALS = "equals";

    /** Defines the CATEGORY constant. */
    private static String CATEGORY = "category";

    /** Defines the INCLUDES constant. */
    private static String INCLUDES = "includes";

    /** Defines the COMPARATOR constant. */
    private static String COMPARATOR = "comparator";

    /** Defines the NAME constant. */
    private static String NAME = "name";

    /** Defines the VALUE constant. */
    private static String VALUE = "value";

    /** Defines the STRING_VALUE constant. */
    private static String STRING_VALUE = "string-value";

    /** Defines the TRUE constant. */
    private static String TRUE = "true";

    /** Defines the GIFT_DETAIL constant. */
    private static String GIFT_DETAIL = "giftDetail";

    /** Defines the GIFT_TYPE constant. */
    private static String GIFT_TYPE = "giftType";

    /** Defines the PRODUCT constant. */
    private static String PRODUCT = "product";

    /** Defines the PRODUCT_CATALOG_PREFIX constant. */
    private static String PRODUCT_CATALOG_PREFIX = "/atg/commerce/catalog/ProductCatalog:";

    /** Property for showing the raw PMDL form when an error occurs. */
    public static final String RAW_PMDL_FORM = "show_rawPmdl_form";


    /**
     * Map of key/value pairs for item name / item property.
     */
    protected Map<String, String> mItemMap;

    /**
     * Returns the itemMap property.
     * 
     * @return the itemMap property.
     */
    public Map<String, String> getItemMap() {
        return mItemMap;
    }

    /**
     * Sets the itemMap property.
     * 
     * @param pItemMap - mapping of item names to item properties.
     */
    public void setItemMap(Map<String, String> pItemMap) {
        mItemMap = pItemMap;
    }

    /** Mapping of asset type to repository path. */
    protected Map<String, String> mAssetTypeToRepositoryPathMap;

    /**
     * Returns the assetTypeToRepositoryPathMap property.
     * 
     * @return the assetTypeToRepositoryPathMap property.
     */
    public Map<String, String> getAssetTypeToRepositoryPathMap() {
        return mAssetTypeToRepositoryPathMap;
    }

    /**
     * Sets the assetTypeToRepositoryPathMap property.
     * 
     * @param pAssetTypeToRepositoryPathMap - mapping of asset type to runtime repository path.
     */
    public void setAssetTypeToRepositoryPathMap(Map<String, String> pAssetTypeToRepositoryPathMap) {
        mAssetTypeToRepositoryPathMap = pAssetTypeToRepositoryPathMap;
    }

    /** Edit template input name for AssetTable element. */
    protected String mAssetTableInputName = "assetTableData";

    /**
     * Returns the name of the View input property for Asset Table data.
     * 
     * @return the name of the View input property for Asset Table data.
     */
    public String getAssetTableInputName() {
        return mAssetTableInputName;
    }

    /**
     * Sets the View input property for Asset Table data.
     * 
     * @param pAssetTableInputName - View property for Asset Table data.
     */
    public void setAssetTableInputName(String pAssetTableInputName) {
        mAssetTableInputName = pAssetTableInputName;
    }

    /** View input name for autoRemove property. */
    protected String mAutoRemoveFromCartInfoInputName = "autoRemoveFromCartRBG";

    /**
     * Returns the name of the View input property for the Auto Remove control.
     * 
     * @return the name of the View input property for the Auto Remove control.
     */
    public String getAutoRemoveFromCartInfoInputName() {
        return mAutoRemoveFromCartInfoInputName;
    }

    /**
     * Sets the View input property for the Auto Remove control.
     * 
     * @param pAutoRemoveFromCartInfoInputName - Auto Remove View input property name.
     */
    public void setAutoRemoveFromCartInfoInputName(String pAutoRemoveFromCartInfoInputName) {
        mAutoRemoveFromCartInfoInputName = pAutoRemoveFromCartInfoInputName;
    }

    /** View output name for view discount detail data. */
    protected String mAssetTableDiscountDetailsOutputName = "discountDetailsPMDL";

    /**
     * Returns the name of the Controller output property for Asset Table data.
     * 
     * @return the name of the Controller output property for Asset Table data.
     */
    public String getAssetTableDiscountDetailsOutputName() {
        return mAssetTableDiscountDetailsOutputName;
    }

    /**
     * Sets the Controller output property for Asset Table data.
     * 
     * @param pAssetTableDiscountDetailsOutputName - discount detail output property name.
     */
    public void setAssetTableDiscountDetailsOutputName(String pAssetTableDiscountDetailsOutputName) {
        mAssetTableDiscountDetailsOutputName = pAssetTableDiscountDetailsOutputName;
    }

    /** Promotion iterator output property name. */
    protected String mAssetTableIteratorsOutputName = "iteratorPMDL";

    /**
     * Returns the name of the Controller output property for the first N assets selected.
     * 
     * @return the name of the Controller output property for the first N assets selected.
     */
    public String getAssetTableIteratorsOutputName() {
        return mAssetTableIteratorsOutputName;
    }

    /**
     * Sets the Controller output property for the first N assets selected.
     * 
     * @param pAssetTableIteratorsOutputName - iteratorPMDL property name.
     */
    public void setAssetTableIteratorsOutputName(String pAssetTableIteratorsOutputName) {
        mAssetTableIteratorsOutputName = pAssetTableIteratorsOutputName;
    }

    /** Resource bundle name. */
    protected String mResourceBundleName = null;

    /**
     * Returns the resourceBundleName property.
     * 
     * @return the resourceBundleName property.
     */
    public String getResourceBundleName() {
        return mResourceBundleName;
    }

    /**
     * Sets the resourceBundleName property.
     * 
     * @param pResourceBundleName - resource bundle name.
     */
    public void setResourceBundleName(String pResourceBundleName) {
        mResourceBundleName = pResourceBundleName;
    }

    /** DescriptionBuilderService. */
    protected DescriptionBuilderService mDescriptionBuilderService;

    /**
     * Returns the DescriptionBuilderService component.
     * 
     * @return the DescriptionBuilderService component.
     */
    public DescriptionBuilderService getDescriptionBuilderService() {
        return mDescriptionBuilderService;
    }

    /**
     * Sets the DescriptionBuilderService component.
     * 
     * @param pDescriptionBuilderService -
     *            DescriptionBuilderService component.
     */
    public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService) {
        mDescriptionBuilderService = pDescriptionBuilderService;
    }

    /** DescriptionParserService. */
    protected DescriptionParserService mDescriptionParserService;

    /**
     * Returns the DescriptionParserService component.
     * 
     * @return the DescriptionParserService component.
     */
    public DescriptionParserService getDescriptionParserService() {
        return mDescriptionParserService;
    }

    /**
     * Sets the DescriptionParserService component.
     * 
     * @param pDescriptionParserService - DescriptionParserService component.
     */
    public void setDescriptionParserService(DescriptionParserService pDescriptionParserService) {
        mDescriptionParserService = pDescriptionParserService;
    }

    /** CatalogTools component. */
    protected CatalogTools mCatalogTools;

    /**
     * Returns the CatalogTools component.
     * 
     * @return the CatalogTools component.
     */
    public CatalogTools getCatalogTools() {
        return mCatalogTools;
    }

    /**
     * Sets the CatalogTools component.
     * 
     * @param pCatalogTools - CatalogTools component.
     */
    public void setCatalogTools(CatalogTools pCatalogTools) {
        mCatalogTools = pCatalogTools;
    }

    /** ContentRepository component. */
    protected ContentRepository mContentRepository;

    /**
     * Returns the ContentRepository component.
     * 
     * @return the ContentRepository component.
     */
    public ContentRepository getContentRepository() {
        return mContentRepository;
    }

    /**
     * Sets the ContentRepository component.
     * 
     * @param pContentRepository - the ContentRepository component.
     */
    public void setContentRepository(ContentRepository pContentRepository) {
        mContentRepository = pContentRepository;
    }

    /** RepositoryGroupContainerService component. */
    protected RepositoryGroupContainerService mRepositoryGroupService;

    /**
     * Returns the RepositoryGroupContainerService component.
     * 
     * @return the RepositoryGroupContainerService component.
     */
    public RepositoryGroupContainerService getRepositoryGroupService() {
        return mRepositoryGroupService;
    }

    /**
     * Sets the RepositoryGroupContainerService component.
     * 
     * @param pRepositoryGroupService -
     *            the RepositoryGroupContainerService component.
     */
    public void setRepositoryGroupService(RepositoryGroupContainerService pRepositoryGroupService) {
        mRepositoryGroupService = pRepositoryGroupService;
    }

    /** Resource Bundle used to fetch error messages from their related properties files. */
    protected ResourceBundle mResourceBundle = null;

    /**
     * Extends the parent class to initialize the resource bundle.
     * 
     * @exception ServiceException if there was an error while starting this service.
     */
    @Override
    public void doStartService() throws ServiceException {
        super.doStartService();

        // mResourceBundle stays null when no bundle name is configured, and every error path and
        // some debug paths read their messages from it. The locale is fixed to the user locale at
        // startup.
        String resourceBundleName = getResourceBundleName();
        if (resourceBundleName != null) {
            mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
        }

    }

    /**
     * Translates the Asset Table data and the Auto Remove property into the giftDetailsPMDL and
     * iteratorPMDL property values for the controller.
     * 
     * @param pInputNameElementStateMap map of ElementState instances with the input name of each ElementState instance 
     *                                  as the key to the map.
     * @param pOutputNameValueMap map of element input names used to get values needed for the translation with the output
     *                            name of each property's value being translated. 
     * @param pItemPropertyInfo object containing information about the item property with which the translator is
     *                          associated.
     * @param pAttributes String attribute map of name/value pairs from the translator tag of the edit template.
     * 
     * @return a Map containing the translated Translator values for the Controller for this translator
     */
    @Override
    public Map<String, List<Object>> translateInputValues(Map<String, ElementState> pInputNameElementStateMap,
            Map<String, String> pOutputNameValueMap, Object pItemPropertyInfo, Map<String, String> pAttributes)
            throws TemplateException {
        if (isLoggingDebug()) {
            logDebug("translateInputValues()");
        }
        if (pInputNameElementStateMap == null) {
            throw new TemplateException(mResourceBundle.getString("template.error.nullInputMap"));
        }
        if (pOutputNameValueMap == null) {
            throw new TemplateException(mResourceBundle.getString("template.error.nullOutputMap"));
        }

        String discountDetailsPMDL = "";
        String iteratorsPMDL = "";

        // get ElementStates
        ElementState assetTableElementState = pInputNameElementStateMap.get(getAssetTableInputName());
        ElementState autoRemoveFromCartInfoElementState = pInputNameElementStateMap.get(getAutoRemoveFromCartInfoInputName());
        // Only the case where both states are missing is rejected here; a single missing state is
        // rejected by buildGiftDiscountDetailsPMDL.
        if (assetTableElementState == null && autoRemoveFromCartInfoElementState == null) {
            throw new TemplateException(mResourceBundle.getString("template.error.assetTableElementStateMissing"));
        }
        // This call rejects a null asset table state or a null auto-remove state.
        // buildIteratorPMDL, whose getAssetModels call sits outside its try block, is therefore
        // only reached with a non-null table state.
        discountDetailsPMDL = buildGiftDiscountDetailsPMDL(assetTableElementState, autoRemoveFromCartInfoElementState);
        iteratorsPMDL = buildIteratorPMDL(assetTableElementState);
        // Both outputs are written only after both strings were built, so a failure in either
        // build leaves the output map untouched.
        pOutputNameValueMap.put(getAssetTableDiscountDetailsOutputName(), discountDetailsPMDL);
        pOutputNameValueMap.put(getAssetTableIteratorsOutputName(), iteratorsPMDL);

        // The results travel through pOutputNameValueMap, which is modified in place; the returned
        // map is always null.
        return null;
    }

    /**
     * Translates the discountDetails and iteratorPMDL data into the view properties.
     * 
     * @param pInputNameElementStateMap map of ElementState instances with the input name of each ElementState instance 
     *                                  as the key to the map.
     * @param pOutputNameValueMap map of element input names used to get values needed for the translation with the output
     *                            name of each property's value being translated. 
     * @param pItemPropertyInfo object containing information about the item property with which the translator is
     *                          associated.
     * @param pAttributes map of name/value pairs from the translator tag of the edit template.
     *            
     * @return a Map containing the translated Translator values for the View for this translator
     * @exception TemplateException if an exception occurs during reverse translation process.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, List<Object>> reverseTranslateOutputValues(
            Map<String, ElementState> pInputNameElementStateMap, Map<String, String> pOutputNameValueMap,
            Object pItemPropertyInfo, Map<String, String> pAttributes) throws TemplateException {

        if (isLoggingDebug()) {
            logDebug("reverseTranslateOutputValues()");
        }

        // if pOutputNameValueMap is null, there is nothing to translate
        // to the View, so return null.
        if (pOutputNameValueMap == null || pOutputNameValueMap.size() < 1) {
            return null;
        }

        // Unlike the forward direction, a missing input map is logged and not thrown.
        if (pInputNameElementStateMap == null) {
            if (isLoggingError()) {
                logError(mResourceBundle.getString("template.error.nullInputMap"));
            }
            return null;
        }

        ElementState assetTableElementState = pInputNameElementStateMap.get(getAssetTableInputName());
        ElementState autoRemoveFromCartInfoElementState = pInputNameElementStateMap.get(getAutoRemoveFromCartInfoInputName());

        String assetTablePMDL = null;
        try {
            // go into the view output map and get the discountDetails property
            if (pOutputNameValueMap != null && pOutputNameValueMap.size() >= 1) {
                assetTablePMDL = pOutputNameValueMap.get(getAssetTableDiscountDetailsOutputName());

                DescriptionParserService descriptionParserService = getDescriptionParserService();
                Document doc = descriptionParserService.convertStringToDOM(assetTablePMDL);

                DiscountStructure discountStructure = null;
                Element discountStructureElement = doc.getDocumentElement();
                if (discountStructureElement != null) {
                    discountStructure = descriptionParserService
                            .getDiscountStructure(discountStructureElement);
                    List<DiscountDetail> disDetailsList = discountStructure.getDiscountDetails();
                    if (disDetailsList != null && disDetailsList.size() > 0) {
                        List<Element> giftDiscountDetailElements = null;
                        Document documentNode = null;
                        // Only details named gift are rebuilt, each in its own fresh document,
                        // before being turned back into rows.
                        for (DiscountDetail discountDetail : disDetailsList) {
                            if (null != discountDetail.getName() && discountDetail.getName().equals(GIFT)) {
                                if (null == giftDiscountDetailElements) {
                                    giftDiscountDetailElements = new ArrayList<Element>();
                                }
                                documentNode = getDescriptionBuilderService().createDocument();
                                Element discountDetailElement = getDescriptionBuilderService()
                                        .createDiscountDetail(documentNode, discountDetail);
                                giftDiscountDetailElements.add(discountDetailElement);
                                // Every gift detail writes its autoRemove value into the same
                                // control, so the last gift detail decides what the view shows.
                                // buildGiftDiscountDetailsPMDL writes one value to all details,
                                // which keeps them equal.
                                autoRemoveFromCartInfoElementState.setValue(discountDetail.getAttribute(AUTO_REMOVE));
                            }
                            // This runs for every detail in the list, not only gift ones, so the
                            // table value is replaced on each pass with the rows gathered so far.
                            // The last pass carries every gift detail. Before the first gift
                            // detail the element list is null and the rows come back null.
                            List<AssetModel> assetModels = getAssetModels(giftDiscountDetailElements, GIFT);
                            assetTableElementState.setValue(assetModels);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            if (isLoggingError()) {
                logError(mResourceBundle.getString("translator.error.reverseTranslationError"), e);
            }
            // add non fatal error message
            Map promoPropertiesMap = (Map) pItemPropertyInfo;
            String pmdl = (String) promoPropertiesMap.get("pmdlRule");
            List errorList = new ArrayList();
            errorList.add(TranslatorUtils.getResourceErrorMessage("nonfatal_translator_error"));
            Map translatorErrorMap = new HashMap(1);
            translatorErrorMap.put("nonfatal_translator_error", errorList);
            List rawPmdlErrorList = new ArrayList();
            rawPmdlErrorList.add(pmdl);
            translatorErrorMap.put(RAW_PMDL_FORM, rawPmdlErrorList);

            return translatorErrorMap;
        }
    }

    /**
     * Builds the iterator PMDL for the View asset table.
     * 
     * @params passetTableElementState the Asset table element state to build the PMDL from.
     * @return the iterator PMDL, if there is one.
     * @exception TemplateException if an exception occurs while building the PMDL.
     */
    protected String buildIteratorPMDL(ElementState passetTableElementState) throws TemplateException {
        // One iterator per row, joined and wrapped in a single union; for example, two rows give
        // <union><iterator .../><iterator .../></union>. No rows or no iterators give an empty
        // string with no union tags.
        String iteratorPmdl = "";
        Element iteratorElement = null;
        List<AssetModel> assetModels = getAssetModels(passetTableElementState);
        try {
            if (null != assetModels) {
                for (AssetModel assetModel : assetModels) {
                    iteratorElement = createIteratorElement(assetModel);
                    if (null != iteratorElement) {
                        iteratorPmdl = iteratorPmdl
                                + getDescriptionBuilderService().convertElementToString(iteratorElement);
                    }
                }
                if (!iteratorPmdl.equals("")) {
                    iteratorPmdl = UNION_OPEN_TAG + iteratorPmdl + UNION_CLOSE_TAG;
                }
            }
            return iteratorPmdl;
        } catch (Exception e) {
            // Only the message of the caught exception is kept in the TemplateException.
            throw new TemplateException(e.getMessage());
        }
    }

    /**
     * Creates the iterator for a Product, Sku, or ContentGroup from information about an asset
     * available though a AssetModel object.
     * 
     * @param pData the AssetModel to build the iterator Element from. 
     * @return the Iterator Element for a Product, Sku, or ContentGroup.
     * @exception Exception if an exception occurs while building the Element.
     */
    protected Element createIteratorElement(AssetModel pData) throws Exception {

        DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();

        Document doc = descriptionBuilderService.createDocument();

        String iteratorName = UP_TO_AND_INCLUDING;

        Element iteratorElement = doc.createElement("iterator");
        iteratorElement.setAttribute(NAME, iteratorName);

        // The row quantity becomes the iterator's number. A null from parseNumber or a value of
        // zero is rejected. buildGiftDiscountDetailPMDL runs the same check, so both PMDL
        // properties carry the same validated quantity.
        Number number = this.parseNumber(pData.getQuantity());
        if (null == number || number.doubleValue() == 0) {
            throw new TemplateException(mResourceBundle.getString("nonZeroDecimalValidatorError"));
        }
        iteratorElement.setAttribute("number", number.toString());
        // Items are taken in ascending list price order, and the number sets how many of them the
        // iterator covers.
        iteratorElement.setAttribute("sort-by", "priceInfo.listPrice");
        iteratorElement.setAttribute("sort-order", ASCENDING);

        Element collectionName = doc.createElement(COLLECTION_NAME);
        // Child order is collection-name, element-name, element-quantity-property, with the
        // comparator appended last. The element name item is what the content group comparator's
        // item.auxiliaryData path refers to.
        collectionName.appendChild(collectionName.getOwnerDocument().createTextNode("items"));

        Element elementName = doc.createElement(ELEMENT_NAME);
        elementName.appendChild(elementName.getOwnerDocument().createTextNode(ITEM));

        Element elementQuantityProperty = doc.createElement(ELEMENT_QUANTITY_PROPERTY);
        elementQuantityProperty.appendChild(elementQuantityProperty.getOwnerDocument()
                .createTextNode(QUANTITY));

        iteratorElement.appendChild(collectionName);
        iteratorElement.appendChild(elementName);
        iteratorElement.appendChild(elementQuantityProperty);

        // The iterator is the root of its own document; the caller serializes only this element.
        doc.appendChild(iteratorElement);

        Element comparatorElement = null;

        // if the assetType is CONTENT_GROUP create the contentGroup Comparator,
        // otherwise for product, sku and category, create the regular comparator.
        // Category also needs to include children so they have to use "include" on the
        // root items property.
        if (null != pData.getAssetType()) {
            if (pData.getAssetType().equals(CONTENT_GROUP)) {
                comparatorElement = createContentGroupComparatorElement(pData.getAssetId(), iteratorElement);
            } else {
                comparatorElement = createComparatorElement(pData, iteratorElement);
            }
        }
        // Both comparator builders already append their element to iteratorElement. Appending the
        // same node again only moves it within its parent under DOM rules, so the comparator
        // appears once, after element-quantity-property.
        iteratorElement.appendChild(comparatorElement);

        return iteratorElement;
    }

    /**
     * Creates the comparator for products, skus, or categories from information about an asset
     * available though a AssetModel object.
     * 
     * @param pData the AssetModel to build the iterator Element from.
     * @param pNode the parent node the comparator should be appended to. 
     * @return the comparator Element for a Product, Sku, or Category.
     */
    protected Element createComparatorElement(AssetModel pData, Node pNode) {
        Document document = null;
        // pNode may be the Document itself, whose getOwnerDocument() returns null under DOM rules,
        // so the owning document is taken from whichever applies.
        if (pNode.getNodeType() == Node.DOCUMENT_NODE) {
            document = (Document) pNode;
        } else {
            document = pNode.getOwnerDocument();
        }

        if (null == pData) {
            return null;
        }
        String comparatorName = EQUALS;
        if (pData.getAssetType() != null && pData.getAssetType().equals(CATEGORY)) {
            comparatorName = INCLUDES;
        }
        Element comparatorElement = document.createElement("comparator");
        comparatorElement.setAttribute(NAME, comparatorName);
        pNode.appendChild(comparatorElement);

        // itemMap is keyed by asset type and gives the item property the asset id is compared
        // against. Each product, sku or category type used in the table needs an entry.
        String propertyName = (String) getItemMap().get(pData.getAssetType());

        Element valueElement = document.createElement("value");
        valueElement.appendChild(valueElement.getOwnerDocument().createTextNode(propertyName));

        comparatorElement.appendChild(valueElement);

        Element constantElement = document.createElement("constant");
        comparatorElement.appendChild(constantElement);

        String dataType = "java.lang.String";

        Element dataTypeElement = document.createElement("data-type");
        dataTypeElement.appendChild(dataTypeElement.getOwnerDocument().createTextNode(dataType));
        constantElement.appendChild(dataTypeElement);

        // The asset id is the single string value of a java.lang.String constant. The mapped
        // property is tested against exactly that id, with equals, or with includes for
        // categories.
        String[] values = new String[1];
        values[0] = pData.getAssetId();
        List<Element> elements = getDescriptionBuilderService().createStringValueElements(
                constantElement, values);
        if (elements != null) {
            for (Element element : elements) {
                constantElement.appendChild(element);
            }
        }

        return comparatorElement;
    }
    
    /**
     * Creates the comparator for the content group from the repository id of the contentGroup.
     * 
     * @param pContentGroupId
     * @param pNode
     * @throws RepositoryException
     * @throws PromotionException 
     */
    protected Element createContentGroupComparatorElement(String pContentGroupId, Node pNode)
        throws RepositoryException, PromotionException {
        // A null id, or a group that cannot be found, yields a null comparator, logged at debug
        // level only.
        if (null == pContentGroupId) {
            if (isLoggingDebug()) {
                logDebug("pContentGroupId is null");
            }
            return null;
        }
        Document document = null;
        // Same owner-document rule as in createComparatorElement.
        if (pNode.getNodeType() == Node.DOCUMENT_NODE) {
            document = (Document) pNode;
        } else {
            document = pNode.getOwnerDocument();
        }

        RepositoryItemGroup contentGroup = getDescriptionBuilderService().getCatalogContentGroup(pContentGroupId);
        if(null == contentGroup) {
            if (isLoggingDebug()) {
                logDebug(MessageFormat.format(mResourceBundle.getString("translator.error.nullContentGroup"),
                         pContentGroupId));
            }
            return null;
        }
        String groupName = contentGroup.getGroupName();
        String repViewName = contentGroup.getRepositoryViewName();
        String propertyNameRef = null;
        
        // The group's repository view picks the reference path. A group named Summer on the
        // product view gives item.auxiliaryData.productRef.Summer; on the sku view it gives
        // item.auxiliaryData.catalogRef.Summer. The comparator then tests that path for equality
        // with the Boolean constant true.
        if(repViewName.equals(PRODUCT) || isSubTypeAsset(PRODUCT_CATALOG_PREFIX + PRODUCT, repViewName)) {
            propertyNameRef = "item.auxiliaryData.productRef.";
        } else if(repViewName.equals("sku") || isSubTypeAsset(PRODUCT_CATALOG_PREFIX + "sku", repViewName)) {
            propertyNameRef = "item.auxiliaryData.catalogRef.";
        }
        propertyNameRef += groupName;

        Element comparatorElement = document.createElement(COMPARATOR);
        comparatorElement.setAttribute(NAME, EQUALS);
        pNode.appendChild(comparatorElement);

        Element valueElement = document.createElement(VALUE);
        valueElement.appendChild(valueElement.getOwnerDocument().createTextNode(propertyNameRef));

        comparatorElement.appendChild(valueElement);

        Element constant = getDescriptionBuilderService().createConstantTag(comparatorElement);
        Element stringValue = constant.getOwnerDocument().createElement(STRING_VALUE);
        stringValue.appendChild(stringValue.getOwnerDocument().createTextNode(TRUE));
        constant.appendChild(stringValue);

        getDescriptionBuilderService().createDataTypeTag("java.lang.Boolean", constant);

        return comparatorElement;
    }


    /**
     * Translates the asset table data and the autoRemove radio button groups into a gift
     * discountDetails PMDL string.
     * 
     * @param pAssetTableElementState ElementState of the View asset table data.
     * @param pAutoRemoveFromCartInfoElementState ElementState of the autoRemove radio button group.
     * @return the gift details PMDL, if it could be built.
     * @exception TemplateException
     *                if an exception occurs during the construction of the PMDL.
     */
    protected String buildGiftDiscountDetailsPMDL(ElementState pAssetTableElementState,
            ElementState pAutoRemoveFromCartInfoElementState) throws TemplateException {
        // Both states are required; a missing one ends the translation here rather than yielding a
        // partial PMDL.
        if (null == pAssetTableElementState || null == pAutoRemoveFromCartInfoElementState) {
            throw new TemplateException(mResourceBundle.getString("translator.error.discountDetailsPmdlNullParams"));
        }
        String pmdl = "";

        try {
            List<AssetModel> assetModels = getAssetModels(pAssetTableElementState);
            // Each row's discountDetail is concatenated with no wrapper, unlike the iterators,
            // which are wrapped in a union. The same auto-remove value goes to every row. No rows
            // gives an empty string.
            if (null != assetModels) {
                for (AssetModel assetModel : assetModels) {
                    pmdl += buildGiftDiscountDetailPMDL(assetModel,
                            (String) pAutoRemoveFromCartInfoElementState.getValue());
                }
            }
            return pmdl;
        } catch (Exception e) {
            throw new TemplateException(mResourceBundle.getString("translator.error.discountDetailsPmdl"), e);
        }
    }
    
    /**
     * Builds the individual discountDetail PMDL for the Gift Promotion.
     * @param pAssetModel
     *     the data about the particular asset selected by the Merchandiser.
     * @param pAutoRemove
     *     the autoRemove property value for each discountDetail PMDL. This whole collection of information
     *     is passed in for each discountDetail PMDL so the promotion can potentially be set up
     *     to either autoRemove or not autoRemove all the items in the Gift Promotion.
     * @return
     *     the complete PMDL string for one discountDetail.
     * @throws TemplateException
     */
    protected String buildGiftDiscountDetailPMDL(AssetModel pAssetModel, String pAutoRemove)
    throws TemplateException {
        // A null row or a null auto-remove value gives no PMDL.
        if (null == pAssetModel  || null == pAutoRemove) {
            return "";
        }

        DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();

        Document documentNode = descriptionBuilderService.createDocument();
        Element discountDetailElement = null;
        String discountDetailPmdl = "";

        try {
            // A row without an asset id contributes an empty string.
            if (pAssetModel.getAssetId() != null) {
                DiscountDetail giftDetail = new DiscountDetail();
                if (pAssetModel.getAssetId() != null) {
                    giftDetail.setName(GIFT);
                    giftDetail.addAttribute(GIFT_DETAIL, pAssetModel.getAssetId());
                    if(pAssetModel.getAssetType().equals(CONTENT_GROUP)) {
                        RepositoryItemGroup contentGroup = 
                            getDescriptionBuilderService().getCatalogContentGroup(pAssetModel.getAssetId());
                        String contentGroupName = "";
                        if(null != contentGroup) {
                            contentGroupName = contentGroup.getGroupName();
                        }
                        // For content groups a second giftDetail attribute carrying the group name
                        // follows the id. On the way back, getAssetModels(List, String) keeps the
                        // last giftDetail it reads as the asset id. It treats that value as a
                        // group name and recovers the repository id by looking up the file
                        // <name>.properties, so the name written here has to match the group's
                        // file name.
                        giftDetail.addAttribute(GIFT_DETAIL, contentGroupName);
                        // The gift type stored for a content group names its kind rather than
                        // contentGroup; reverse translation maps both kinds back to contentGroup.
                        giftDetail.addAttribute(GIFT_TYPE, getContentGroupType(pAssetModel.getAssetId()));
                    } else {
                        giftDetail.addAttribute(GIFT_TYPE, pAssetModel.getAssetType());
                    }
                    Number number = this.parseNumber(pAssetModel.getQuantity());
                    if (null == number || number.doubleValue() == 0) {
                        throw new TemplateException(mResourceBundle.getString("nonZeroDecimalValidatorError"));
                    }
                    giftDetail.addAttribute(QUANTITY, number.toString());
                    giftDetail.addAttribute(AUTO_REMOVE, pAutoRemove);
                }

                if (isLoggingDebug()) {
                    logDebug("discountDetails == " + giftDetail);
                }
                discountDetailElement = descriptionBuilderService.createDiscountDetail(documentNode, giftDetail);
                discountDetailPmdl = descriptionBuilderService.convertElementToString(discountDetailElement);
            }
            return discountDetailPmdl;
        } catch (Exception e) {
            if (isLoggingError()) {
                logError(mResourceBundle.getString("translator.error.discountStructurePmdl"),
                        e);
            }
            throw new TemplateException(mResourceBundle.getString("template.error.propertiesErrorLogNoParam"), e);
        }
    }
    
    /**
     * Maps a content group to productContentGroup or skuContentGroup from its repository view,
     * counting subtypes of product and sku. Returns null for a null or empty id, an unknown group
     * or any other view; repository failures become TemplateException.
     */
    protected String getContentGroupType(String pContentGroupId) throws TemplateException, PromotionException {
        try {
            if(null == pContentGroupId || pContentGroupId.equals("")) {
                return null;
            }
            String contentGroupType = null;
            RepositoryItemGroup contentGroup = 
                getDescriptionBuilderService().getCatalogContentGroup(pContentGroupId);
            if(null == contentGroup) {
                if (isLoggingDebug()) {
                    logDebug(MessageFormat.format(mResourceBundle.getString("translator.error.nullContentGroup"),
                             pContentGroupId));
                }
                return null;
            }
            
            String repViewName = contentGroup.getRepositoryViewName();
            
            // The full type name is the catalog path plus the item type, for example
            // /atg/commerce/catalog/ProductCatalog:product. The product check runs first, so a
            // view matching both is treated as a product group.
            if(repViewName.equals("product") || isSubTypeAsset(PRODUCT_CATALOG_PREFIX + "product", repViewName)) {
                contentGroupType = PRODUCT_CONTENT_GROUP;

            } else if(repViewName.equals("sku") || isSubTypeAsset(PRODUCT_CATALOG_PREFIX + "sku", repViewName)) {
                contentGroupType = SKU_CONTENT_GROUP;
            }

            return contentGroupType;
        } catch (RepositoryException re) {
            if (isLoggingError()) {
                logError(mResourceBundle.getString("translator.error.invalidContentGroup"));
            }
            throw new TemplateException(mResourceBundle.getString("template.error.propertiesErrorLogNoParam"), re);
        }

    }

    /**
     * Checks if the pSubType is the sub type of the asset referenced by the pBaseType
     * 
     * @param pBaseType the baseType
     * @param pSubType the sub type
     * @return true if baseType is parent or self, otherwise false
     */
    private boolean isSubTypeAsset(String pBaseType, String pSubType) throws RepositoryException {
        // Null or empty names never match. Otherwise pSubType must equal the item type of one of
        // the descriptors returned for pBaseType.
        if (pBaseType != null && pSubType != null && !"".equals(pBaseType) && !"".equals(pSubType)) {
            List<TypeDescriptor> assetSubTypes = ServiceUtils.getSubTypeNamesForFullType(pBaseType, true);
            for (TypeDescriptor assetTypeDescriptor : assetSubTypes) {
                if (assetTypeDescriptor.getItemType().equals(pSubType)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Extracts the data from the View Asset table from an ElementState.
     * 
     * @param pAssetTableElementState contains the table data.
     * @return
     *    a list of AssetModel instances, each one represents a row from the View Asset Table.
     */
    protected List<AssetModel> getAssetModels(ElementState pAssetTableElementState) {
        List<AssetModel> assetModels = null;
        // Returns null, not an empty list, when the value is not a Collection or holds no
        // AssetModel; other entries are skipped. Callers treat null as an empty table.
        Object assetTableUserInput = pAssetTableElementState.getValue();
        if (null != assetTableUserInput && assetTableUserInput instanceof Collection) {
            Collection<?> col = (Collection<?>)assetTableUserInput;
            Iterator<?> it = col.iterator();
            Object obj;
            AssetModel assetModel;
            while (it.hasNext()) {
                  obj = it.next();
                  if (obj instanceof AssetModel) { 
                  assetModel = (AssetModel) obj;
                  if(null == assetModels) {
                      assetModels = new ArrayList<AssetModel>();
                  }
                  assetModels.add(assetModel);
                  }
                }
        }
        return assetModels;
    }
    

    /**
     * Extracts the data from the discountDetails PMDL string.
     * 
     * @param pDiscountDetailsElements List of Elements comprising the discountDetails PMDL string.
     * @param pDiscountDetailName the discountStructure name.
     * @return the asset table data in the form of a list of AssetModel instances, each one representing
     *         one row of the View Asset Table.
     * @exception TemplateException 
     *         if there is a problem extracting the data from the PMDL.
     */
    protected List<AssetModel> getAssetModels(List<Element> pDiscountDetailsElements, String pDiscountDetailName) throws TemplateException {
        List<AssetModel> assetModels = null;
        AssetModel assetModel = null;
        try {
            if (null != pDiscountDetailsElements) {
                for (Element discountDetail : pDiscountDetailsElements) {
                    if (discountDetail.getAttribute(NAME).equals(pDiscountDetailName)) {
                        assetModel = null;
                        NodeList attributes = discountDetail.getChildNodes();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            if (null == assetModel) {
                                assetModel = new AssetModel();
                            }
                            // Every child node of a detail is cast to Element, so any other child
                            // node kind ends in a TemplateException.
                            Element attribute = (Element) attributes.item(i);
                            String attributeName = attribute.getAttribute(NAME);
                            // Children without a name attribute are ignored. The quantity is
                            // parsed only to validate it, and zero is accepted here. The stored
                            // value is the localized form of the raw string.
                            if (!"".equals(attributeName)) {
                                if (attributeName.equals(GIFT_TYPE)) {
                                    assetModel.setAssetType(attribute.getAttribute(VALUE));
                                } else if (attributeName.equals(GIFT_DETAIL)) {
                                    assetModel.setAssetId(attribute.getAttribute(VALUE));
                                } else if (attributeName.equals(QUANTITY)) {
                                    String value = attribute.getAttribute(VALUE);
                                    Number number = parseNumber(value);
                                    if (null == number) {
                                        throw new TemplateException(mResourceBundle.getString("decimalValidatorError"));
                                    } else {
                                        assetModel.setQuantity(localizeStringNumber(value));
                                    }
                                }
                            }
                            // The row and the list are created together on the first child. A
                            // matching detail with no children adds no row, and a non-null row
                            // always has a list to go into.
                            if (null == assetModels) {
                                assetModels = new ArrayList<AssetModel>();
                            }
                        }
                        if (null != assetModel) {
                            assetModels.add(assetModel);
                        }
                    }
                }
            }
            if (null != assetModels) {                
                for (AssetModel model : assetModels) {
                    String repositoryPath = getRepositoryPath(model.getAssetType());
                    if (null != model.getAssetType() && !"".equals(repositoryPath)) {   
                        // Both stored content group types map back to the single view type
                        // contentGroup. The id read from the PMDL is the group name: a group named
                        // Summer is looked up by filename Summer.properties in the contentGroup
                        // view. The first hit supplies the repository id and the URI, and the name
                        // becomes the display name. With no hit the row keeps the name as its id
                        // and gets no URI or display name.
                        if (model.getAssetType().equals(SKU_CONTENT_GROUP) || model.getAssetType().equals(PRODUCT_CONTENT_GROUP)) {
                            model.setAssetType(CONTENT_GROUP);
                            QueryBuilder qBuilder = getContentRepository().getView(CONTENT_GROUP).getQueryBuilder();
                            QueryExpression property = qBuilder.createPropertyQueryExpression(FILENAME);
                            QueryExpression value = qBuilder.createConstantQueryExpression(model.getAssetId() + PROPERTIES);
                            Query query = qBuilder.createComparisonQuery(property, value, QueryBuilder.EQUALS);
                            RepositoryItem[] items = getContentRepository().getView(CONTENT_GROUP).executeQuery(query);
                            RepositoryItem contentGroupItem = null;
                            if (null != items && items.length > 0) {
                                contentGroupItem = items[0];
                            }
                            if (null != contentGroupItem) {
                                String assetId = contentGroupItem.getRepositoryId();
                                model.setAssetDisplayName(model.getAssetId());
                                model.setAssetURI(AssetUtils.createAssetURI(contentGroupItem));
                                model.setAssetId(assetId);
                            }
                        } else {
                            // Other types are resolved in the repository mapped to the type in
                            // assetTypeToRepositoryPathMap. If the item is missing, the row keeps
                            // its id but gets no display name or URI.
                            RepositoryItem repItem = getRepositoryItem(model.getAssetId(),
                                    getRepository(repositoryPath), model.getAssetType());
                            if (null != repItem) {
                                model.setAssetDisplayName(repItem.getItemDisplayName());
                                model.setAssetURI(AssetUtils.createAssetURI(repItem));
                            }
                        }
                    }
                }
            }
            return assetModels;
        } catch (Exception e) {
            if (isLoggingError()) {
                logError(e);
            }
            throw new TemplateException(mResourceBundle.getString("template.error.propertiesErrorLogNoParam"), e);
        }
    }
    

    /**
     * Resolves asset type and asset id to RepositoryItem.
     * 
     * @param pId item to be fetched
     * @param pRepository where the item lives
     * @param pItemType type of repository item
     * @return a RepositoryItem object
     * @exception RepositoryException if a problem occurs while getting the item from the
     *                Repository
     */
    protected RepositoryItem getRepositoryItem(String pId, Repository pRepository, String pItemType)
            throws RepositoryException {
        RepositoryItem item = null;
        if (isLoggingDebug()) {
            logDebug("Attempting to resolve item: " + pId);
        }
        // Any null argument skips the lookup and returns null.
        if(null != pRepository && null != pId && null != pItemType) {
            item = pRepository.getItem(pId, pItemType);
        }
        return item;
    }
    
    /**
     * Returns the Repository of the specified item. An absolute or relative component path can be
     * provided. Note that if a relative path is provided, it's up to the caller to ensure the
     * method is called in a dynamo session.
     * 
     * @param pRepositoryPath the repository component path relative or absolute.
     * @return the repository of the specified item.
     */
    protected Repository getRepository(String pRepositoryPath) {
        // A null or empty path gives null; otherwise the path is resolved through the current
        // request.
        if(null != pRepositoryPath && !"".equals(pRepositoryPath)) {
            DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
            Repository rep = (Repository) request.resolveName(pRepositoryPath);
            return rep;
        }
        return null;

    }

    /**
     * Gets the component path for a Repository by asset type from a Map with assetType as a key
     * and the component path as the value.
     * 
     * @param pItemType the asset type to get the component path for.
     * @return the component path based on the assetType, or null if it doesn't exist in the Map.
     */
    protected String getRepositoryPath(String pItemType) {
        // Returns null for a type with no entry; the map has to be set before use.
        String repositoryPath = (String)getAssetTypeToRepositoryPathMap().get(pItemType);
        return repositoryPath;
    }
    
    /**
     * Resolves asset id to RepositoryItem.
     * 
     * @param pId item to be fetched
     * @param pRepository where the item lives
     * @param pItemType type of repository item
     * @return a RepositoryItem object
     * @exception RepositoryException if a problem occurs while getting the item from the Repository
     */
    protected RepositoryItem resolveId(String pId, Repository pRepository, String pItemType)
            throws RepositoryException {
        RepositoryItem item = null;
        if (isLoggingDebug()) {
            logDebug("Attempting to resolve item: " + pId);
        }
        // Unlike getRepositoryItem, no argument is checked here.
        item = pRepository.getItem(pId, pItemType);
        return item;
    }

}
