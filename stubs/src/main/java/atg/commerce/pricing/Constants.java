// Stand-in for the host platform's class: the pricing messages.
package atg.commerce.pricing;

public class Constants {
  public static final String MAX_VALUE_EXCEEDED = "The value is larger than the largest number allowed.";
}
