package atg.remote.promotion.expreditor.psc;

import atg.servlet.ServletUtil;
import atg.ui.expreditor.Construct;
import atg.ui.expreditor.Expression;
import atg.web.expreditor.ExpressionModel;

import java.util.Locale;

/**
 * This class inherits from the ExpressionModel base class.
 * It overrides getRootExpression() to create the expression lazily from the configured construct.
 */
public class PSCExpressionModel 
extends ExpressionModel
{
  //-------------------------------------
  /**
   * CLASS_VERSION
   */
  public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCExpressionModel.java#3 $$Change: 1174377 $";

  /**
   * This is the default construct; PSCExpressionModelService overwrites it on every model it
   * creates.
   */
  protected String mConstructName = "psc-comparison";
  
  public String getConstructName() {
    return mConstructName;
  }
  
  public void setConstructName(String pConstructName) {
    mConstructName = pConstructName;
  }
  
  /**
   * 
   * @param pContextId the id of the context this model belongs to
   */
  public PSCExpressionModel(String pContextId) 
  {
    mContextId = pContextId;
  } // end PSCExpressionModel(String)

  
  protected Expression mExpression;
  protected String mContextId;

  @Override
  public Expression getRootExpression() 
  {       
      // The expression is created lazily on first access. If creation fails, mExpression stays
      // null and every later call retries.
      if (mExpression == null) {
          createExpression(getConstructName());
           if (isLoggingDebug())
          logDebug("expression was null so created new one: " + mExpression);
      }    
      return mExpression;
  }

  public String getContextId() {
    return mContextId;
  }    
  
  public void createExpression(String pConstructName)
  {  
    // A null construct name leaves mExpression untouched, so getRootExpression may return null.
    if (pConstructName == null) 
        return;
    
    try {
        Locale locale = ServletUtil.getUserLocale();
        Construct construct = getConstructService().getGrammarConstruct(pConstructName,locale);
        mExpression = construct.createExpression(getJspExpressionContext());
    } catch (Exception e) {
      if(isLoggingError())
          logError(e);
    }
  } // end createExpression(String)
  
} // end class PSCExpressionModel
