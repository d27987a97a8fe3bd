// Stand-in for the host platform's class: a rule making a fixed word.
package atg.ui.expreditor;

public class TokenConstruct extends Construct {

  private final String mValue;

  public TokenConstruct(String pValue) {
    mValue = pValue;
  }

  public String getValue() { return mValue; }
}
