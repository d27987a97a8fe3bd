// Stand-in for the host platform's interface: a calculator that tells what it is.
package atg.commerce.pricing;

public interface CalculatorInfoProvider {
  CalculatorInfo getCalculatorInfo();
}
