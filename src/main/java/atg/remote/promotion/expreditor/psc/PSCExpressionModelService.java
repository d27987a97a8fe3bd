package atg.remote.promotion.expreditor.psc;

import atg.remote.expreditor.common.service.FlexExpreditorContext;
import atg.remote.expreditor.common.service.FlexExpreditorContextManager;
import atg.remote.expreditor.common.service.FlexExpressionEditorException;
import atg.web.expreditor.ExpressionModel;
import atg.web.expreditor.ExpressionModelException;
import atg.web.expreditor.ExpressionModelProvider;

import java.rmi.server.UID;

/**
 * This class provides a place to obtain (or create) an instance of a PSCExpressionModel 
 * based on a given id. If no id is provided, it will create a new ID and a new
 * PSCExpressionModel instance based on it.
 */
public class PSCExpressionModelService extends ExpressionModel implements ExpressionModelProvider
{
  /**
   * CLASS_VERSION
   */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/psc/PSCExpressionModelService.java#3 $$Change: 1174377 $";

  protected String mConstructName = "psc-comparison";  
  public String getConstructName() {
    return mConstructName;
  }
  public void setConstructName(String pConstructName) {
    mConstructName = pConstructName;
  }
  

  protected FlexExpreditorContextManager mContextManager = null;
  
  /**
   * @return  the mContextManager.
   */
  public FlexExpreditorContextManager getContextManager() 
  {
    return mContextManager;
  }

  /**
   * Sets the contextManager.
   * @param pContextManager  the context manager to be used
   */
  public void setContextManager(FlexExpreditorContextManager pContextManager) {
    mContextManager = pContextManager;
  }
  

  /**
   * Returns a PSCExpressionModel
   *
   * @param pId the ID that identifies this model
   * @return a ExpressionModel representing pId
   */
  @Override
  public ExpressionModel getModel(String pId)
    throws ExpressionModelException
  {
      PSCExpressionModel model = null;
            
      if (pId != null) {
          
          // An existing model is reused only when the context manager has a context for this id.
          FlexExpreditorContext context = getContextManager().getExpreditorContext(pId);
          if (context != null) {
              
              // The stored model must be a PSCExpressionModel, or this cast throws.
              model = (PSCExpressionModel)context.getExpressionModel();
          }
      }
      
      // A new model is built when no id is given, or when the id has no registered context.
      if (model == null) {
          String id = pId;
          // A fresh UID string serves as the context id for a new editing session.
          if (id == null)
              id = new UID().toString();
          model = new PSCExpressionModel(id);
          model.setConstructName(getConstructName());
          
          // The new model copies this service's construct service, JSP context, locale and service
          // info, so it builds expressions the same way.
          model.setConstructService(getConstructService());
          model.setDisableExpressionContextReset(isDisableExpressionContextReset());
          model.setJspExpressionContext(getJspExpressionContext());
          model.setNucleus(getNucleus());
          model.setRequestLocale(getRequestLocale());
          model.setServiceInfo(getServiceInfo());
                  
          // Only models with a generated id are registered. A caller-supplied id with no context
          // gets an unregistered model, so the next call with that id builds another one.
          if (pId == null) {
              try {
                  getContextManager().initExpreditorContext(id, model);
              } catch (FlexExpressionEditorException ex) {
                  // Context registration failures reach the caller as ExpressionModelException.
                  throw new ExpressionModelException(ex);
              }
          }
      }
      return model;
  } // end getModel(String)

} // end class PSCExpressionModelService
