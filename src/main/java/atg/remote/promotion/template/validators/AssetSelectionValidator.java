package atg.remote.promotion.template.validators;

import atg.core.util.NumberUtils;
import atg.remote.promotion.template.model.AssetModel;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>This class is used to validate asset selection property entry.
 * It checks that the quantity the user has entered for each asset is greater than zero.
 */


public class AssetSelectionValidator extends BaseValidator {
  

  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/AssetSelectionValidator.java#4 $$Change: 1179550 $"; //$NON-NLS-1$

  
  protected static String NO_ASSETS_SELECTED = "templateModel.requiredProperty"; //$NON-NLS-1$
  /**
   * Default parse pattern. Its grouping and decimal characters are taken from the user's locale
   * symbols at parse time, so the same pattern reads "1.234,50" as 1234.5 in a locale whose
   * decimal separator is a comma.
   */
  protected String mDecimalFormatString = "###,###,###,###.00"; //$NON-NLS-1$


  public String getDecimalFormatString() {
    return mDecimalFormatString;
  }

  /**
   * set the decimal format 
   * @param pDecimalFormatString
   */
  public void setDecimalFormatString(String pDecimalFormatString) {
    this.mDecimalFormatString = pDecimalFormatString;
  }
  
/**
 * validates asset selection data. In our case, this checks if the quantity is non-zero quantity or not.
 * 
 * @param pElementID - promotion element id eg: assetSelection
 * @param pErrorMap - map for aggregating errors, to be returned to caller;
 *        uses as a key the pElementID in which the error was detected
 * @param pElementType - name of the bean type to be validated
 * @param pRawValue - object containing the property's values in the format 
 *        used by the form handlers, the validators, the transformers.
 * @param pElementStateList - full state of the changed bean
 * @param pItemPropertyInfo - item property info for the item being edited
 * @return true if no errors encountered during the validation
 * @exception TemplateException thrown for unrecoverable errors or invalid arguments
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
    throws TemplateException
    {
      // Only an AssetModel or a Collection is validated. A null value or any other type returns
      // false without adding anything to the error map.
      if (((pRawValue != null && pRawValue instanceof AssetModel) || (pRawValue instanceof Collection))) {
        AssetModel model = null;
        if (pRawValue instanceof AssetModel) {
          model = (AssetModel) pRawValue;
          
          DecimalFormat df = new DecimalFormat(getDecimalFormatString(), new DecimalFormatSymbols(ServletUtil.getUserLocale()));
          ParsePosition pp = new ParsePosition(0);
          // With a ParsePosition, parse returns null instead of throwing when no number is found.
          // It also stops at the first character it cannot read, so "5x" yields 5.
          Number number = df.parse(NumberUtils.removeSpaces(model.getQuantity()), pp);
          
          if (number == null || number.doubleValue() <= 0.0) { // The asset must have a quantity greater than 0
            // Quantity can not be 0 
            updateErrorMap(pErrorMap, pElementID, getStringResource("nonZeroDecimalValidatorError")); //$NON-NLS-1$
            return false;
            
          } else {
              return true;
            }
        } else if (pRawValue instanceof Collection) {
            // Any Collection type is accepted. Elements that are not AssetModel
            // are skipped, and an empty list is valid.
            Collection<?> rawList = (Collection<?>) pRawValue;
            Iterator<?> models = rawList.iterator();
            while  (models.hasNext()) {
              Object obj = models.next();
              if (obj instanceof AssetModel) {
                model = (AssetModel) obj;
                 
                DecimalFormat df = new DecimalFormat(getDecimalFormatString(), new DecimalFormatSymbols(ServletUtil.getUserLocale()));
                ParsePosition pp = new ParsePosition(0);
                Number number = df.parse(NumberUtils.removeSpaces(model.getQuantity()), pp);
                
                // Validation stops at the first bad quantity, so at most one error is recorded per
                // call.
                if (number == null || number.doubleValue() <= 0.0) { // Every asset must have a quantity greater than 0
                  // Quantity can not be 0 
                  updateErrorMap(pErrorMap, pElementID, getStringResource("nonZeroDecimalValidatorError")); //$NON-NLS-1$
                  return false;
                }
              }                             
            }
            return true;
          }
        
      }
      return false;
    }
    

}
