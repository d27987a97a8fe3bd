// Stand-in for the host platform's class: a promotion template could not be processed.
package atg.repository.editingtemplate;

public class TemplateException extends Exception {
  public TemplateException(String pMessage) { super(pMessage); }
  public TemplateException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
