// Stand-in for the host platform's class: a rule text could not be read or written.
package atg.ui.commerce.pricing;

public class DescriptionParserException extends Exception {
  public DescriptionParserException(String pMessage) { super(pMessage); }
  public DescriptionParserException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
