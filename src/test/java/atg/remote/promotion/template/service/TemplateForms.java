/*
 * Builds, from a template's editor description, the ElementStates a client would send for that
 * template. The XML is fetched from the service by template id and parsed into a DOM. Each
 * <element> node becomes an ElementState and each <translator> node becomes a
 * MultiElementTranslatorState, both in document order. An element's value comes from pStored by
 * placeholder when pStored is given and the element has a placeholder, otherwise from pValues by
 * element id. The private attribute helper turns an absent optional attribute into null.
 */
package atg.remote.promotion.template.service;

import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.ElementStates;
import atg.remote.promotion.template.model.MultiElementTranslatorState;
import atg.xml.tools.XMLToDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** What the client makes of a template's editor description: the element and translator states it sends. */
public class TemplateForms {

  /**
   * The states of a template's form: each element with its value (from pValues by element id, or
   * by placeholder from pStored when filling the form from a promotion; enabled when it has one),
   * each translator with the stored outputs.
   */
  public static ElementStates states(PromotionTemplateService pService, String pTemplateID, Map<String, ?> pValues,
                                     Map<String, String> pStored, Object pItemPropertyInfo) throws Exception {
    Document form = XMLToDOMParser.newBuilder().parse(new InputSource(new StringReader(
        pService.getTemplate(pTemplateID).getTemplateUIDescription())));
    ElementStates states = new ElementStates();
    states.setTemplateID(pTemplateID);
    states.setItemPropertyInfo(pItemPropertyInfo);
    ArrayList<ElementState> elements = new ArrayList<>();
    // getElementsByTagName searches the whole document, so element nodes nested anywhere in the
    // form are included, in document order.
    NodeList nodes = form.getElementsByTagName("element");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element node = (Element) nodes.item(i);
      ElementState state = new ElementState();
      state.setElementID(node.getAttribute("id"));
      state.setElementType(node.getAttribute("type"));
      // id and type use getAttribute, which yields an empty string when the attribute is absent;
      // the optional names and paths go through attribute() so that absence reads as null.
      state.setPlaceholderName(attribute(node, "placeholder"));
      state.setTranslatorPath(attribute(node, "translator"));
      state.setValidatorPath(attribute(node, "validator"));
      state.setEventHandlerPath(attribute(node, "event-handler"));
      // Deep-imports the node into a fresh Document of its own, so the state carries a standalone
      // copy of the element and its children, detached from the form.
      Document xml = XMLToDOMParser.newBuilder().newDocument();
      xml.appendChild(xml.importNode(node, true));
      state.setElementXML(xml);
      // pStored wins whenever it is non-null and the element has a placeholder, even if pStored
      // lacks that key; pValues is then ignored. Example: placeholder "discount" with pStored
      // {discount: "10"} gives "10", while pStored {} gives null.
      state.setValue(pStored != null && state.getPlaceholderName() != null ? pStored.get(state.getPlaceholderName())
          : pValues == null ? null : pValues.get(state.getElementID()));
      // Enabled follows the value alone, so an element left without a value is sent disabled.
      state.setEnabled(state.getValue() != null);
      elements.add(state);
    }
    states.setElementStateList(elements);
    ArrayList<MultiElementTranslatorState> translators = new ArrayList<>();
    nodes = form.getElementsByTagName("translator");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element node = (Element) nodes.item(i);
      MultiElementTranslatorState translator = new MultiElementTranslatorState();
      translator.setPath(node.getAttribute("path"));
      Map<String, String> inputs = new HashMap<>();
      Map<String, String> outputs = new HashMap<>();
      Map<String, String> stored = new HashMap<>();
      HashMap<String, String> attributes = new HashMap<>();
      // "*" matches every descendant, not only direct children; any tag other than input or output
      // lands in the attribute map by its name and value attributes.
      NodeList parts = node.getElementsByTagName("*");
      for (int j = 0; j < parts.getLength(); j++) {
        Element part = (Element) parts.item(j);
        // Keyed by element id, so a second input naming the same element overwrites the first.
        if (part.getTagName().equals("input"))
          inputs.put(part.getAttribute("element"), part.getAttribute("name"));
        else if (part.getTagName().equals("output")) {
          outputs.put(part.getAttribute("name"), part.getAttribute("placeholder"));
          // Only outputs whose placeholder has a non-null stored value get an entry, keyed by
          // output name rather than by placeholder.
          if (pStored != null && pStored.get(part.getAttribute("placeholder")) != null)
            stored.put(part.getAttribute("name"), pStored.get(part.getAttribute("placeholder")));
        }
        else
          attributes.put(part.getAttribute("name"), part.getAttribute("value"));
      }
      translator.setElementIDInputNameMap(inputs);
      translator.setOutputNamePlaceholderNameMap(outputs);
      translator.setOutputNameValueMap(stored);
      translator.setAttributeMap(attributes);
      translators.add(translator);
    }
    states.setMultiElementTranslatorStateList(translators);
    return states;
  }

  private static String attribute(Element pElement, String pName) {
    return pElement.hasAttribute(pName) ? pElement.getAttribute(pName) : null;
  }
}
