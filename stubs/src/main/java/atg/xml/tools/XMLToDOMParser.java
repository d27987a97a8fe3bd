// Stand-in for the host platform's class: reads XML into a DOM document.
package atg.xml.tools;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** A parser that never fetches the DTD a document names. */
public class XMLToDOMParser {

  /** A builder that reads DOCTYPEs without loading their DTDs. */
  public static DocumentBuilder newBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String pPublicId, String pSystemId) {
        return new InputSource(new StringReader(""));
      }
    });
    return builder;
  }

  public Document parse(InputStream pInput, boolean pValidate, Object pErrorHandler) throws Exception {
    return newBuilder().parse(pInput);
  }
}
