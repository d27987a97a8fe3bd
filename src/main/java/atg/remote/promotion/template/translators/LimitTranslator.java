package atg.remote.promotion.template.translators;

import atg.core.i18n.LocaleTools;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Map;

/**
 *
 * Limit translator is responsible for translating user specified evaluationLimitValue 
 */
public class LimitTranslator extends BaseTranslator implements MultiElementTranslator{    

    /**
     * class version string
     */
    public static String CLASS_VERSION =
        "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/LimitTranslator.java#4 $$Change: 1179550 $";
    
  
    // Property: Limit check box input name.
    protected String mLimitCheckBoxInputName = "limit_checkBox";
    
    /**
     * @return The mLimitCheckBoxInputName value.
     */
    public String getLimitCheckBoxInputName()
    {
        return mLimitCheckBoxInputName;
    }
    
    /**
     * @param pLimitCheckBoxInputName the value to set.
     */
    public void setLimitCheckBoxInputName(String pLimitCheckBoxInputName)
    {
        mLimitCheckBoxInputName = pLimitCheckBoxInputName;
    }
    
    // Property: Limit text box input name.
    protected String mLimitTextInputName ="limit_textInput";
    
    /**
     * @return The mLimitTextInputName value.
     */
    public String getLimitTextInputName()
    {
        return mLimitTextInputName;
    }
    
    /**
     * @param pLimitTextInputName the value to set.
     */
    public void setLimitTextInputName(String pLimitTextInputName)
    {
        mLimitTextInputName = pLimitTextInputName;
    }

    // Property: Evaluation Limit Value output name.
    protected String mEvaluationLimitOuputName = "evaluationLimitValue";
    
   /**
     * @return The mEvaluationLimitOuputName value.
     */
    public String getEvaluationLimitOuputName()
    {
      return mEvaluationLimitOuputName;
    }

   /**
     * @param pEvaluationLimitOuputName the value to set.
     */
    public void setEvaluationLimitOuputName(String pEvaluationLimitOuputName)
    {
      mEvaluationLimitOuputName = pEvaluationLimitOuputName;
    }
    
    public Map<String, List<Object>> reverseTranslateOutputValues(Map<String, ElementState> pInputNameElementStateMap, Map<String, String> pOutputNameValueMap, 
        Object pItemPropertyInfo, Map<String, String> pAttributes) throws TemplateException
    {
      if (isLoggingDebug())
      {
        logDebug("reverseTranslateOutputValues()");
      }
      // In the event that both output parameter are not set the checkbox should always be false.

      // Ensure output elements are non-null
      if ((pInputNameElementStateMap != null) && ((pOutputNameValueMap == null) || (pOutputNameValueMap.size() < 1)))
      {
        // An absent or empty output map means no limit was stored, so the checkbox is cleared and
        // the text field is emptied and disabled.
        ElementState limitTextInputElementState = pInputNameElementStateMap.get(getLimitTextInputName());
        ElementState limitCheckBoxElementState = pInputNameElementStateMap.get(getLimitCheckBoxInputName());

        // set checkbox element state to *not* checked
        limitCheckBoxElementState.setValue("false");

        // disable limit value
        limitTextInputElementState.setEnabled(false);
        limitTextInputElementState.setValue("");

        return null;
      }

      // Ensure input elements are non-null
      if (pInputNameElementStateMap == null)
      {
        if(isLoggingError()) 
        {
          logError("Null input name element state map.");
        }
        return null;
      }

      // Get the Limit element state objects.
      ElementState limitCheckBoxElementState = (ElementState)pInputNameElementStateMap.get(getLimitCheckBoxInputName());
      // get limit textinput element state
      ElementState limitTextInputElementState = (ElementState)pInputNameElementStateMap.get(getLimitTextInputName());
      
      // Get the evaluation limit from the output map
      String evaluationLimitValue = null;
      if ((pOutputNameValueMap != null) && (pOutputNameValueMap.size() >= 1))
        evaluationLimitValue = (String)pOutputNameValueMap.get(getEvaluationLimitOuputName());
      
      int evaluationLimitInt;
      try
      {
        // Integer.parseInt also throws NumberFormatException for null, so a missing or non-integer
        // stored value becomes -1 and the box is shown unchecked.
        evaluationLimitInt = Integer.parseInt( evaluationLimitValue );
      }
      catch (NumberFormatException e)
      {
        evaluationLimitInt = -1;
      }

      // Any negative value means no limit. Zero counts as a limit, so "0" checks the box and shows
      // 0.
      if ( evaluationLimitInt < 0 )
      {
        // set checkbox element state to *not* checked
        limitCheckBoxElementState.setValue("false");
        
        // disable limit value
        limitTextInputElementState.setValue("");
        limitTextInputElementState.setEnabled(false);
      }
      else
      {
        // set checkbox element state to checked
        limitCheckBoxElementState.setValue("true");

        // put value in text field
        DecimalFormat df = new DecimalFormat(getDecimalFormatString(), new DecimalFormatSymbols(ServletUtil.getUserLocale()));
        // The number is formatted with the user's locale symbols, so the separators match what the
        // user types. translateInputValues undoes this with parseLocalizedString.
        limitTextInputElementState.setValue(df.format(evaluationLimitInt));        
        
        // enable limit value
        limitTextInputElementState.setEnabled(true);
      }

      return null;
    }

    /**
     * Translates the limit check box and text input into the evaluation limit output value.
     *
     * @param pInputNameElementStateMap the input element states
     * @param pOutputNameValueMap the output map receiving the evaluation limit
     * @param pItemPropertyInfo unused
     * @param pAttributes unused
     * @return always null
     * @throws TemplateException if neither limit element is found
     */
    public Map<String, List<Object>> translateInputValues(Map<String, ElementState> pInputNameElementStateMap, Map<String, String> pOutputNameValueMap,
        Object pItemPropertyInfo, Map<String, String> pAttributes) throws TemplateException
    {
      String evaluationLimitValue = "";

      // Get the element state objects.
      ElementState limitCheckBoxElementState = (ElementState)pInputNameElementStateMap.get(getLimitCheckBoxInputName());
      ElementState limitTextInputElementState = (ElementState)pInputNameElementStateMap.get(getLimitTextInputName());

      // Check to see if we found the limit elements.
      if ((limitCheckBoxElementState == null) && (limitTextInputElementState == null))
        throw new TemplateException("No "+getLimitCheckBoxInputName()+" or "+getLimitTextInputName()+" element ids found.");

      // Parse values from the evaluation limit check box to create the value we want in the final output map.
      if ((limitCheckBoxElementState != null) && (limitTextInputElementState != null) && (limitCheckBoxElementState.getValue().equals("true")))
        evaluationLimitValue = LocaleTools.getInstance().parseLocalizedString((String)limitTextInputElementState.getValue());
      else
        evaluationLimitValue = "-1";

      // Save this value in the output map.
      if ( !"".equals(evaluationLimitValue) )
      {
        pOutputNameValueMap.put(getEvaluationLimitOuputName(), evaluationLimitValue);
      }

      return null;
    }
}
