// Stand-in for the host platform's class: a rule making a typed-in value.
package atg.ui.expreditor;

public class LiteralConstruct extends Construct {

  @Override
  protected Class<? extends Expression> getDefaultExpressionClass() {
    return LiteralExpression.class;
  }
}
