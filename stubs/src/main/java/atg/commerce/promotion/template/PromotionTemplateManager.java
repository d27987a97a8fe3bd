// Stand-in for the host platform's class: the promotion templates, read from files beside the configuration.
package atg.commerce.promotion.template;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.editingtemplate.TemplateException;
import atg.xml.tools.DocumentFormatter;
import atg.xml.tools.XMLToDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Each <code>.xml</code> file under the template folder is a template; its id is its path in the
 * folder. A file: <code>&lt;promotion-template promotion-type="..." display-name="..." or
 * display-name-resource="..." resource-bundle="..."&gt;&lt;ui-description&gt;...&lt;/ui-description&gt;
 * &lt;item-properties&gt;&lt;property name="..."&gt;text with ${placeholder}s&lt;/property&gt;...</code>.
 * The root's attributes are the template's information for the client; a template without a
 * promotion type is listed for none.
 */
public class PromotionTemplateManager extends GenericService {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

  private String mTemplateFolder;
  private final Map<String, Element> mTemplates = new TreeMap<>();

  public String getTemplateFolder() { return mTemplateFolder; }
  public void setTemplateFolder(String pTemplateFolder) { mTemplateFolder = pTemplateFolder; }

  @Override
  public void doStartService() throws ServiceException {
    Path folder = getNucleus().getConfigurationFile(getAbsoluteName(), mTemplateFolder).toPath();
    try (Stream<Path> files = Files.walk(folder)) {
      for (Iterator<Path> paths = files.iterator(); paths.hasNext(); ) {
        Path file = paths.next();
        if (!file.toString().endsWith(".xml"))
          continue;
        Document template = XMLToDOMParser.newBuilder().parse(file.toFile());
        mTemplates.put(folder.relativize(file).toString().replace(File.separatorChar, '/'), template.getDocumentElement());
      }
    }
    catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  private Element template(String pTemplateID) throws TemplateException {
    Element template = pTemplateID == null ? null : mTemplates.get(pTemplateID);
    if (template == null)
      throw new TemplateException("No template " + pTemplateID);
    return template;
  }

  private static Element child(Element pParent, String pTag) {
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && pTag.equals(((Element) node).getTagName()))
        return (Element) node;
    }
    return null;
  }

  /** The item properties of a template, by name: their texts with placeholders. */
  private Map<String, String> properties(String pTemplateID) throws TemplateException {
    Map<String, String> properties = new LinkedHashMap<>();
    Element list = child(template(pTemplateID), "item-properties");
    for (Node node = list == null ? null : list.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element)
        properties.put(((Element) node).getAttribute("name"), node.getTextContent().trim());
    }
    return properties;
  }

  /** The information of each template of a promotion type, by template id. */
  public Map<String, Map> getTemplateInfoForUI(String pPromotionType) {
    Map<String, Map> infos = new LinkedHashMap<>();
    for (Map.Entry<String, Element> template : mTemplates.entrySet()) {
      if (!template.getValue().getAttribute("promotion-type").equals(pPromotionType))
        continue;
      Map<String, String> info = new LinkedHashMap<>();
      NamedNodeMap attributes = template.getValue().getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
        info.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
      infos.put(template.getKey(), info);
    }
    return infos;
  }

  /** The editor's description of a template, as XML text. */
  public String getTemplateUIDescription(String pTemplateID) throws TemplateException {
    Element description = child(template(pTemplateID), "ui-description");
    if (description == null)
      return null;
    try {
      return DocumentFormatter.toText(description);
    }
    catch (Exception e) {
      throw new TemplateException(e.getMessage(), e);
    }
  }

  /** The placeholders of each item property of a template, in order. */
  public Map<String, Object> getPropertyPlaceholdersMap(String pTemplateID) throws TemplateException {
    Map<String, Object> placeholders = new HashMap<>();
    for (Map.Entry<String, String> property : properties(pTemplateID).entrySet()) {
      ArrayList<String> names = new ArrayList<>();
      for (Matcher placeholder = PLACEHOLDER.matcher(property.getValue()); placeholder.find(); ) {
        if (!names.contains(placeholder.group(1)))
          names.add(placeholder.group(1));
      }
      placeholders.put(property.getKey(), names);
    }
    return placeholders;
  }

  private static String fill(String pText, Map<String, String> pValues, boolean pReplaceEmpty) {
    StringBuilder filled = new StringBuilder();
    Matcher placeholder = PLACEHOLDER.matcher(pText);
    while (placeholder.find()) {
      String value = pValues == null ? null : pValues.get(placeholder.group(1));
      placeholder.appendReplacement(filled, Matcher.quoteReplacement(
          value != null ? value : pReplaceEmpty ? "" : placeholder.group()));
    }
    return placeholder.appendTail(filled).toString();
  }

  /** Every item property of a template, its placeholders replaced by the values (by empty text where none is given). */
  public Map<String, Object> getAllProperties(String pTemplateID, Map<String, String> pValues) throws TemplateException {
    Map<String, String> properties = properties(pTemplateID);
    if (properties.isEmpty())
      return null;
    Map<String, Object> filled = new HashMap<>();
    for (Map.Entry<String, String> property : properties.entrySet())
      filled.put(property.getKey(), fill(property.getValue(), pValues, true));
    return filled;
  }

  /** One item property of a template, its placeholders replaced by the values; those without one are emptied or kept. */
  public Object getProperty(String pPropertyName, String pTemplateID, Map<String, String> pValues, boolean pReplaceEmptyPlaceholders)
      throws TemplateException {
    String text = properties(pTemplateID).get(pPropertyName);
    if (text == null)
      throw new TemplateException("Template " + pTemplateID + " has no property " + pPropertyName);
    return fill(text, pValues, pReplaceEmptyPlaceholders);
  }
}
