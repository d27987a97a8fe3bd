// Stand-in for the host platform's class: a rule text could not be read or written.
package atg.ui.commerce.pricing;

public class DescriptionBuilderException extends Exception {
  public DescriptionBuilderException(String pMessage) { super(pMessage); }
  public DescriptionBuilderException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
