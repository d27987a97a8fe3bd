// Stand-in for the host platform's interface: the type an expression offers or accepts.
package atg.ui.expreditor;

public interface ExpressionType {
}
