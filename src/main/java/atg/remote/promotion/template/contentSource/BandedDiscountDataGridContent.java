/*
 * Builds the column layout of a data grid for banded discounts from the calculator info of a
 * promotion type. Both entry points settle on a calculator type, look up its CalculatorInfo
 * through PromotionTemplateTools, and pass it to createDataGridStateFromCalculatorInfo. getContent
 * uses the configured default type; getContentWithObjectParam lets a String DataItem named
 * "calculatorType" override it. The grid gets one column per discount attribute, with a localised
 * heading and validation data. PromotionTemplateTools must be set before either call, and the
 * bundle used for error texts is loaded at construction.
 */
package atg.remote.promotion.template.contentSource;

import atg.commerce.pricing.CalculatorInfo;
import atg.commerce.pricing.DiscountAttributeInfo;
import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.model.DataGridColumnState;
import atg.remote.promotion.template.model.DataGridState;
import atg.remote.promotion.template.model.DataItem;
import atg.remote.promotion.template.model.ValidationData;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class BandedDiscountDataGridContent extends GenericService
  implements ContentSource
{
  public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/BandedDiscountDataGridContent.java#3 $$Change: 1174377 $";
  protected static final String NUMBER_DATA_TYPE = "Number";
  protected static final String STRING_DATA_TYPE = "String";

  /**
   * Resource bundle keys for the error texts raised when no calculator type is set, the parameters
   * are null, or they are not a List.
   */
  protected static final String NULL_CALCULATOR_TYPE = "template.error.nullCalculatorTypeGrid";

  protected static final String NULL_ADDITIONAL_PARAMS = "template.error.nullAdditionalParams";

  protected static final String INVALID_ADDITIONAL_PARAMS_LIST = "template.error.invalidAdditionalParamsList";

  protected String mResourceBundleName = "atg.remote.promotion.template.Resources";

  public String getResourceBundleName() {
    return this.mResourceBundleName;
  }

  public void setResourceBundleName(String pResourceBundleName)
  {
    this.mResourceBundleName = pResourceBundleName;
  }

  protected ResourceBundle mResourceBundle = null;

  private PromotionTemplateTools mPromotionTemplateTools;

  public ResourceBundle getResourceBundle()
  {
    return this.mResourceBundle;
  }

  public void setResourceBundle(ResourceBundle pResourceBundle) {
    this.mResourceBundle = pResourceBundle;
  }

  public PromotionTemplateTools getPromotionTemplateTools()
  {
    return this.mPromotionTemplateTools;
  }

  public void setPromotionTemplateTools(PromotionTemplateTools pPromotionTemplateTools) {
    this.mPromotionTemplateTools = pPromotionTemplateTools;
  }

  /**
   * Calculator type used when no parameter names one; getContent throws if it is still null.
   */
  private String mDefaultCalculatorType = null;

  public String getDefaultCalculatorType()
  {
    return this.mDefaultCalculatorType;
  }

  public void setDefaultCalculatorType(String pCalculatorType) {
    this.mDefaultCalculatorType = pCalculatorType;
  }

  public BandedDiscountDataGridContent() {
    String resourceBundleName = getResourceBundleName();
    if (resourceBundleName != null)
      this.mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
  }

  public DataGridState getContent(String pElementID, String pElementType, String pPromoType)
    throws TemplateException
  {
    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("getContent(): ");
      sb.append("[pElementID=").append(pElementID).append("] ");
      sb.append("[pElementType=").append(pElementType).append("] ");
      sb.append("[pPromoType=").append(pPromoType).append("] ");
      logDebug(sb.toString());
    }
    // getContent has no other source for the calculator type, so it fails with a TemplateException
    // when no default is configured.
    String calculatorType = getDefaultCalculatorType();

    if (calculatorType == null) {
      if (isLoggingError()) {
        logError(this.mResourceBundle.getString("template.error.nullCalculatorTypeGrid"));
      }
      throw new TemplateException(this.mResourceBundle.getString("template.error.nullCalculatorTypeGrid"));
    }

    CalculatorInfo calc = getPromotionTemplateTools().getCalculatorInfo(pPromoType, calculatorType);

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("calc == ");
      sb.append(calc);
      logDebug(sb.toString());
    }

    return createDataGridStateFromCalculatorInfo(calc, pPromoType);
  }

  public ContentState getContentWithObjectParam(String pElementID, String pElementType, String pPromoType, Object pAdditionalParams)
    throws TemplateException
  {
    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("getContentWithObjectParam(): ");
      sb.append("[pElementID=").append(pElementID).append("] ");
      sb.append("[pElementType=").append(pElementType).append("] ");
      sb.append("[pPromoType=").append(pPromoType).append("] ");
      sb.append("[pAdditionalParams=").append(pAdditionalParams).append("] ");
      logDebug(sb.toString());
    }

    // Starts from the default, and a calculatorType parameter overrides it; unlike getContent, a
    // null default is not rejected here.
    String calculatorType = getDefaultCalculatorType();

    // Both a null parameter object and one that is not a List are logged and turned into a
    // TemplateException.
    if (pAdditionalParams == null) {
      if (isLoggingError()) {
        logError(this.mResourceBundle.getString("template.error.nullAdditionalParams"));
      }
      throw new TemplateException(this.mResourceBundle.getString("template.error.nullAdditionalParams"));
    }
    if (!(pAdditionalParams instanceof List)) {
      StringBuffer sb = new StringBuffer(this.mResourceBundle.getString("template.error.invalidAdditionalParamsList"));
      sb.append(pAdditionalParams);
      if (isLoggingError()) {
        logError(sb.toString());
      }
      throw new TemplateException(sb.toString());
    }
    Iterator params = ((List)pAdditionalParams).iterator();
    // Every entry is scanned without stopping, so when several DataItems are named calculatorType,
    // the last one with a String value wins; null or non-DataItem entries are warned about and
    // skipped.
    while (params.hasNext()) {
      Object nextParam = params.next();

      if ((nextParam == null) || (!(nextParam instanceof DataItem))) {
        StringBuffer sb = new StringBuffer("Null or Invalid parameter type, must be a DataItem - ");
        sb.append(nextParam);
        if (isLoggingWarning()) {
          logWarning(sb.toString());
        }
        continue;
      }

      DataItem param = (DataItem)nextParam;
      if (param != null) {
        String name = param.getName();
        getPromotionTemplateTools();
        if (name.equals("calculatorType")) {
          if ((param.getValue() != null) && ((param.getValue() instanceof String))) {
            calculatorType = (String)param.getValue();
          }
          else {
            StringBuffer sb = new StringBuffer("Unexpected value for ");
            getPromotionTemplateTools();
            sb.append("calculatorType");

            if (isLoggingWarning())
              logWarning(sb.toString());
          }
        }
      }
    }
    CalculatorInfo calc = getPromotionTemplateTools().getCalculatorInfo(pPromoType, calculatorType);

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("calc == ");
      sb.append(calc);
      if (isLoggingDebug()) {
        logDebug(sb.toString());
      }
    }
    return createDataGridStateFromCalculatorInfo(calc, pPromoType);
  }

  protected DataGridState createDataGridStateFromCalculatorInfo(CalculatorInfo pCalcInfo, String pPromoType) throws TemplateException
  {
    if (isLoggingDebug()) {
      logDebug("Entered createDataGridStatFromCalculatorInfo(). pCalcInfo = " + pCalcInfo);
    }

    DataGridState dataGrid = new DataGridState();
    // A null or empty attribute array gives a grid with no column models, which is logged only at
    // debug level.
    DiscountAttributeInfo[] disAttInfos = pCalcInfo.getDiscountAttributeInfos();

    if ((disAttInfos != null) && (disAttInfos.length != 0))
    {
      for (int i = 0; i < disAttInfos.length; i++)
      {
        DataGridColumnState colModel = new DataGridColumnState();
        
        colModel.setColumnName(disAttInfos[i].getName());
        // The heading key joins the promotion id and the lowercased column name with a dot; for
        // example, id X and attribute Band give the key "X.band", and the formatted string from
        // that key becomes the heading.
        String promoId = getPromotionTemplateTools().getPromotionIdFromDisplayName(pPromoType);
        String columnName = colModel.getColumnName().toLowerCase();
        colModel.setColumnHeading(getPromotionTemplateTools().retrieveAndFormatResourceBundleString(promoId + "." + columnName, null));

        ValidationData valData = createValidationDataFromDisAttInfo(disAttInfos[i]);
        colModel.setValidationData(valData);

        // Columns are added in the order of the attribute array, so the grid follows the
        // calculator's attribute order.
        dataGrid.getColumnModels().add(colModel);
      }
    }
    else {
      StringBuffer sb = new StringBuffer("pCalcInfo Parameter does not have any DiscountAttributeInfo's.");

      sb.append(" The DataGridState created and returned by this component ");
      sb.append(" will have no columnModels set");
      if (isLoggingDebug()) {
        logDebug(sb.toString());
      }
    }

    if (isLoggingDebug()) {
      logDebug("Leaving createDataGridStatFromCalculatorInfo(). dataGrid = " + dataGrid);
    }

    return dataGrid;
  }

  /**
   * Only the required flag is copied from the attribute; every other property of the new
   * ValidationData keeps its default.
   */
  public ValidationData createValidationDataFromDisAttInfo(DiscountAttributeInfo pDisAttInfo)
  {
    if (isLoggingDebug()) {
      logDebug("Entered createValidationDataFromDisAttInfo(). pCalcInfo = " + pDisAttInfo);
    }

    ValidationData valData = new ValidationData();
    
    valData.setRequired(pDisAttInfo.isRequired());

    if (isLoggingDebug()) {
      logDebug("Leaving createValidationDataFromDisAttInfo(). valData = " + valData);
    }

    return valData;
  }

  /**
   * Matches by exact class name, not by assignability: java.lang.Number and java.lang.Double map
   * to "Number", and every other class, Integer included, maps to "String".
   */
  private String getDataTypeMapping(Class<?> pDataType)
  {
    if (isLoggingDebug()) {
      logDebug("Entered getDataTypeMapping(). pDataType = " + pDataType);
    }

    if ((pDataType.getName().equals("java.lang.Number")) || (pDataType.getName().equals("java.lang.Double")))
    {
      if (isLoggingDebug()) {
        logDebug("Leaving getDataTypeMapping(). returning Number");
      }
      return "Number";
    }
    if (isLoggingDebug()) {
      logDebug("Leaving getDataTypeMapping(). returning String");
    }
    return "String";
  }
}
