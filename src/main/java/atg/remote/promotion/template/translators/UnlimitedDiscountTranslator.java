package atg.remote.promotion.template.translators;

import atg.nucleus.GenericService;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.util.List;
import java.util.Map;

/**
 *
 * This class implements the MultiElementTranslator interface and
 * is responsible for translating the itemNumber and unlimited properties.
 * If the unlimited element is enabled, the offer applies to unlimited items
 * and -1 is written as the item number; otherwise the itemNumber input
 * value is used.
 * <P>
 */
public class UnlimitedDiscountTranslator
  extends GenericService
  implements MultiElementTranslator
{
	public static String CLASS_VERSION =
	      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/UnlimitedDiscountTranslator.java#3 $$Change: 1174377 $";
	  
  // Item number value that marks an unlimited discount.
  protected final static String UNLIMITED = "-1";
  protected String mItemNumberInputName = "itemNumber";
  /**
   * <code>getItemNumberInputName</code> returns String
   * @return    String
   */
  public String getItemNumberInputName() {
    return mItemNumberInputName;
  }

  /**
   * <code>setItemNumberInputName</code> sets String to property
   * @param pItemNumberInputName A String
   */
  public void setItemNumberInputName(String pItemNumberInputName) {
    mItemNumberInputName = pItemNumberInputName;
  }

  protected String mUnlimitedInputName = "unlimited";
  /**
   * <code>getUnlimitedInputName</code> returns String
   * @return    String
   */
  public String getUnlimitedInputName() {
    return mUnlimitedInputName;
  }

  /**
   * <code>setUnlimitedInputName</code> sets String to property
   * @param pUnlimitedInputName A String
   */
  public void setUnlimitedInputName(String pUnlimitedInputName) {
    mUnlimitedInputName = pUnlimitedInputName;
  }

  /**
   * The template element key and htm input name for the itemNumber property.
   */
  protected String mItemNumberOutputName = "itemNumber";
  /**
   * <code>getItemNumberOutputName</code> returns String
   * @return    String
   */
  public String getItemNumberOutputName() {
    return mItemNumberOutputName;
  }
  
  /**
   * <code>setItemNumberOutputName</code> sets String to property
   * @param pItemNumberOutputName A String
   */
  public void setItemNumberOutputName(String pItemNumberOutputName) {
    mItemNumberOutputName = pItemNumberOutputName;
  }
  
  /**   This method is called by the ElementTranslatorManager to translate
   * the values from the UI input text fields to the template elements.
   * This class gets the itemNumber value and passes it to the
   * mItemNumberOutputName key of the pOutputNameValueMap. If the unlimited
   * element is enabled, that indicates that the offer applies to unlimited
   * items. In that case, it passes -1 to the mItemNumberOutputName key of
   * the pOutputNameValueMap.  
   *    <br>
   * @param pInputNameElementStateMap 
   * a Map from input name strings to ElementState objects that wrap the 
   * template elements
   * @param pOutputNameValueMap a Map from  output name object string 
   * to the String value
   * @param pItemPropertyInfo a 
   * Map containing all the properties that are in the form,
   * not used by this translator
   * @param pAttributes a Map containing all the translator atributes passed in, 
   * not used by this translator
   * @return null, since no errors should occurr.
   * @exception TemplateException if a map is null or no item number
   * value is found.
   */
  public Map<String, List<Object>> translateInputValues(Map<String, ElementState> pInputNameElementStateMap,
                                            Map<String, String> pOutputNameValueMap,
                                            Object pItemPropertyInfo,
                                            Map<String, String> pAttributes)
    throws TemplateException {
    // Check parameters
    if (isLoggingDebug()) {
      logDebug("translateInputValues()");
    }
    if (pInputNameElementStateMap == null) {
      throw new TemplateException("Null input name element state map.");
    }
    if (pOutputNameValueMap == null) {
      throw new TemplateException("Null output name value map.");
    }

    String translatedValue = null;
    ElementState unlimitedElementState = (ElementState)pInputNameElementStateMap.
      get(getUnlimitedInputName());
    // Only the enabled flag of the unlimited element counts, not its value. When enabled it wins
    // over any item number entered.
    if (unlimitedElementState != null && unlimitedElementState.getEnabled()) {
      translatedValue = UNLIMITED;
    }
    if (translatedValue == null) {
      ElementState itemNumberElementState = (ElementState)pInputNameElementStateMap.
        get(getItemNumberInputName());
      // Precondition: the itemNumber element must be in the map whenever the unlimited element is
      // absent or disabled.
      translatedValue = (String)itemNumberElementState.getValue();
    }
if (isLoggingDebug()) {
  logDebug("translatedValue:" + translatedValue);
}
    if (translatedValue == null) {
      // Nothing is written to the output map in this case.
      throw new TemplateException("null translatedValue.");
    }

    // Set the itemNumber output.
    pOutputNameValueMap.put(getItemNumberOutputName(), translatedValue);
    // Always null; failures are thrown as TemplateException instead.
    return null;
  }

  /** Translates a value when the value of the ATG object must be translated
   * before displaying on the UI component.
   * @param pInputNameElementStateMap a Map from input name strings to
   * ElementState objects that wrap the template elements
   * @param pOutputNameValueMap a Map from output name string to the String value
   * @param pItemPropertyInfo not used by this translator
   * @param pAttributes not used by this translator
   * @exception TemplateException if an error occurs while translating the values
   * @return null
   */
  public Map<String, List<Object>> reverseTranslateOutputValues(Map<String, ElementState> pInputNameElementStateMap,
                                                     Map<String, String> pOutputNameValueMap,
                                                     Object pItemPropertyInfo,
                                                     Map<String, String> pAttributes)
    throws TemplateException {
    if (isLoggingDebug()) {
      logDebug("reverseTranslateOutputValues()");
    }

    // Check parameters
    if (pOutputNameValueMap == null || pOutputNameValueMap.size() < 1) {
      // A null or empty output map returns before the input map is checked, with nothing logged.
      return null;
    }
    if (pInputNameElementStateMap == null) {
      if (isLoggingError()) {
        logError("Null input name element state map.");
      }
      return null;
    }
    String outputValue = (String)pOutputNameValueMap.get(getItemNumberOutputName());
if (isLoggingDebug()) {
  logDebug("outputValue:" + outputValue);
}
    if (outputValue == null) {
      if (isLoggingError()) {
        logError("Null output value.");
      }
      return null;
    }

    ElementState itemNumberElementState = (ElementState)pInputNameElementStateMap.
      get(getItemNumberInputName());
    ElementState unlimitedElementState = (ElementState)pInputNameElementStateMap.
      get(getUnlimitedInputName());
    boolean unlimitedDiscount = false;
    // Only the exact string "-1" marks unlimited; any other text, such as "-1.0", is treated as an
    // item number.
    if (outputValue.equals(UNLIMITED)) {
      unlimitedDiscount = true;
    }
    if (unlimitedElementState != null) {
      if (unlimitedDiscount) {
        // The unlimited element's value is set to "-1" or "false", while translateInputValues
        // reads only its enabled flag, never this value.
        unlimitedElementState.setValue(UNLIMITED);
        } else {
          unlimitedElementState.setValue("false");
        }
    }
    if (itemNumberElementState != null) {
      if (! unlimitedDiscount) {
        itemNumberElementState.setValue(outputValue);
      } else {
        // Cleared so the -1 marker is not shown as an item count.
        itemNumberElementState.setValue("");
      }
    }
    // Always null; problems are only logged.
    return null;
  }
}
