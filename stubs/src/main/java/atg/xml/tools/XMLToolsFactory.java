// Stand-in for the host platform's class: makes XML parsers, formatters and documents.
package atg.xml.tools;

import org.w3c.dom.Document;

public class XMLToolsFactory {

  public XMLToDOMParser createXMLToDOMParser() { return new XMLToDOMParser(); }

  public DocumentFormatter createDocumentFormatter() { return new DocumentFormatter(); }

  public Document createDocument() throws Exception {
    return XMLToDOMParser.newBuilder().newDocument();
  }
}
