package atg.remote.promotion.template.validators;

import atg.commerce.pricing.CalculatorInfo;
import atg.commerce.pricing.Constants;
import atg.commerce.pricing.DiscountAttributeInfo;
import atg.core.util.NumberUtils;
import atg.remote.promotion.template.model.DataItem;
import atg.remote.promotion.template.model.DataItemListHolder;
import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.UserInputData;
import atg.remote.promotion.template.service.PromotionTemplateTools;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validator used to validate banded discounts. This validator uses the
 * PromotionTemplateTools to determine the calculator info and discount attributes for the
 * discount being edited by the user.
 *
 */
public class BandedDiscountValidator extends BaseValidator {

  public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/BandedDiscountValidator.java#4 $$Change: 1179550 $";

  /**
   * Resource keys for the error messages. Each is looked up through getStringResource, which falls
   * back to the key itself when the bundle lacks it.
   */
  protected static String CONTAINS_DECIMAL_ERROR = "containsDecimalError";
  protected static String DUPLICATE_BANDS_ERROR = "duplicateBandsError";
  protected static String INVALID_TYPE_ERROR = "invalidTypeError";
  protected static String LESS_THAN_MIN_ERROR = "lessThanMinError";
  protected static String MISSING_DATA_ERROR = "missingDataError";
  protected static String VALUE_NOT_IN_LIST_ERROR = "valueNotInListError";
  protected static String BAND_VALUE_ZERO_ERROR = "bandValueZeroError";
  
  /**
   * These are compared with the data type's class name, so they must be fully qualified names.
   */
  protected static String NUMBER = "java.lang.Number";
  protected static String DECIMAL = "java.lang.Double";
  protected static String INTEGER = "java.lang.Integer";
  protected static String BAND = "band";

  private PromotionTemplateTools mPromotionTemplateTools = null;

  public PromotionTemplateTools getPromotionTemplateTools() {
      return mPromotionTemplateTools;
  }

  public void setPromotionTemplateTools(
          PromotionTemplateTools pPromotionTemplateTools) {
      this.mPromotionTemplateTools = pPromotionTemplateTools;
  }


  private String mDefaultPromotionType = null;

  public String getDefaultPromotionType() {
    return mDefaultPromotionType;
  }

  /**
   * Set the promotion type that will be used by validator if none found in pItemPropertyInfo.
   *
   * @param pDefaultPromotionType default promotion type
   */
  public void setDefaultPromotionType(String pDefaultPromotionType) {
    this.mDefaultPromotionType = pDefaultPromotionType;
  }


  private String mDefaultDiscountType = null;

  public String getDefaultDiscountType() {
    return mDefaultDiscountType;
  }

  public void setDefaultDiscountType(String defaultDiscountType) {
    this.mDefaultDiscountType = defaultDiscountType;
  }


  /**
   * Used when the element states supply no calculator type.
   */
  private String mDefaultCalculatorType = "bulk";

  public String getDefaultCalculatorType() {
    return mDefaultCalculatorType;
  }

  /**
   * Set the calculatorType to be used by the validator if none is found.
   *
   * @param pDefaultCalculatorType the default calculator type
   */
  public void setDefaultCalculatorType(String pDefaultCalculatorType) {
    this.mDefaultCalculatorType = pDefaultCalculatorType;
  }

  /**
   * When this maps "band" to the value of NUMBER, band values must either contain exactly one
   * decimal separator or be whole, non-zero numbers.
   */
  private Map<String, String> mBulkValidationInfo;

  public Map<String, String> getBulkValidationInfo() {
    return mBulkValidationInfo;
  }

  /**
   * Set the bulk validation info which will be used to validate quantities or monetary amounts
   * used as subtotal, item count or item quantity bands.
   */
  public void setBulkValidationInfo(Map<String, String> pBulkValidationInfo) {
    this.mBulkValidationInfo = pBulkValidationInfo;
  }

