// Stand-in for the host platform's class: writes a DOM document as indented XML.
package atg.xml.tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.PrintWriter;
import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes the document element without an XML declaration: an element holding only text on one
 * line, others with their child elements on lines of their own, indented.
 */
public class DocumentFormatter {

  /** A node as XML text, as it stands: no declaration and no added white space. */
  public static String toText(Node pNode) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter text = new StringWriter();
    transformer.transform(new DOMSource(pNode), new StreamResult(text));
    return text.toString();
  }

  public void formatToXML(Document pDocument, PrintWriter pWriter, Object pEncoding, boolean pIndent, boolean pNewLines,
                          int pIndentation) {
    if (pDocument.getDocumentElement() != null)
      write(pDocument.getDocumentElement(), pWriter, 0, pIndentation);
    pWriter.flush();
  }

  private static String escape(String pText) {
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private void write(Element pElement, PrintWriter pWriter, int pDepth, int pIndentation) {
    String indent = " ".repeat(pDepth * pIndentation);
    StringBuilder start = new StringBuilder(indent).append('<').append(pElement.getTagName());
    NamedNodeMap attributes = pElement.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      start.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
    boolean hasElements = false;
    StringBuilder text = new StringBuilder();
    for (Node child = pElement.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element)
        hasElements = true;
      else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(child.getNodeValue());
    }
    if (!hasElements) {
      String content = text.toString().trim();
      pWriter.println(content.isEmpty() ? start + "/>" : start + ">" + escape(content) + "</" + pElement.getTagName() + ">");
      return;
    }
    pWriter.println(start + ">");
    for (Node child = pElement.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element)
        write((Element) child, pWriter, pDepth + 1, pIndentation);
    }
    pWriter.println(indent + "</" + pElement.getTagName() + ">");
  }
}
