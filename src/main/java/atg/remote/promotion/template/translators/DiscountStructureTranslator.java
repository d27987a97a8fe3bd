package atg.remote.promotion.template.translators;

import atg.commerce.pricing.CalculatorInfo;
import atg.commerce.pricing.CalculatorInfoProvider;
import atg.commerce.pricing.PricingModelProperties;
import atg.commerce.pricing.definition.DiscountDetail;
import atg.commerce.pricing.definition.DiscountStructure;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.i18n.LocaleTools;
import atg.nucleus.ServiceException;
import atg.remote.promotion.template.model.AssetModel;
import atg.remote.promotion.template.model.DataItem;
import atg.remote.promotion.template.model.DataItemListHolder;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.UserInputData;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * Maps the presence of an discount structure PMDL string to discount data
 * input widgets, such as a data grid that shows discount details.
 */
public class DiscountStructureTranslator extends BaseTranslator
    implements MultiElementTranslator {

    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/DiscountStructureTranslator.java#4 $$Change: 1179550 $";
    
    /**
     * Key used in the error map returned by
     * <code>reverseTranslateOutputValues</code> to carry the raw
     * discount structure PMDL when it could not be parsed.
     */
    public static final String RAW_PMDL_FORM = "show_rawPmdl_form";
    
    /** String identifying item type of shipping discount */
    private static String SHIPPING_DISCOUNT = "Shipping Discount";

    /** adjuster element name */
    protected String mAdjusterInputName = "adjuster";

    /**
     * Returns the <code>adjuster</code> element's input name.
     * @return the input name of the <code>adjuster</code> element
     **/
    public String getAdjusterInputName() {
        return mAdjusterInputName;
    }

    /**
     * Sets the <code>adjuster</code> element's input name.
     * @param pAdjusterInputName the input name of the <code>adjuster</code> element
     **/
    public void setAdjusterInputName(String pAdjusterInputName) {
        mAdjusterInputName = pAdjusterInputName;
    }

    /** Discount type element name */
    protected String mDiscountTypeInputName = "discountType";

    /**
     * Returns the <code>discountType</code> element's input name.
     * @return the input name of the <code>discountType</code> element
     **/
    public String getDiscountTypeInputName() {
        return mDiscountTypeInputName;
    }

    /**
     * Sets the <code>discountType</code> element's input name.
     * @param pDiscountTypeInputName the input name of the <code>discountType</code> element
     **/
    public void setDiscountTypeInputName(String pDiscountTypeInputName) {
        mDiscountTypeInputName = pDiscountTypeInputName;
    }

    /** calculator Type element name */
    protected String mCalculatorTypeInputName = "calculatorType";

    /**
     * Returns the <code>calculatorType</code> element's input name.
     * @return the input name of the <code>calculatorType</code> element
     **/
    public String getCalculatorTypeInputName() {
        return mCalculatorTypeInputName;
    }

    /**
     * Sets the <code>calculatorType</code> element's input name.
     * @param pCalculatorTypeInputName the input name of the <code>calculatorType</code> element
     **/
    public void setCalculatorTypeInputName(String pCalculatorTypeInputName) {
        mCalculatorTypeInputName = pCalculatorTypeInputName;
    }

    /** DiscountDataGrid element name */
    protected String mDiscountDataGridInputName = "discountDataGrid";

    /**
     * Returns the <code>discountDataGrid</code> element's input name.
     * @return the input name of the <code>discountDataGrid</code> element
     **/
    public String getDiscountDataGridInputName() {
        return mDiscountDataGridInputName;
    }

    /**
     * Sets the <code>discountDataGrid</code> element's input name.
     * @param pDiscountDataGridInputName the input name of the <code>discountDataGrid</code> element
     **/
    public void setDiscountDataGridInputName(String pDiscountDataGridInputName) {
        mDiscountDataGridInputName = pDiscountDataGridInputName;
    }

    /** Asset Table element name */
    protected String mAssetTableInputName = "assetTableData";

    /**
     * Returns the <code>assetTable</code> element's input name.
     * @return the input name of the <code>assetTable</code> element
     **/
    public String getAssetTableInputName() {
        return mAssetTableInputName;
    }

    /**
     * Sets the <code>assetTable</code> element's input name.
     * @param pAssetTableInputName the input name of the <code>assetTable</code> element
     **/
    public void setAssetTableInputName(String pAssetTableInputName) {
        mAssetTableInputName = pAssetTableInputName;
    }

    /** Auto Remove From Cart information */
    protected String mAutoRemoveFromCartInfoInputName = "autoRemoveFromCartRBG";

    /**
     * Returns the <code>autoRemoveFromCartInfo</code> label's input name.
     * @return the input name of the <code>autoRemoveFromCartInfo</code> label
     **/
    public String getAutoRemoveFromCartInfoInputName() {
        return mAutoRemoveFromCartInfoInputName;
    }

    /**
     * Sets the <code>autoRemoveFromCartInfo</code> element's input name.
     * @param pAutoRemoveFromCartInfoInputName the input name of the <code>autoRemoveFromCartInfo</code> label
     **/
    public void setAutoRemoveFromCartInfoInputName(String pAutoRemoveFromCartInfoInputName) {
        mAutoRemoveFromCartInfoInputName = pAutoRemoveFromCartInfoInputName;
    }

    /** discountStructure output name */
    protected String mDiscountStructureOutputName = "discountStructure";

    /**
     * Returns the <code>discountStructure</code> property's output name.
     * @return the output name of the <code>discountStructure</code> property
     **/
    public String getDiscountStructureOutputName() {
        return mDiscountStructureOutputName;
    }

    /**
     * Sets the <code>discountStructure</code> property's output name.
     * @param pDiscountStructureOutputName the output name of the <code>discountStructure</code> property
     **/
    public void setDiscountStructureOutputName(String pDiscountStructureOutputName) {
        mDiscountStructureOutputName = pDiscountStructureOutputName;
    }

    /** endDiscountStructure output name */
    protected String mEndDiscountStructureOutputName = "endDiscountStructure";

    /**
     * Returns the <code>endDiscountStructure</code> property's output name.
     * @return the output name of the <code>endDiscountStructure</code> property
     **/
    public String getEndDiscountStructureOutputName() {
        return mEndDiscountStructureOutputName;
    }

    /**
     * Sets the <code>endDiscountStructure</code> property's output name.
     * @param pEndDiscountStructureOutputName the output name of the <code>endDiscountStructure</code> property
     **/
    public void setEndDiscountStructureOutputName(String pEndDiscountStructureOutputName) {
        mEndDiscountStructureOutputName = pEndDiscountStructureOutputName;
    }

    /** Boolean indicating whether useMaximumFractionDigits should be used for band values */
    protected boolean mUseMaximumFractionDigitsBand = false;
    
    /**
     * Returns a <code>boolean</code> determining whether useMaximumFractionDigits
     * should be used for band values
     *
     */
    public boolean isUseMaximumFractionDigitsBand() {
        return mUseMaximumFractionDigitsBand;
    }
    /**
     * Set the <code>boolean</code> determining whether useMaximumFractionDigits
     * should be used for band values
     *
     */
    public void setUseMaximumFractionDigitsBand(boolean pUseMaximumFractionDigitsBand) {
        mUseMaximumFractionDigitsBand = pUseMaximumFractionDigitsBand;
    }

    
    /** Boolean indicating whether useMaximumFractionDigits should be used for adjuster values */
    protected boolean mUseMaximumFractionDigitsAdjuster = false;
    
    /** Map containing setting of decimalFormat for various fields of discount details datagrid */
    protected Map<String, String> mNumberFormatMap;

    /**
     * Returns a <code>boolean</code> determining whether useMaximumFractionDigits
     * should be used for adjuster values
     *
     */
    public boolean isUseMaximumFractionDigitsAdjuster() {
        return mUseMaximumFractionDigitsAdjuster;
    }
    /**
     * Set the <code>boolean</code> determining whether useMaximumFractionDigits
     * should be used for adjuster values
     *
     */
    public void setUseMaximumFractionDigitsAdjuster(boolean pUseMaximumFractionDigitsAdjuster) {
        mUseMaximumFractionDigitsAdjuster = pUseMaximumFractionDigitsAdjuster;
    }
    /**
     * Returns the <code>Map</code> containing setting of decimalFormat for various
     * fields of discount details datagrid
     *
     */
    public Map<String, String> getNumberFormatMap() {
        return mNumberFormatMap;
    }
    /**
     * Sets the <code>Map</code> containing setting of decimalFormat for various
     * fields of discount details datagrid
     *
     */
    public void setNumberFormatMap(Map<String, String> pNumberFormatMap) {
        mNumberFormatMap = pNumberFormatMap;
    }
    

    /** discountStructure 'adjuster' key name */
    protected String mAdjusterKeyName = "adjuster";

    /**
     * Returns the String key name of the 'adjuster' in the discount details
     * data grid.
     *
     */
    public String getAdjusterKeyName() {
        return mAdjusterKeyName;
    }
    /**
     * Sets the String key name of the 'adjuster' in the discount details
     * data grid.
     *
     */
    public void setAdjusterKeyName(String pAdjusterKeyName) {
        mAdjusterKeyName = pAdjusterKeyName;
    }

    /** discountStructure 'band' key name */
    protected String mBandKeyName = "band";

    /**
     * Returns the String key name of the 'band' in the discount details
     * data grid.
     *
     */
    public String getBandKeyName() {
        return mBandKeyName;
    }
    /**
     * Sets the String key name of the 'band' in the discount details
     * data grid.
     *
     */
    public void setBandKeyName(String pBandKeyName) {
        mBandKeyName = pBandKeyName;
    }
    
    /** The injected PricingModelProperties. */
    protected PricingModelProperties mPricingModelProperties;

    /**
     * Returns the <code>PricingModelProperties</code> used to look up
     * pricing model property names of the promotion.
     *
     * @return the <code>PricingModelProperties></code>
     */
    public PricingModelProperties getPricingModelProperties() {
        return mPricingModelProperties;
    }

    /**
     * Set the <code>PricingModelProperties</code> used to look up
     * pricing model property names of the promotion.
     *
     * @param pPricingModelProperties the <code>PricingModelProperties</code>
     */
    public void setPricingModelProperties(PricingModelProperties pPricingModelProperties) {
        mPricingModelProperties = pPricingModelProperties;
    }

    /**
     * Attribute for default Discount Type. The default type is the
     * attribute's default value or the value set via the {@link
     * #setDefaultDiscountType} method.
     */

    protected String mDefaultDiscountType = "amountOff";

    /**
     * Returns the value used as the default Discount type.
     *
     * @return the <code>String</code>
     */
    public String getDefaultDiscountType() {
        return mDefaultDiscountType;
    }

    /**
     * Sets the value to be used as the default Discount Type.
     *
     * @param defaultDiscountType the <code>String</code>
     */
    public void setDefaultDiscountType(String defaultDiscountType) {
        mDefaultDiscountType = defaultDiscountType;
    }

    /**
     * Attribute for default Calculator Type. The default type is the
     * attribute's default value or the value set via the {@link
     * #setDefaultCalculatorType} method.
     */

    protected String mDefaultCalculatorType = "standard";

    /** injected DescriptionBuilderService**/
    protected DescriptionBuilderService mDescriptionBuilderService;

    /** injected DescriptionParserService**/
    protected DescriptionParserService mDescriptionParserService;

    /** injected AssetTableTranslator**/
    protected AssetTableTranslator mAssetTableTranslator;

    /**
     * Returns the value used as the default Calculator type.
     *
     * @return the <code>String</code>
     */
    public String getDefaultCalculatorType() {
        return mDefaultCalculatorType;
    }

    /**
     * Sets the value to be used as the default Calculator Type.
     *
     * @param pCalculatorType the <code>String</code>
     */
    public void setDefaultCalculatorType(String pCalculatorType) {
        mDefaultCalculatorType = pCalculatorType;
    }

    /**
     * Get the injected DescriptionBuilderService.
     *
     * @return the <code>DescriptionBuilderService</code>
     */
    public DescriptionBuilderService getDescriptionBuilderService() {
        return mDescriptionBuilderService;
    }
    /**
     * Set the injected DescriptionBuilderService.
     *
     */
    public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService) {
        mDescriptionBuilderService = pDescriptionBuilderService;
    }

    /**
     * Get the injected DescriptionParserService
     *
     * @return the <code>DescriptionParserService</code>
     */
    public DescriptionParserService getDescriptionParserService() {
        return mDescriptionParserService;
    }
    /**
     * Set the injected DescriptionParserService.
     *
     */
    public void setDescriptionParserService(DescriptionParserService pDescriptionParserService) {
        mDescriptionParserService = pDescriptionParserService;
    }

    /**
     * Get the injected AssetTableTranslator.
     *
     * @return the <code>AssetTableTranslator</code>
     */
    public AssetTableTranslator getAssetTableTranslator() {
        return mAssetTableTranslator;
    }

    /**
     * Set the injected AssetTableTranslator.
     *
     */
    public void setAssetTableTranslator(AssetTableTranslator pAssetTableTranslator) {
        mAssetTableTranslator = pAssetTableTranslator;
    }

    /**
     * Resource bundle var for i18n
     */
    protected String mResourceBundleName = null;

    /**
     * Returns the resource bundle name.
     *
     * @return the <code>String</code> for  the resource bundle name
     */
    public String getResourceBundleName() {
        return mResourceBundleName;
    }

    /**
     * Resource bundle var for i18n
     */
    public void setResourceBundleName(String pResourceBundleName) {
        mResourceBundleName = pResourceBundleName;
    }

    /*
     * The resource bundle for the translator.
     */
    protected ResourceBundle mResourceBundle = null;
    /**
     * Fetches the bundle again on every call so messages follow the locale of the current request.
     * Without a bundle name, whatever bundle is already cached is returned, which may be null.
     */
    public ResourceBundle getResourceBundle() {
        String name = getResourceBundleName();
        if (name != null) {
            return LayeredResourceBundle.getBundle(name, ServletUtil.getUserLocale());
        }
        return mResourceBundle;
    }

    /**
     * Start the service and load the resource bundle for the user's locale.
     * @exception ServiceException thrown by superclass
     */
    public void doStartService() throws ServiceException {
        // Loads the bundle once at startup. getResourceBundle still fetches it again per request,
        // so this copy only serves callers that read the field directly.
        super.doStartService();
        String name = getResourceBundleName();
        if (name != null) {
            mResourceBundle = LayeredResourceBundle.getBundle(name, ServletUtil.getUserLocale());
        }
    }


    /**
     * Translates the input values (form inputs) into discount structure
     * PMDL and stores it in the output name/value map.
     *
     * @param pInputNameElementStateMap a mapping of input names (the keys)
     * to a list of values to display
     * @param pOutputNameValueMap a mapping of output names (the keys) to the
     * <code>String</code> PMDL values that are filled in
     * @param pItemPropertyInfo a mapping of item's property (the keys) and
     * values associated with those properties
     * @param pAttributes a mapping of attribute names (the keys) of the configuration
     * and <code>String</code> values that appear in the configuration file
     * @return always <code>null</code>
     */
    public Map<String, List<Object>> translateInputValues(Map<String, ElementState> pInputNameElementStateMap,
                                           Map<String, String> pOutputNameValueMap,
                                           Object pItemPropertyInfo,
                                           Map<String, String> pAttributes)
        throws TemplateException {
        if (isLoggingDebug()) {
            logDebug("translateInputValues()");
        }
        // Both maps are required. The output map receives the generated PMDL, and the input map
        // supplies every form value.
        if (pInputNameElementStateMap == null) {
            if (isLoggingError()) {
                logError(getResourceBundle().getString("template.error.nullInputMap"));
            }
            throw new TemplateException(getResourceBundle().getString("template.error.propertiesErrorLogNoParam"));
        }

        if (pOutputNameValueMap == null) {
            if (isLoggingError()) {
                logError(getResourceBundle().getString("template.error.nullOutputMap"));
            }
            throw new TemplateException(getResourceBundle().getString("template.error.propertiesErrorLogNoParam"));
        }

        ElementState adjusterElementState = pInputNameElementStateMap.get(getAdjusterInputName());
        ElementState dataGridElementState = pInputNameElementStateMap.get(getDiscountDataGridInputName());
        ElementState discountTypeElementState = pInputNameElementStateMap.get(getDiscountTypeInputName());
        ElementState calculatorTypeElementState = pInputNameElementStateMap.get(getCalculatorTypeInputName());
        ElementState assetTableElementState = pInputNameElementStateMap.get(getAssetTableInputName());
        ElementState autoRemoveFromCartElementState = pInputNameElementStateMap.get(getAutoRemoveFromCartInfoInputName());
        
        String giftDiscountDetailsPMDL = "";

        // The gift discount details are built when either the asset table or the auto-remove
        // element is on the form. The other element may be null when passed to the builder.
        if((null!=assetTableElementState) || (null!=autoRemoveFromCartElementState)){
            giftDiscountDetailsPMDL = getAssetTableTranslator().buildGiftDiscountDetailsPMDL(assetTableElementState, autoRemoveFromCartElementState);
        }
        
        // Stays null when the grid is missing or has no rows. No details are then set on the
        // structure.
        List<DiscountDetail> discountDetails = null;

        Object datagridData = null;
        if (dataGridElementState != null) {
            datagridData = dataGridElementState.getValue();
            if (datagridData != null) {
                UserInputData data = (UserInputData) datagridData;
                // An empty row list counts the same as no grid, so no discount details are
                // produced.
                if ((data.getUserInput() != null) && (data.getUserInput().size() > 0)) {
                    discountDetails = new ArrayList<DiscountDetail>();
                    List<DataItemListHolder> rowDataList = data.getUserInput();
                     for (DataItemListHolder rowData : rowDataList) {
                        DiscountDetail discountDetail = new DiscountDetail();
                        List<DataItem> fields = rowData.getDataList();
                        // Each grid cell becomes one string attribute of the row's DiscountDetail,
                        // keyed by the cell name.
                        for (DataItem field : fields) {
                            if (isLoggingDebug()) {
                                logDebug("next field to add to details list == " + field);
                            }
                            LocaleTools localeTools = LocaleTools.getInstance();
                            String fieldValue;
                            // if "band", parse value with the band number format settings
                            if (field.getName().equals(getBandKeyName())) {
                                // Band and adjuster cells are parsed with their own format from
                                // the number format map, which must be set when the grid has such
                                // cells. The parsed Number is stored in its toString form, so a
                                // band entered as "1,000" in an English locale becomes "1000".
                                Number parsedNumber = parseNumber((String) field.getValue(), Boolean.valueOf(isUseMaximumFractionDigitsBand()),
                                                                  getNumberFormatMap().get(getBandKeyName()));
                                fieldValue = parsedNumber.toString();
                            }
                            // if "adjuster", parse value with the adjuster number format settings
                            else if (field.getName().equals(getAdjusterKeyName())) {
                                Number parsedNumber = parseNumber((String) field.getValue(), Boolean.valueOf(isUseMaximumFractionDigitsAdjuster()),
                                                                  getNumberFormatMap().get(getAdjusterKeyName()));
                                fieldValue = parsedNumber.toString();
                            }
                            else {
                                // Any other cell is only converted from its localized form, with
                                // no per-field number format.
                                fieldValue = localeTools.parseLocalizedString((String) field.getValue());
                            }
                            discountDetail.addAttribute(field.getName(), fieldValue);
                        }
                        discountDetails.add(discountDetail);
                    }
                    if (isLoggingDebug()) {
                        logDebug("discountDetails == " + discountDetails);
                    }
                }
            }
        }
        String discountType = null;
        String calculatorType = null;

        if (discountTypeElementState != null) {
            discountType = (String) discountTypeElementState.getValue();
        }

        // Each value is resolved in this order: the form element first, then the configuration
        // attribute of the same input name, then the configured default.
        if (discountType == null) {
            if (pAttributes != null) {
                discountType = pAttributes.get(getDiscountTypeInputName());
            }
            if (discountType == null) {
                discountType = getDefaultDiscountType();
            }
        }

        if (calculatorTypeElementState != null) {
            calculatorType = (String) calculatorTypeElementState.getValue();
        }
        // Same resolution order as the discount type: element, attribute, then default.
        if (calculatorType == null) {
            if (pAttributes != null) {
                calculatorType = pAttributes.get(getCalculatorTypeInputName());
            }
            if (calculatorType == null) {
                calculatorType = getDefaultCalculatorType();
            }
        }
        
        // In the gift case the discount type is forced to "fixedPrice", whatever the form or
        // defaults held. The gift is then priced through the adjuster set further down.
        if(!"".equals(giftDiscountDetailsPMDL)){
                        discountType = "fixedPrice";
        }
        // Both values normally have defaults. They can only be null here if a default was
        // configured as null.
        if ((calculatorType == null) || (discountType == null)) {
            StringBuilder sb = new StringBuilder(getResourceBundle().getString("translator.error.discountDetailsPmdlNullParams"));
            sb.append("calculatorType[").append(calculatorType).append("],  ");
            sb.append("discountType[").append(discountType).append("]");
            if (isLoggingError()) {
                logError(sb.toString());
            }
            throw new TemplateException(getResourceBundle().getString("template.error.propertiesErrorLogNoParam"));
        }
        
        // The calculator type can only be given at construction. The discount type and adjuster
        // are set afterwards.
        DiscountStructure discountStructure = new DiscountStructure(calculatorType);
        if (discountDetails != null) {
            discountStructure.setDiscountDetails(discountDetails);
        }
        discountStructure.setDiscountType(discountType);

        String adjusterString = null;
        
        if (adjusterElementState != null) {
            adjusterString = (String) adjusterElementState.getValue();
        }
        // The adjuster falls back to the configuration attribute but has no class default. It may
        // stay null.
        if (adjusterString == null) {
            if (pAttributes != null) {
                adjusterString = pAttributes.get(getAdjusterInputName());
            }
        }
        
        // In the gift case the adjuster is always "0", overriding any entered value. With the
        // "fixedPrice" type set above, the gift is priced at zero.
        if(!"".equals(giftDiscountDetailsPMDL)){
            adjusterString = "0";
        }
        
        // A null adjuster leaves the structure without one. In that case a "free" discount type is
        // also left unconverted.
        if (adjusterString != null) {
            adjusterString = adjusterString.trim();
            if (!adjusterString.equals("")) {
                // Validate the adjuster and set it on the discount structure.
                try {
                    // The first parse only validates the value. A non-numeric value is reported
                    // with the trimmed text in the message.
                    Double.parseDouble(adjusterString);
                    discountStructure.setAdjuster(Double.parseDouble(adjusterString));
                } catch (NumberFormatException nfe) {
                    // Adjuster is not a number.
                    throw new TemplateException(MessageFormat.format(getResourceBundle().getString("invalidNumberError"),
                                                                     adjusterString));
                }
                // A "free" discount type is stored as "fixedPrice" with an
                // adjuster of 0.
                if (discountStructure.getDiscountType().equals("free")) {
                    discountStructure.setDiscountType("fixedPrice");
                    // Any adjuster entered with "free" is discarded. For example, "free" with 5 is
                    // stored as "fixedPrice" with 0.0.
                    if (discountStructure.getAdjuster().doubleValue() != 0.0) {
                        discountStructure.setAdjuster(0.0);
                    }
                }
            }
            else {              
                // If adjuster is empty and discountType is "free" then also set
                // discountType to "fixedPrice" and adjuster to "0".    
                if (discountType.equals("free")) {
                    discountStructure.setDiscountType("fixedPrice");
                    discountStructure.setAdjuster(0.0);
                }
            }
        }

        if (isLoggingDebug()) {
            logDebug("Generated DiscountStructure: " + discountStructure);
        }
        
        DescriptionBuilderService descriptionBuilderService = getDescriptionBuilderService();
        Document documentNode = descriptionBuilderService.createDocument();
        Element discountStructureElement = null;
        String pmdl = null;
        // Any failure while building or serializing the element is wrapped in a TemplateException,
        // and no output is written.
        try {
            discountStructureElement = descriptionBuilderService.createDiscountStructure(documentNode, discountStructure);
            if(!"".equals(giftDiscountDetailsPMDL)){
              // The attribute is added to the element before serialization so it appears in the
              // generated PMDL. Only the gift case adds it.
              discountStructureElement.setAttribute("process-zero-targets", "true");
            }
            pmdl = descriptionBuilderService.convertElementToString(discountStructureElement);
        } 
        catch (Exception e) {
            if (isLoggingError()) {
                logError(getResourceBundle().getString("translator.error.discountStructurePmdl"), e);
            }
            throw new TemplateException(getResourceBundle().getString("template.error.propertiesError"), e);
        }
        if (isLoggingDebug()) {
            logDebug("Generated discount structure PMDL: " + pmdl);
        }
        // split out trailing tag from string
        String outputParts[] = PromotionTemplateTools.splitOutEndTag(pmdl);
        // If the caller already expects an end-structure output, the closing tag is stored
        // separately under its own key. Otherwise the complete element is written under the
        // discount structure name.
        if (pOutputNameValueMap.containsKey(getEndDiscountStructureOutputName())) {
            // if gift discount details not empty
            if(null != giftDiscountDetailsPMDL && !"".equals(giftDiscountDetailsPMDL)){
                // The gift details are appended after the body but before the closing tag, which
                // is stored separately.
                pOutputNameValueMap.put(getDiscountStructureOutputName(), (outputParts[0]+giftDiscountDetailsPMDL));
            }
            else{
                pOutputNameValueMap.put(getDiscountStructureOutputName(), outputParts[0]);
            }
            pOutputNameValueMap.put(getEndDiscountStructureOutputName(), outputParts[1]);
        }
        else {
            // if gift discount details not empty
            if(null != giftDiscountDetailsPMDL && !"".equals(giftDiscountDetailsPMDL)){
                // The element is rebuilt with the gift details placed just before the closing tag.
                // For example, "<discount-structure ...>" + gift details +
                // "</discount-structure>".
                pOutputNameValueMap.put(getDiscountStructureOutputName(), (outputParts[0]+giftDiscountDetailsPMDL+outputParts[1]));
            }
            else{
                pOutputNameValueMap.put(getDiscountStructureOutputName(), pmdl);
            }
        }
        // All output goes into pOutputNameValueMap, so there is never an error map to return.
        return null;
    }

    /**
     * Translates the pmdl attached to the Object into
     * the input values (form data) logical entities.
     *
     * @param pInputNameElementStateMap a mapping of input names (the keys) to a list of
     * values to display
     * @param pOutputNameValueMap a mapping of output names (the keys) parsed from the
     * pricing model and the <code>String</code> values to translate
     * @param pItemPropertyInfo a mapping of item's property (the keys) and values associated
     * with those properties
     * @param pAttributes a mapping of attribute names (the keys) of the configuration
     * and <code>String</code> values that appear in the configuration file
     * @return <code>null</code>, or a map of non-fatal errors and the raw PMDL
     * if the PMDL could not be parsed
     */
    public Map<String, List<Object>> reverseTranslateOutputValues(Map<String, ElementState> pInputNameElementStateMap,
                                                 Map<String, String> pOutputNameValueMap,
                                                 Object pItemPropertyInfo,
                                                 Map<String, String> pAttributes)
        throws TemplateException {
        if (isLoggingDebug()) {
            logDebug("reverseTranslateOutputValues()");
        }
        // Only the input map is required here. Without an output map, the PMDL is taken from the
        // promotion's full rule.
        if (pInputNameElementStateMap == null) {
            if (isLoggingError()) {
                logError(getResourceBundle().getString("template.error.nullInputMap"));
            }
            throw new TemplateException(getResourceBundle().getString("template.error.propertiesErrorLogNoParam"));
        }

        // determine if the full PMDL rule of the promotion has to be parsed,
        // because no split-up discount structure output is available
        boolean isFullPMDL = false;
        // pItemPropertyInfo must be a Map of the promotion's property values. It is read for the
        // full rule, the calculator service, the discount type, the adjuster and the item type.
        Map promoPropertiesMap = (Map) pItemPropertyInfo;
        PricingModelProperties promotionProperties = getPricingModelProperties();

        String pmdl = null;
        // A split-up discount structure output takes precedence over the promotion's full rule.
        if (pOutputNameValueMap != null && pOutputNameValueMap.size() >= 1) {
            pmdl = pOutputNameValueMap.get(getDiscountStructureOutputName());
        }
        // An empty or missing fragment switches to parsing the full pmdlRule. In that mode the
        // discount-structure element has to be searched for.
        if (pmdl == null || pmdl.equals("")) {
            isFullPMDL = true;
            pmdl = (String) promoPropertiesMap.get("pmdlRule");
        }
        else {
            String endPMDL = pOutputNameValueMap.get(getEndDiscountStructureOutputName());
            if (endPMDL != null) {
                // Adds the separately stored closing tag back, so the fragment parses as one
                // complete element.
                pmdl += endPMDL;
            }
        }

        // With no PMDL at all there is nothing to show, and no form element is changed.
        if (pmdl == null) {
            return null;
        }

        if (isLoggingDebug()) {
            logDebug("pmdl:" + pmdl);
        }

        DiscountStructure discountStructure = null;
        List<DiscountDetail> disDetailsList = null;
        try {
            DescriptionParserService descriptionParserService = getDescriptionParserService();
            Document doc = descriptionParserService.convertStringToDOM(pmdl);
            Element discountStructureElement = null;
            if (isFullPMDL) {
                // In a full rule, only the first discount-structure is used. Any further ones are
                // logged as an error but otherwise ignored.
                NodeList discountStructures = doc.getElementsByTagName("discount-structure");
                if (discountStructures != null) {
                    if (discountStructures.getLength() > 1) {
                        if (isLoggingError()) {
                            logError(getResourceBundle().getString("translator.error.multipleDiscountStructuresError"));
                        }
                    }
                    discountStructureElement = (Element) discountStructures.item(0);
                }
            }
            else {
                // A split-up fragment has the discount-structure as its root element.
                discountStructureElement = doc.getDocumentElement();
            }

            if (discountStructureElement != null) {
                discountStructure = descriptionParserService.getDiscountStructure(discountStructureElement);
            }
            else {
                // When the rule has no discount-structure element, one is built from the
                // promotion's own properties. The calculator type comes from the configured
                // calculator service, if that service reports a CalculatorInfo.
                String calculatorType = getDefaultCalculatorType();
                if (promoPropertiesMap.containsKey(promotionProperties.getPricingCalculatorService())) {
                    String calculatorPath = (String) promoPropertiesMap.get(promotionProperties.getPricingCalculatorService());
                    if (calculatorPath != null) {
                        Object service = resolveName(calculatorPath);
                        if (service instanceof CalculatorInfoProvider) {
                            CalculatorInfoProvider calcInfoProvider = (CalculatorInfoProvider) service;
                            CalculatorInfo info = calcInfoProvider.getCalculatorInfo();
                            if (info != null) {
                                calculatorType = info.getCalculatorType();
                            }
                        }
                    }
                }
                discountStructure = new DiscountStructure(calculatorType);

                // Now set the other discount structure parts:
                String discountType = getDefaultDiscountType();
                // A null discount type property keeps the type the new structure was created with,
                // not the configured default.
                if (promoPropertiesMap.containsKey(promotionProperties.getDiscountType())) {
                    discountType = (String) promoPropertiesMap.get(promotionProperties.getDiscountType());
                    if (discountType != null) {
                        discountStructure.setDiscountType(discountType);
                    }
                }

                // An adjuster that cannot be parsed as a number is logged and skipped. It never
                // fails the translation.
                if (promoPropertiesMap.containsKey(promotionProperties.getAdjuster())) {
                    Double adjuster = null;
                    try {
                        Object adjusterObject = promoPropertiesMap.get(promotionProperties.getAdjuster());
                        if (adjusterObject != null) {
                            adjuster = Double.parseDouble(adjusterObject.toString());
                        }
                    } catch (Exception e) {
                        if (isLoggingError()) {
                            logError(getResourceBundle().getString("template.error.adjusterDoubleParseError"), e);
                        }
                    }
                    if (adjuster != null) {
                        discountStructure.setAdjuster(adjuster);
                    }
                }
            }
            disDetailsList = discountStructure.getDiscountDetails();
            // These two elements are looked up by literal names. Changing the asset table or
            // auto-remove input names does not affect this lookup.
            ElementState giftWithPurchaseAssetTableElementState = pInputNameElementStateMap.get("assetTableData");
            ElementState autoRemoveFromCartInfoElementState = pInputNameElementStateMap.get("autoRemoveFromCartRBG");
            UserInputData dataGridState = null;
                        
            // Without discount details, dataGridState stays null and the grid element is left
            // unchanged below.
            if ((disDetailsList != null) && disDetailsList.size() > 0) {       
                dataGridState = new UserInputData();
                List<Element> giftDiscountDetailElements = null;
                Document documentNode = null;  
                for (DiscountDetail discountDetail : disDetailsList) {
                    // Details named "gift" go to the asset table and the auto-remove element
                    // instead of the grid.
                    if(null != discountDetail.getName() && discountDetail.getName().equals("gift")) {
                        
                        // If the form has no auto-remove element, the method returns null at the
                        // first gift detail. This happens before the adjuster, discount type and
                        // calculator type elements are filled.
                        if(null==autoRemoveFromCartInfoElementState) { 
                           return null;
                        }
                        
                        if(null == giftDiscountDetailElements){
                            giftDiscountDetailElements = new ArrayList<Element>();
                        }
                        
                        // Each gift detail is rebuilt as an element in a new document so it can be
                        // converted into asset models.
                        documentNode = getDescriptionBuilderService().createDocument();
                        Element discountDetailElement = getDescriptionBuilderService().createDiscountDetail(documentNode, discountDetail);
                        giftDiscountDetailElements.add(discountDetailElement);
                        // With several gift details, the auto-remove element ends up holding the
                        // value of the last one.
                        autoRemoveFromCartInfoElementState.setValue(discountDetail.getAttribute("autoRemove"));
                    }
                    else {
                        DataItemListHolder dataRow = new DataItemListHolder();
                        Map<String, Object> attributeMap = discountDetail.getAttributes();
                        Set<Map.Entry<String, Object>> entrySet = attributeMap.entrySet();
                        for (Map.Entry<String, Object> entry : entrySet) {

                            DataItem opParam = new DataItem();
                            opParam.setName(entry.getKey());
                            // Put the value into the OperationParameter after localization
                            // so the resulting value is appropriate for the users locale.
                            LocaleTools localeTools = LocaleTools.getInstance();
                            String entryValue = (String) entry.getValue();
                            // With a number format map, only keys listed in it are localized.
                            if (getNumberFormatMap() != null) {
                                if (getNumberFormatMap().containsKey(entry.getKey())) {
                                    if (entry.getKey().equals(getBandKeyName())) {
                                        // Band and adjuster keys use their own maximum fraction
                                        // digit settings. Other listed keys use the class-wide
                                        // setting.
                                        entryValue = localizeStringNumber((String) entry.getValue(), Boolean.valueOf(isUseMaximumFractionDigitsBand()), getNumberFormatMap().get(entry.getKey()));
                                    }
                                    else if (entry.getKey().equals(getAdjusterKeyName())) {
                                        entryValue = localizeStringNumber((String) entry.getValue(), Boolean.valueOf(isUseMaximumFractionDigitsAdjuster()), getNumberFormatMap().get(entry.getKey()));
                                    }
                                    else {
                                        entryValue = localizeStringNumber((String) entry.getValue(), Boolean.valueOf(isUseMaximumFractionDigits()), getNumberFormatMap().get(entry.getKey()));
                                    }
                                }
                            }
                            else {
                                // Without a number format map, every value is localized using the
                                // single decimal format string.
                                entryValue = localeTools.localizeNumberString((String) entry.getValue(), getDecimalFormatString(), null, null);
                            }
                            opParam.setValue(entryValue);
                            dataRow.addDataItemToList(opParam);
                        }
                        dataGridState.getUserInput().add(dataRow);
                    }
                } 
                // Runs whenever there are discount details, even if none is a gift. In that case
                // the gift element list passed in is null.
                List<AssetModel> assetModels = getAssetTableTranslator().getAssetModels(giftDiscountDetailElements, "gift");
                 if(null!=giftWithPurchaseAssetTableElementState){
                    giftWithPurchaseAssetTableElementState.setValue(assetModels);
                 }
                 }

            // The remaining form elements are looked up by their configurable input names, unlike
            // the gift elements above.
            ElementState adjusterElementState = pInputNameElementStateMap.get(getAdjusterInputName());
            ElementState dataGridElementState = pInputNameElementStateMap.get(getDiscountDataGridInputName());
            ElementState discountTypeElementState = pInputNameElementStateMap.get(getDiscountTypeInputName());
            ElementState calculatorTypeElementState = pInputNameElementStateMap.get(getCalculatorTypeInputName());

            if (adjusterElementState != null) {
                Double adjuster = discountStructure.getAdjuster();
                // The adjuster is shown in Double.toString form, not localized. For example, an
                // adjuster of 10 appears as "10.0".
                if (adjuster != null) {
                    adjusterElementState.setValue(adjuster.toString());
                }
            }
            if (dataGridElementState != null && dataGridState != null) {
                dataGridElementState.setValue(dataGridState);
            }
            if (discountTypeElementState != null) {
                discountTypeElementState.setValue(discountStructure.getDiscountType());
                
                // For shipping discounts, "fixedPrice" with a zero adjuster is shown as "free".
                // This matches how translateInputValues stores "free". The comparison uses the
                // adjuster string just set above, such as "0.0".
                String promotionType = (String) promoPropertiesMap.get("itemType");
                if(null!=promotionType && promotionType.contains(SHIPPING_DISCOUNT)){
                    if(discountStructure.getDiscountType().equals("fixedPrice") && adjusterElementState != null && ("0".equals(adjusterElementState.getValue()) || "0.0".equals(adjusterElementState.getValue()))){
                        String discType = "free";
                       discountTypeElementState.setValue(discType); 
                    }
                }   
            }
            if (calculatorTypeElementState != null) {
                calculatorTypeElementState.setValue(discountStructure.getCalculatorType());
            }

            // DEBUG
            if (isLoggingDebug()) {
                logDebug("dataGridState:" + dataGridState);
                logDebug("calculatorType:" + discountStructure.getCalculatorType());
                logDebug("discountType:" + discountStructure.getDiscountType());
                logDebug("adjuster:" + discountStructure.getAdjuster());
            }

        } catch (Exception e) {
            if (isLoggingError()) {
                logError(getResourceBundle().getString("template.error.discountStructureParseError"), e);
            }
            // Do not throw an exception here; return a non-fatal error
            // message, and a form key to indicate that the user can edit the raw PMDL.
            List<Object> translatorErrorList = new ArrayList<Object>();
            translatorErrorList.add(TranslatorUtils.getResourceErrorMessage("nonfatal_translator_error"));
            Map<String, List<Object>> errorMap = new HashMap<String, List<Object>>(1);
            errorMap.put("nonfatal_translator_error", translatorErrorList);

            // Add the raw PMDL, since parsing it failed.
            List<Object> rawPmdlErrorList = new ArrayList<Object>();
            // This is the PMDL as it was parsed, including any closing tag added back from the
            // end-structure output.
            rawPmdlErrorList.add(pmdl);

            errorMap.put(RAW_PMDL_FORM, rawPmdlErrorList);

            return errorMap;
        }
        return null;
    }
}
