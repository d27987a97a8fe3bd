// Stand-in for the host platform's class: a rule names something the grammar does not offer.
package atg.ui.commerce.pricing;

public class DescriptionElementNotFoundException extends DescriptionParserException {
  public DescriptionElementNotFoundException(String pMissing) { super(pMissing); }
}
