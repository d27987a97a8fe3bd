// Stand-in for the host platform's class: DOM helpers.
package atg.ui.expreditor.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtils {

  /** The first child element with that tag, or null. */
  public static Element getChildElement(Node pParent, String pTagName) {
    if (pParent == null)
      return null;
    for (Node child = pParent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && pTagName.equals(((Element) child).getTagName()))
        return (Element) child;
    }
    return null;
  }

  /** The text inside an element. */
  public static String getElementText(Element pElement) {
    return pElement == null ? null : pElement.getTextContent();
  }
}