  /**
   * Validates a banded discount input for a single promotion property.
   *
   * @param pElementID - property name eg: adjustmentLevel
   * @param pErrorMap  - map for aggregating errors, to be returned to caller;
   *                   uses as a key the pElementID in which the error was detected
   * @param pElementType - name of the bean type to be validated
   * @param pRawValue    - object containing the property's values in the format
   *                     used by the form handlers, the validators, the transformers,
   *                     which is a UserInputData object.
   * @param pElementStateList full state of the changed bean
   * @param pItemPropertyInfo - Server Promotion Beans for the promotion data type
   * @return true if no errors encountered during the validation
   * @exception TemplateException
   */
  @Override
  public Boolean validate(
      String pElementID,
      Map pErrorMap,
      String pElementType,
      Object pRawValue,
      ArrayList<ElementState> pElementStateList,
      Object pItemPropertyInfo
  )
      throws TemplateException {

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Entered validate(): ");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pErrorMap=").append(pErrorMap).append("]");
      sb.append("[pElementType=").append(pElementType).append("]");
      sb.append("[pObject=").append(pRawValue).append("]");
      sb.append("[pElementStateList=").append(pElementStateList).append("]");
      sb.append("[pItemPropertyInfo=").append(pItemPropertyInfo).append("]");
      logDebug(sb.toString());
    }

    // A null or non-UserInputData value throws TemplateException rather than returning false.
    if (pRawValue != null && pRawValue instanceof UserInputData) {
      UserInputData data = (UserInputData) pRawValue;

      /**
       * Get the promotion type, discount type and calculator type. First check the itemPropertyInfo
       * and the element state list for the proper information. If they don't exist, use the defaulted
       * values.
       **/
      String promotionType = null;
      String discountType = null;
      String calculatorType = null;
      Boolean isValid = Boolean.TRUE;

      // Check if pItemPropertyInfo exists
      if ((pItemPropertyInfo != null) && (pItemPropertyInfo instanceof List)) {

        // The property info must be a List of DataItem. When several items are named "itemType",
        // the last one wins.
        List<DataItem> propertyInfoList = (List<DataItem>) pItemPropertyInfo;
        if (propertyInfoList.size() > 0) {
          for (DataItem dataItem : propertyInfoList) {
            if (dataItem.getName().equals("itemType")) {
              promotionType = (String) dataItem.getValue();
            }
          }
        }
      }

      // check the element state list to see if it has more runtime info
      for (ElementState elementState : pElementStateList) {
        if (elementState.getElementID().equals("discountType")) {
          discountType = (String) elementState.getValue();
        }
        else if (elementState.getElementID().equals("calculatorType")) {
          calculatorType = (String) elementState.getValue();
        }
      }

      // Use defaults if null
      if (promotionType == null) promotionType = getDefaultPromotionType();
      // Defaults apply only to values still null after the lookups above; a value that was found
      // is never replaced.
      if (discountType == null) discountType = getDefaultDiscountType();
      if (calculatorType == null) calculatorType = getDefaultCalculatorType();

      // Get a CalculatorInfo so it can be used to validate the data
      if (promotionType != null && discountType != null) {
        CalculatorInfo calc = getPromotionTemplateTools().getCalculatorInfo(
            promotionType,
            discountType,
            calculatorType
        );

        if (calc == null) {
          StringBuffer sb = new StringBuffer("CalculatorInfo is null");
          logError(sb.toString());
          throw new TemplateException(sb.toString());
        }

        // One set is shared across all rows, so a band repeated in a different row is reported as
        // a duplicate.
        Set<Double> definedBands = new HashSet<Double>();
        // Since getUserInput() returns the input as rowData
        List<DataItemListHolder> rowDataList = data.getUserInput();
        for (DataItemListHolder rowData : rowDataList) {
          List<DataItem> fields = rowData.getDataList();
          for (DataItem field : fields) {
            // Fields whose name has no attribute info in the calculator are not validated at all.
            DiscountAttributeInfo attInfo = getAttributeInfo(calc, field.getName());
             // Only perform validation if there is attInfo for the field being validated
            if (attInfo != null) {
              validateValue(field, rowData.getRowNumber(), pElementID, pErrorMap, attInfo, definedBands);
            }
          }
        }

        //see if there are any errors in the generated errorMap
        if (pErrorMap != null && pErrorMap.get(pElementID) != null) {
          isValid = Boolean.FALSE;
          if (isLoggingDebug()) {
            StringBuffer sb = new StringBuffer("Errors encountered validating element [");
            sb.append("pElementID = ").append(pElementID).append("] == ");
            sb.append(pErrorMap.get(pElementID));
            logDebug(sb.toString());
          }
        }
        if (isLoggingDebug()) {
          StringBuffer sb = new StringBuffer("Leaving validateUsingCalculatorInfo(): ");
          sb.append(" Validation result for ").append(pRawValue);
          sb.append(" isValid == ").append(isValid);
          logDebug(sb.toString());
        }
        return isValid;
      } else {
        StringBuffer sb = new StringBuffer("Must have values for ");
        sb.append("[promotionType = ").append(promotionType).append("]");
        sb.append("[discountType = ").append(discountType).append("]");
        logError(sb.toString());
        throw new TemplateException(sb.toString());
      }
    } else {
      StringBuffer sb = new StringBuffer("Invalid pObject parameter - ");
      sb.append(pRawValue);
      logError(sb.toString());
      throw new TemplateException(sb.toString());
    }
  }

  /**
   * Uses a CalculatorInfo object to retrieve attribute info for the
   * the named discount attribute.
   * @param pCalc calculator info used to get the DiscountAttributeInfo from.
   * @param pDiscountAttributeName name of the attribute being evaluated.
   * @return the DiscountAttributeInfo used to validate the attribute.
   */
  protected DiscountAttributeInfo getAttributeInfo(
      CalculatorInfo pCalc,
      String pDiscountAttributeName){

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Entered getAttributeInfo(): ");
      sb.append("[pCalc=").append(pCalc).append("]");
      sb.append("[pDiscountAttributeName=").append(pDiscountAttributeName).append("]");
      logDebug(sb.toString());
    }

    DiscountAttributeInfo attInfo = null;
    //Discount Attributes
    DiscountAttributeInfo[] attributeInfos = pCalc.getDiscountAttributeInfos();
    for (int i = 0; i < attributeInfos.length; i++) {
      DiscountAttributeInfo attributeInfo = attributeInfos[i];
      // The first attribute with a matching name is used. When none matches, null is returned and
      // the caller skips the field.
      if (pDiscountAttributeName.equals(attributeInfo.getName())) {
        attInfo = attributeInfo;
        break;
      }
    }

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Leaving getAttributeInfo(): ");
      sb.append("attInfo == ").append(attInfo);
      logDebug(sb.toString());
    }
    return attInfo;
  }



  /**
   * Validates a single DataItem. This is a DataItem containing a String and its name or ID.
   *
   * @param pValue - object containing the DataItem
   * @param pIndex - row number of the row containing the data item.
   * @param pElementID - name of the BandedDiscounts element
   * @param pErrorMap - error map containing Lists of localized error
   *                 messages for this element.
   * @param pAttInfo - AttributeInfo used to validate the value.
   * @param pDefinedBands - Set of Double type used to map the band attribute.
   */
  protected void validateValue(
      DataItem pValue,
      int pIndex,
      String pElementID,
      Map<String, String> pErrorMap,
      DiscountAttributeInfo pAttInfo,
      Set<Double> pDefinedBands
  ) {

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Entered validateValue(): ");
      sb.append("[pValue=").append(pValue).append("]");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pErrorMap=").append(pErrorMap).append("]");
      sb.append("[pAttInfo=").append(pAttInfo).append("]");
      sb.append("[pDefinedBands=").append(pDefinedBands).append("]");
      logDebug(sb.toString());
    }

    if (pValue.getValue() != null) {
      if (!(pValue.getValue() instanceof String)){
      }
    }
    String valString = null;
        // A Number value is converted to its String form; other types are treated as null.
        valString = NumberUtils.removeSpaces(getValueAsNumberString(pValue.getValue()));
    String dataTypeName = pAttInfo.getDataType().getName();

    // only decimal and number data types are validated
    if (!dataTypeName.equals(DECIMAL) && !dataTypeName.equals(NUMBER)) {
      if (isLoggingWarning()) {
        StringBuffer sb = new StringBuffer("This component does not have ");
        sb.append("support for validating dataType - ");
        sb.append(dataTypeName);
        logWarning(sb.toString());
      }
      if (isLoggingDebug()) {
        StringBuffer sb = new StringBuffer("Leaving validateValue(): ");
        logDebug(sb.toString());
      }
      return;
    }

    //check for null
    if (valString == null) {
      //can be null if property is not required
      //check this
      if (pAttInfo.isRequired()) {
        String error = getStringResource(
            MISSING_DATA_ERROR,
            new Object[]{getStringResource(pValue.getName()), valString}
        );
        addErrorToMap(pErrorMap, pElementID, error);
        if (isLoggingDebug()) {
          logDebug("Leaving validateValue(): validation failed.");
        }
      }
      return;
    }

    if (pAttInfo.getName().equals(BAND) && getBulkValidationInfo() != null
        && getBulkValidationInfo().containsKey(BAND) &&
        getBulkValidationInfo().get(BAND).equals(NUMBER))
    {
      // band validation
      //  get decimal separator for user's locale, probably a '.' or ','
      DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(ServletUtil.getUserLocale());
      // split takes a regular expression in which '.' matches any character, so it is escaped.
      // Other separators such as ',' are used literally.
      String decSep = "";
      char decimalSeparator = formatSymbols.getDecimalSeparator();
      if (decimalSeparator == '.') {
        decSep += "\\" + decimalSeparator;
      } else {
        decSep += decimalSeparator;
      }
      // split the value on the decimal separator
      String[] numberParts = valString.split(decSep);
      // Examples: "10.5" splits into two parts and goes on to the general checks below. "1.2.3"
      // gives three parts and an invalid-number error. "10." splits into just "10", because split
      // drops trailing empty strings, so it is checked as a whole number.
      try {
        if (numberParts.length > 1) {
          if (numberParts.length > 2) {
            String error = getStringResource(
              INVALID_TYPE_ERROR,
              new Object[]{getStringResource(pValue.getName()), valString, getStringResource("number")}
            );
            addErrorToMap(pErrorMap, pElementID, error);
            return;
          }
        } else {
          // parseInt fails for anything that is not a whole number
          int testForZero = Integer.parseInt(numberParts[0]);
          // Zero, including "-0" or "000", adds an error but does not return, so the general checks
          // below still run.
          if (testForZero == 0) {
            String error = getStringResource(
                BAND_VALUE_ZERO_ERROR,
                new Object[]{getStringResource(pValue.getName()), valString}
            );
            addErrorToMap(pErrorMap, pElementID, error);
          }
        }
      } catch (Exception e) {
        // Grouped input such as "1,000" also ends up here, since parseInt accepts no grouping
        // separator. The message names "integer" as the expected type.
        if (isLoggingDebug()) {
          logDebug("Input was not a whole number " + e.getMessage());
        }
        String error = getStringResource(
            INVALID_TYPE_ERROR,
            new Object[]{getStringResource(pValue.getName()), valString, getStringResource("integer")}
        );
        addErrorToMap(pErrorMap, pElementID, error);
        return;
      }
    }

    //Check if attribute is a valid number
    boolean matches = NumberUtils.isValidFloatingPointFormat(valString);
    if (!matches) {
      String error = getStringResource(
          INVALID_TYPE_ERROR,
          new Object[]{getStringResource(pValue.getName()), valString, getStringResource("number")}
      );
      addErrorToMap(pErrorMap, pElementID, error);
      if (isLoggingDebug()) {
        logDebug("Leaving validateValue(): validation failed.");
      }
      return;
    }

    //addValidationError if invalid value.
    Double dblVal = null;
    try {
      //we need to use a number format per locale for this to be real
      NumberUtils.parseValue(valString, Double.class);
      // Parsing follows the user's locale, so "1.000,5" is 1000.5 where the decimal separator is a
      // comma. parse reads only the leading number and throws ParseException when there is none.
      NumberFormat nf = NumberFormat.getNumberInstance(ServletUtil.getUserLocale());
      Number num = nf.parse(valString);
      dblVal = Double.valueOf(num.doubleValue());
      // Only positive infinity is greater than Double.MAX_VALUE, so this catches input too large
      // for a double.
      if (dblVal.doubleValue() > Double.MAX_VALUE) {
        throw new NumberFormatException(Constants.MAX_VALUE_EXCEEDED);
      }
    } catch (Exception e) {
      String error = getStringResource(
          INVALID_TYPE_ERROR,
          new Object[]{getStringResource(pValue.getName()), valString, getStringResource("number")}
      );
      addErrorToMap(pErrorMap, pElementID, error);
      if (isLoggingDebug()) {
        logDebug("Leaving validateValue(): validation failed.");
      }
      return;
    }

    // A negative value adds an error but the checks continue, so a negative duplicate band reports
    // two errors.
    if (dblVal.compareTo(0d) < 0) {
      String error = getStringResource(
          LESS_THAN_MIN_ERROR,
          new Object[]{getStringResource(pValue.getName()), valString, "0"}
      );
      addErrorToMap(pErrorMap, pElementID, error);
    }
    // Duplicates are compared as Double values, not as strings: "5" and "5.0" both become 5.0 and
    // collide.
    if (pAttInfo.getName().equals(getPromotionTemplateTools().getBandingAttribute())) {

      // Check to see if the band exists or not.
      if (pDefinedBands.contains(dblVal)) {
        String error = getStringResource(
            DUPLICATE_BANDS_ERROR,
            new Object[]{valString}
        );
        addErrorToMap(pErrorMap, pElementID, error);

      } else {
        pDefinedBands.add(dblVal);
      }
    }

    // check to see if the specified value is in the string-enumerated array
    String[] expectedValues = pAttInfo.getEnumeratedValues();
    // Enumerated values are compared with the space-stripped input string, not the parsed number,
    // so "5.0" does not match an entry "5".
    if (expectedValues != null && expectedValues.length > 0) {
      Boolean valuePresent = Boolean.FALSE;
      for (int i = 0; i < expectedValues.length; i++) {
        if (expectedValues[i].equals(valString)) {
          valuePresent = Boolean.TRUE;
          break;
        }
      }

      // Value was not present in the valid list of values - flag as error
      if (!valuePresent) {
        String error = getStringResource(
            VALUE_NOT_IN_LIST_ERROR,
            new Object[]{getStringResource(pValue.getName()), valString, expectedValues}
        );
        addErrorToMap(pErrorMap, pElementID, error);
      }
    }

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Leaving validateValue(): ");
      logDebug(sb.toString());
    }

  }

  /**
   * Adds error, by calling updateErrorMap. After updateErrorMap returns, it
   * logs informational messages like updatedErrorMap's contents and the method's
   * exit state.
   * @param pErrorMap error map as described in BaseValidator.
   * @param pElementID promotion element id.
   * @param pError error string to aggregate to the update error map.
   */
  protected void addErrorToMap (Map pErrorMap, String pElementID, String pError) {
    // updateErrorMap drops a message the element already has, so repeated errors appear once.
    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("addErrorToMap(): ");
      sb.append("[pError=").append(pError).append("]");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pErrorMap=").append(pErrorMap).append("]");
      logDebug(sb.toString());
    }
    updateErrorMap(pErrorMap,pElementID, pError);

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("addErrorToMap(): ");
      sb.append("Updated pErrorMap = ").append(pErrorMap);
      logDebug(sb.toString());
    }
  }


  /**
   * Takes an object and returns it if it's a String, its toString() value
   * if it's a Number, or null otherwise.
   * @param pValue value that needs to be translated.
   * @return a String.
   */
  protected String getValueAsNumberString (Object pValue){
    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Entered getValueAsNumberString(): ");
      sb.append("[pValue=").append(pValue).append("]");
      logDebug(sb.toString());
    }

    String valueAsNumberString = null;

    if (pValue instanceof String) {
      valueAsNumberString = (String) pValue;
    } else if (pValue instanceof Number) {
      valueAsNumberString = pValue.toString();
    }

    if (isLoggingDebug()) {
      StringBuffer sb = new StringBuffer("Leaving getValueAsNumberString(): ");
      sb.append(" valueAsNumberString == ").append(valueAsNumberString);
      logDebug(sb.toString());
    }
    return valueAsNumberString;
  }
}
