// Stand-in for the host platform's class: the expression models a user edits, by context id.
package atg.remote.expreditor.common.service;

import atg.nucleus.GenericService;
import atg.web.expreditor.ExpressionModel;

import java.util.HashMap;
import java.util.Map;

public class FlexExpreditorContextManager extends GenericService {

  private final Map<String, FlexExpreditorContext> mContexts = new HashMap<>();

  /** The context of an id, or null. */
  public synchronized FlexExpreditorContext getExpreditorContext(String pId) {
    return mContexts.get(pId);
  }

  /** Registers a model under an id. */
  public synchronized void initExpreditorContext(String pId, ExpressionModel pModel) throws FlexExpressionEditorException {
    if (pId == null || pModel == null)
      throw new FlexExpressionEditorException("A context needs an id and a model");
    mContexts.put(pId, new FlexExpreditorContext(pModel));
  }
}
