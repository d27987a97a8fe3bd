// Stand-in for the host platform's class: the editor of rule (pricing model) properties.
package atg.ui.commerce.pricing;

import java.beans.PropertyEditorSupport;

/** Marks a property whose value is a rule text, edited as an expression. */
public class PricingModelPropertyEditor extends PropertyEditorSupport {
}
