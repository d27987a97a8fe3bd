// Stand-in for the host platform's class: an expression editor request failed.
package atg.remote.expreditor.common.service;

public class FlexExpressionEditorException extends Exception {
  public FlexExpressionEditorException(String pMessage) { super(pMessage); }
}
