package atg.remote.promotion.template.validators;

import atg.common.text.FastStandardDateFormatters;
import atg.core.text.DateFormatter;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Rejects an end date that is not strictly later than the start date. Both dates come from the
 * element states whose ids match startDateId and endDateId; the value passed in is only checked
 * for being blank.
 */
public class DateValidator extends BaseValidator
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/DateValidator.java#4 $$Change: 1179550 $";
  
  protected static String ERROR_MESSAGE_KEY   = "dateValidator.invalidDateCombination";  
  protected static String DEFAULT_ERROR_MESSAGE = "End date cannot be earlier than the start date.";

  protected static String DATE_FORMAT = "dateValidator.formatString";
  protected static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";

  /**
   * The pattern matches the shape of Timestamp.toString(), so any value that Timestamp.valueOf
   * accepts can be parsed again here.
   */
  static final DateFormatter sDateFormatter
    = FastStandardDateFormatters.getInstance()
       .fromFormatString(DEFAULT_DATE_FORMAT, null, null);
  
  // The id of the one of the start date fields that gets validated
  protected String mStartDateId = "";

  /**
   * Returns the id of the starting date to be compared with ending date. 
   * The value of this variable is set via
   * the configuration files. This should be the ATG PRO id of one 
   * of the start dates.
  */
  public String getStartDateId () { return mStartDateId; }
  /**
   * Sets the id of the starting date to be compared with the ending date.
   *
   * @param pStartDateId This is expected to be the ATG PRO id of one of the start date elements.
   */
  public void setStartDateId (String pStartDateId) { mStartDateId = pStartDateId; }

    // The id of the one of the end date fields that gets validated
  protected String mEndDateId = "";

  /**
   * Returns the id of the ending date to be compared with starting date.
   * The value of this variable is set via
   * the configuration files. This should be the ATG PRO id of one
   * of the end dates.
  */
  public String getEndDateId () { return mEndDateId; }
  /**
   * Sets the id of the ending date to be compared with the starting date.
   *
   * @param pEndDateId This is expected to be the ATG PRO id of one of the end date elements.
   */
  public void setEndDateId (String pEndDateId) { mEndDateId = pEndDateId; }

  //--------------------------------------------------
  /**
   * Validates the element when its blur event gets triggered
   * @param pElementID - ATG PRO id of the element
   * @param pErrorMap - this map contains a list of current validation 
   *    errors for the elements. It is a Map with a key of the element id
   *    and a value that is a String array containing the error messages. 
   *    If PRO finds any key/value pairs from this map on the UI then 
   *    it renders the error messages in the UI.
   * @param pElementType  -- the type of the element 
   * @param pRawValue -- the date in the TextField
   * @param pElementStateList -- the list of ElementState objects that contains the info from the rest of the fields on the page
   * @param pItemPropertyInfo -- the staticSubtypeProperty string specifying the 
   *    dropdown item object and property for a particular dropdown field 
   *    on the page (that contains the TextField specified by pElementID)
  */
   @Override
   public Boolean validate (String pElementID, Map pErrorMap,String pElementType, Object pRawValue, ArrayList<ElementState> pElementStateList, Object pItemPropertyInfo) throws TemplateException
  {
    if(isLoggingDebug()) logDebug("DateValidator.validate called." ); 
    // A blank value on the field being edited skips the comparison entirely. The cast assumes the
    // raw value is a String.
    if (pRawValue == null || ((String)pRawValue).trim().length() == 0) 
    {
      // nothing to validate
      return true;
    }

    //
    // Validate that the start date is before the end date
    DateFormatter dfm = sDateFormatter;
    // These defaults stand whenever no element state matches the configured id, or its value is
    // blank.
    Date startDate = new Date ();
    Date endDate = new Date ();
    
    // Get the staring date     
    // ATG PRO IDs can be nested so make
    // sure that we end up getting an elementState with the correct id.
    for (int i = 0; i < pElementStateList.size (); i++)
    {
      ElementState tempElementState = (ElementState) pElementStateList.get (i);
      // Every matching state is read, so with duplicate ids the last one in the list wins.
      if (tempElementState.getElementID ().equals (getStartDateId ()))
      { // set the value
        // Convert the String format of the date to be the same of the 
        // date popup format.
        try
        {
          // Timestamp.valueOf accepts a one-digit month or day and an optional fraction, and
          // toString writes them out in full, e.g. "10:30:00" becomes "10:30:00.0". A value not in
          // that shape throws IllegalArgumentException, caught below with ParseException.
          Timestamp strtDateTimeStamp = Timestamp.valueOf ((String) tempElementState.getValue ());
          startDate = dfm.parseDate (strtDateTimeStamp.toString ());
        }
        catch (ParseException | IllegalArgumentException pe)
        {
          System.out.println ("ERROR: could not parse date in string \"" + (String) tempElementState.getValue () + "\"");
          String startValue = (String) tempElementState.getValue ();
          if (startValue != null && startValue.trim ().length () > 0)
          {
            updateErrorMap (pErrorMap, pElementID, "Could not parse start date \"" + startValue + "\".");
            return false;
          }
        }
      }
    }

    // Get the ending value     
    // ATG PRO IDs can be nested so make
    // sure that we end up getting an elementState with the correct id.
    for (int i = 0; i < pElementStateList.size (); i++)
    {
      ElementState tempElementState = (ElementState) pElementStateList.get (i);
      if (tempElementState.getElementID ().equals (getEndDateId ()))
      { // set the value
        // Convert the String format of the date to be the same of the 
        // date popup format.

        try
        {
          Timestamp endDateTimeStamp = Timestamp.valueOf ((String) tempElementState.getValue ());
          endDate = dfm.parseDate (endDateTimeStamp.toString ());
        }
        catch (ParseException | IllegalArgumentException pe)
        {
          System.out.println ("ERROR: could not parse date in string \"" + (String) tempElementState.getValue () + "\"");
          String endValue = (String) tempElementState.getValue ();
          if (endValue != null && endValue.trim ().length () > 0)
          {
            updateErrorMap (pErrorMap, pElementID, "Could not parse end date \"" + endValue + "\".");
            return false;
          }
        }
      }
    }

    // Equal start and end dates also fail; only a strictly later end date passes.
    if (startDate.compareTo (endDate) >= 0) 
    {
      // if we get here then the validation failed. 
      // We need to set the error message in the pErrorMap object 
      // that we got as a parameter.

      String errorString = getStringResource(ERROR_MESSAGE_KEY);
      // A result equal to the key is taken to mean no resource was found, so the built-in English
      // text is used.
      if(errorString.equals(ERROR_MESSAGE_KEY)) errorString = DEFAULT_ERROR_MESSAGE;

      // The message is filed under the element being validated, not under the start or end date
      // element.
      updateErrorMap (pErrorMap, pElementID, errorString);

      return false;
    }
    else 
    {
      return true;
    }
  }
}
