// Stand-in for the host platform's service: the grammar constructs of expression editors.
package atg.ui.expreditor;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The constructs of a grammar read from a JSON file beside the configuration:
 * <code>{"constructs": {"&lt;name&gt;": {"kind": "sequence|choice|property-choice|token|literal",
 * "class", "description", "value" (token), "elements" (sequence), "options" (choices),
 * "attributes": {...}}}}</code>; elements and options name other constructs.
 */
public class ConstructService extends GenericService {

  private String mGrammarFile;
  private JsonNode mGrammar;
  private final Map<String, Construct> mConstructs = new HashMap<>();

  public String getGrammarFile() { return mGrammarFile; }
  public void setGrammarFile(String pGrammarFile) { mGrammarFile = pGrammarFile; }

  @Override
  public void doStartService() throws ServiceException {
    File file = getNucleus().getConfigurationFile(getAbsoluteName(), mGrammarFile);
    try {
      mGrammar = new ObjectMapper().readTree(file).path("constructs");
    }
    catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  /** The construct of a name; an IllegalArgumentException for an unknown one. */
  public synchronized Construct getGrammarConstruct(String pName, Locale pLocale) {
    Construct construct = mConstructs.get(pName);
    if (construct != null)
      return construct;
    JsonNode definition = mGrammar.get(pName);
    if (definition == null)
      throw new IllegalArgumentException("No grammar construct " + pName);
    String kind = definition.path("kind").asText("token");
    switch (kind) {
      case "sequence": construct = new SequenceRule(); break;
      case "choice": construct = new ChoiceRule(); break;
      case "property-choice": construct = new PropertyChoiceRule(); break;
      case "literal": construct = new LiteralConstruct(); break;
      case "token": construct = new TokenConstruct(definition.path("value").asText(pName)); break;
      default:
        try {
          construct = (Construct) Class.forName(kind).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalArgumentException("Unknown kind of construct " + kind, e);
        }
    }
    construct.setName(pName);
    construct.setDescription(definition.path("description").asText(null));
    if (definition.has("class"))
      construct.setExpressionClass(definition.get("class").asText());
    for (Iterator<Map.Entry<String, JsonNode>> attributes = definition.path("attributes").fields(); attributes.hasNext(); ) {
      Map.Entry<String, JsonNode> attribute = attributes.next();
      construct.setAttribute(attribute.getKey(), attribute.getValue().asText());
    }
    mConstructs.put(pName, construct);
    for (JsonNode element : definition.path("elements"))
      ((SequenceRule) construct).addConstruct(getGrammarConstruct(element.asText(), pLocale));
    for (JsonNode option : definition.path("options"))
      ((ChoiceRule) construct).addConstruct(getGrammarConstruct(option.asText(), pLocale));
    return construct;
  }
}
