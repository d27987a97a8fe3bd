// Stand-in for the host platform's rule language: writes rule expressions as rule XML.
package atg.ui.commerce.pricing;

import atg.nucleus.GenericService;
import atg.ui.expreditor.Expression;
import atg.xml.tools.XMLToDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** Writes the rule elements of expressions into documents, and XML as text without a declaration. */
public class DescriptionBuilderService extends GenericService {

  public Document createDocument() {
    try {
      return XMLToDOMParser.newBuilder().newDocument();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String write(Node pNode) throws DescriptionBuilderException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter text = new StringWriter();
      transformer.transform(new DOMSource(pNode), new StreamResult(text));
      return text.toString();
    }
    catch (Exception e) {
      throw new DescriptionBuilderException(e.getMessage(), e);
    }
  }

  /** A document as text, with no declaration and no added white space. */
  public String createPMDLString(Document pDocument) throws DescriptionBuilderException {
    return write(pDocument);
  }

  /** An element as text, with no declaration and no added white space. */
  public String convertElementToString(Element pElement) throws DescriptionBuilderException {
    return write(pElement);
  }

  private static PricingModelElementExpression element(Expression pExpression) throws DescriptionBuilderException {
    if (!(pExpression instanceof PricingModelElementExpression))
      throw new DescriptionBuilderException("Not a rule element: " + pExpression);
    return (PricingModelElementExpression) pExpression;
  }

  /** Writes a whole rule (the root expression) as the document's element. */
  public void buildDescription(Expression pRoot, Document pDocument) throws DescriptionBuilderException {
    pDocument.appendChild(element(pRoot).toElement(pDocument));
  }

  /** Writes a rule holding the qualifier as the document's element. */
  public void buildQualifierCondition(Expression pQualifier, Document pDocument) throws DescriptionBuilderException {
    Element rule = pDocument.createElement(PMDLConstants.PRICING_MODEL);
    rule.appendChild(element(pQualifier).toElement(pDocument));
    pDocument.appendChild(rule);
  }

  /** Writes a target element into a node (as the element of a document). */
  public void buildTargetCondition(Expression pTarget, Node pNode) throws DescriptionBuilderException {
    Document document = pNode instanceof Document ? (Document) pNode : pNode.getOwnerDocument();
    pNode.appendChild(element(pTarget).toElement(document));
  }
}
