// Stand-in for the host platform's class: the default XML tools.
package atg.xml.tools;

public class DefaultXMLToolsFactory extends XMLToolsFactory {

  private static final DefaultXMLToolsFactory sInstance = new DefaultXMLToolsFactory();

  public static XMLToolsFactory getInstance() { return sInstance; }
}
