package atg.flex.service;

import atg.nucleus.Nucleus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The start: a gateway over the configuration layers, which runs call lines as the client sends them; helpers for the tests. */
public class GatewayCalls {

  /** A gateway started as the program starts it, over a new container. */
  public static RemoteGateway start() {
    return (RemoteGateway) new Nucleus("stubs/config", "config").resolveName("/atg/flex/service/RemoteGateway");
  }

  /** The JSON of a call's result. */
  public static JsonNode json(RemoteGateway pGateway, String pCall) throws Exception {
    return new ObjectMapper().readTree(pGateway.call(pCall));
  }

  /**
   * The node at a dotted path (names and array indexes) of a result, following the references
   * the gateway prints for objects met again.
   */
  public static JsonNode at(JsonNode pRoot, String pPath) {
    JsonNode node = pRoot;
    for (String step : pPath.split("\\.")) {
      node = step.matches("\\d+") ? node.get(Integer.parseInt(step)) : node.get(step);
      if (node != null && node.has("$ref"))
        node = at(pRoot, node.get("$ref").asText().substring(2).replaceAll("\\[(\\d+)\\]", ".$1"));
    }
    return node;
  }

  /** The value of a property in a view of an opened asset, or null when the view does not show it. */
  public static JsonNode propertyValue(JsonNode pEditorState, int pView, String pPropertyName) {
    JsonNode categories = at(pEditorState, "views." + pView + ".propertyCategoryStates");
    for (int c = 0; c < categories.size(); c++) {
      JsonNode properties = at(pEditorState, "views." + pView + ".propertyCategoryStates." + c + ".propertyStates");
      for (int p = 0; p < properties.size(); p++) {
        String path = "views." + pView + ".propertyCategoryStates." + c + ".propertyStates." + p;
        if (pPropertyName.equals(at(pEditorState, path + ".descriptor.propertyName").asText()))
          return at(pEditorState, path + ".value");
      }
    }
    return null;
  }
}
