// Stand-in for the host platform's interface: names of the rule language.
package atg.ui.commerce.pricing;

public interface PMDLConstants {
  String PRICING_MODEL = "pricing-model";
  String QUALIFIER = "qualifier";
  String TARGET = "target";
}
