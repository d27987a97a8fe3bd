// Stand-in for the host platform's class: a fixed word of a grammar, such as an operator.
package atg.ui.expreditor;

/** A token: its value is its construct's value (e.g. an operator's name). */
public class TokenExpression extends TerminalExpression {

  @Override
  public Object getValue() {
    return mConstruct instanceof TokenConstruct ? ((TokenConstruct) mConstruct).getValue() : null;
  }

  /** A token offering a class (attribute "propertyType": the class or its name) has that type. */
  @Override
  public ExpressionType getType() {
    Object type = mConstruct == null ? null : mConstruct.getAttribute("propertyType");
    try {
      if (type instanceof String)
        type = Class.forName((String) type);
    }
    catch (ClassNotFoundException e) {
      type = null;
    }
    return type instanceof Class ? new ClassType((Class) type) : super.getType();
  }

  @Override
  public String getText() {
    String text = super.getText();
    return text != null ? text : getValue() == null ? null : getValue().toString();
  }
}
