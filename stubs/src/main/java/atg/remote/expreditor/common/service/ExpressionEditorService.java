// Stand-in for the host platform's service that the client calls to show and edit expressions.
package atg.remote.expreditor.common.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.nucleus.GenericService;
import atg.ui.expreditor.ChoiceExpression;
import atg.ui.expreditor.Expression;
import atg.ui.expreditor.LiteralExpression;
import atg.ui.expreditor.PropertyTokenExpression;
import atg.ui.expreditor.TerminalExpression;
import atg.web.expreditor.ExpressionModel;
import atg.web.expreditor.targeting.RepositoryItemSetExpression;
import atg.ui.expreditor.dynamo.DateTokenExpression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the tree of an expression model (a registered context id, or the path of a model
 * component) and takes the client's edits: a value typed into a node, a choice made.
 */
public class ExpressionEditorService extends GenericService {

  private FlexExpreditorContextManager mContextManager;

  public FlexExpreditorContextManager getContextManager() { return mContextManager; }
  public void setContextManager(FlexExpreditorContextManager pContextManager) { mContextManager = pContextManager; }

  private ExpressionModel model(String pContextId) throws FlexExpressionEditorException {
    FlexExpreditorContext context = mContextManager.getExpreditorContext(pContextId);
    Object model = context != null ? context.getExpressionModel() : getNucleus().resolveName(pContextId);
    if (!(model instanceof ExpressionModel))
      throw new FlexExpressionEditorException("No expression model " + pContextId);
    return (ExpressionModel) model;
  }

  private Expression node(String pContextId, String pIdentifier) throws FlexExpressionEditorException {
    Expression root = model(pContextId).getRootExpression();
    Expression node = root == null ? null : root.findByIdentifier(pIdentifier);
    if (node == null)
      throw new FlexExpressionEditorException("No expression " + pIdentifier + " in " + pContextId);
    return node;
  }

  /** The tree of a model: each node's identifier, name, text or value, and a choice's options. */
  public Map<String, Object> getExpression(String pContextId) throws FlexExpressionEditorException {
    Expression root = model(pContextId).getRootExpression();
    return root == null ? null : state(root);
  }

  private static boolean isVisible(Expression pOption) {
    if (!(pOption instanceof PropertyTokenExpression))
      return true;
    DynamicPropertyDescriptor property = ((PropertyTokenExpression) pOption).getPropertyDescriptor();
    return !property.isExpert() && !property.isHidden();
  }

  private Map<String, Object> state(Expression pExpression) {
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("identifier", pExpression.getIdentifier());
    state.put("name", pExpression.getConstruct() == null ? null : pExpression.getConstruct().getName());
    state.put("enabled", pExpression.isEnabled());
    if (pExpression instanceof ChoiceExpression) {
      ChoiceExpression choice = (ChoiceExpression) pExpression;
      List<Map<String, Object>> options = new ArrayList<>();
      for (int i = 0; i < choice.getNumElements(); i++) {
        Expression option = choice.getElement(i);
        if (!isVisible(option))
          continue;
        Map<String, Object> optionState = new LinkedHashMap<>();
        optionState.put("identifier", option.getIdentifier());
        optionState.put("text", option.getText());
        optionState.put("available", choice.isAvailable(i));
        options.add(optionState);
      }
      state.put("options", options);
      state.put("chosen", choice.getCurrentChoice() == null ? null : state(choice.getCurrentChoice()));
    }
    else if (pExpression instanceof TerminalExpression) {
      state.put("text", pExpression.getText());
      Object value = ((TerminalExpression) pExpression).getValue();
      state.put("value", pExpression instanceof LiteralExpression ? ((LiteralExpression) pExpression).getValueAsText() : value);
    }
    else {
      List<Map<String, Object>> elements = new ArrayList<>();
      for (Expression child : pExpression.children())
        elements.add(state(child));
      state.put("elements", elements);
    }
    return state;
  }

  /** Sets the value of a literal, date or item-set node from text; the tree after it. */
  public Map<String, Object> updateToken(String pContextId, String pIdentifier, String pValue) throws FlexExpressionEditorException {
    Expression node = node(pContextId, pIdentifier);
    if (node instanceof LiteralExpression)
      ((LiteralExpression) node).setValueAsText(pValue);
    else if (node instanceof RepositoryItemSetExpression)
      ((RepositoryItemSetExpression) node).setValue(pValue);
    else if (node instanceof DateTokenExpression)
      ((DateTokenExpression) node).setValue(pValue);
    else
      throw new FlexExpressionEditorException("Expression " + pIdentifier + " takes no value");
    return getExpression(pContextId);
  }

  /**
   * Chooses, in the choice holding the option of an identifier, the option at an index counted
   * among the options shown (expert and hidden properties are not shown); the tree after it. An
   * option that does not take the type coerced onto the choice is not chosen.
   */
  public Map<String, Object> updateChoice(String pContextId, String pIdentifier, String pIndex) throws FlexExpressionEditorException {
    Expression option = node(pContextId, pIdentifier);
    if (!(option.getParent() instanceof ChoiceExpression))
      throw new FlexExpressionEditorException("Expression " + pIdentifier + " is no option of a choice");
    ChoiceExpression choice = (ChoiceExpression) option.getParent();
    int visible = Integer.parseInt(pIndex.trim());
    for (int i = 0; i < choice.getNumElements(); i++) {
      if (isVisible(choice.getElement(i)) && visible-- == 0) {
        if (choice.isAvailable(i))
          choice.setChoiceIndex(i);
        return getExpression(pContextId);
      }
    }
    throw new FlexExpressionEditorException("No option " + pIndex + " in " + choice.getIdentifier());
  }
}
