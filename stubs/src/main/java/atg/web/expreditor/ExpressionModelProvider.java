// Stand-in for the host platform's interface: gives expression models by id.
package atg.web.expreditor;

public interface ExpressionModelProvider {
  ExpressionModel getModel(String pId) throws ExpressionModelException;
}
