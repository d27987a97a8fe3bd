package atg.remote.promotion.template.validators;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.servlet.ServletUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>Base class for validators. Provides localized string resources from a
 * resource bundle and the aggregation of error messages in an error map.
 * 
 */


public abstract class BaseValidator
	extends GenericService
	implements Validator {
  
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/validators/BaseValidator.java#3 $$Change: 1174377 $"; //$NON-NLS-1$

  protected ResourceBundle mResourceBundle = null;
  
  protected String mResourceBundleName = null;
  
  public String getResourceBundleName() {
    return mResourceBundleName;
  }

  /**
   * <p> set the resource bundle name  ie: './ActorTemplateResources'
   * @param pResourceBundleName
   */
  public void setResourceBundleName(String pResourceBundleName){
    mResourceBundleName = pResourceBundleName;
  }
  
  private Locale mUserLocale = null ; 
 
  /**
   * <p> returns the user locale the resource bundle was loaded for.
   * 
   * @return mUserLocale
   */
  public Locale getUserLocale() {
    return mUserLocale;
  }
  
  /**
   * set the user locale
   * @param pNewUserLocale - runtime locale of the currently logged in user.
   */
  public void setUserLocale(Locale pNewUserLocale) {
    this.mUserLocale = pNewUserLocale;
  }
  
  
  /**
   * set user locale and retrieve the resource bundle during the startup of the service
   * 
   * @exception ServiceException
   * @see atg.nucleus.GenericService#doStartService()
   */
  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();
    // get it once at startup and then be sure to reset any time we use it
    setUserLocale(ServletUtil.getUserLocale()); 
    String resourceBundleName = getResourceBundleName();
    
  if (resourceBundleName != null) {
    // The bundle is loaded once for the startup locale. getStringResource reloads it whenever the
    // current user's locale differs from the stored one.
    mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
  }
}
  
  /**
   * <p> Updates the error list for a particular element in the error map. You
   * can have multiple errors per element. The error list is the List value in
   * the map passed in.
   *
   * @param pErrorMap
   *                 - map for aggregating errors, to be returned to caller; uses
   *                 as a key the pElementID in which the error was detected
   * @param pErrorKey
   *                 - key to use to look for the List in the map
   * @param pErrorMessage
   *                 - message to add to the list in the map, unless the
   *                 list already contains it
   *
   */
  protected void updateErrorMap(Map<String,List> pErrorMap, String pErrorKey,
                                String pErrorMessage) {
    // Each key maps to one list of messages, and the first error creates that list. A message
    // already in the list is not added again, so repeating a check never duplicates an error.
    // pErrorMap must not be null.
    if (!pErrorMap.containsKey(pErrorKey)) {
      List<String> errorList = new ArrayList<String>();
      errorList.add(pErrorMessage);
      pErrorMap.put(pErrorKey, errorList);

    } else {
      List<String> errorList = (List<String>)pErrorMap.get(pErrorKey);
      if (!errorList.contains(pErrorMessage)) {
        errorList.add(pErrorMessage);
      }
      pErrorMap.put(pErrorKey, errorList);

    }
  }
  
  

/**
 * Returns the localized string for the given key from the resource bundle.
 * If the resource bundle does not contain the key, the key itself is returned.
 * @param pResourceKey - the resource key
 * 
 * @return localized string or if no localized string exists, the key it was passed in  
 */  
  protected String getStringResource(String pResourceKey) {
    return getStringResource(pResourceKey, null);
  }
  
   protected String getStringResource(String pResourceKey, Object[] pArgs) {

    // When the bundle is missing or lacks the key, the key itself is returned and pArgs are
    // ignored.
    String displayText = pResourceKey;
    if (pResourceKey != null) {
      ///Ensure resources is for correct locale
      ResourceBundle bundle;
      synchronized (this) {
        if (null != getUserLocale() && ! getUserLocale().equals(ServletUtil.getUserLocale())) {
          setUserLocale(ServletUtil.getUserLocale());
          mResourceBundle = LayeredResourceBundle.getBundle(getResourceBundleName(), ServletUtil.getUserLocale());
          
        }
        bundle = mResourceBundle;
      }
      if (bundle != null && bundle.containsKey(displayText)) {
        displayText = bundle.getString(displayText);
        // Arguments fill MessageFormat placeholders, e.g. "{0} is required" with {"Band"} gives
        // "Band is required".
        if (pArgs != null)
          displayText = MessageFormat.format(displayText, pArgs);
      }
    } else {
      if (isLoggingError())
        logError("pResourceKey is null."); //$NON-NLS-1$
      // A null key is logged and returns null rather than the key.
      return null;
    }

    return displayText;
  }
  
}
