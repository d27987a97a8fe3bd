// Stand-in for the host platform's remoting of the browser client; the program's main class.
package atg.flex.service;

import atg.core.i18n.LocaleUtils;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.xml.tools.DocumentFormatter;
import atg.xml.tools.XMLToDOMParser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.beans.Introspector;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs remote calls, one a line: <code>&lt;component path&gt; &lt;method&gt; &lt;JSON array of
 * arguments&gt;</code>. Each call runs in a request of the configured user locale; its result is
 * one line of JSON (bean getters followed, a repeated object printed as a reference to its first
 * place), or one <code>ERROR</code> line. Lines starting with <code>#</code> are comments.
 * Where a parameter (or a value inside one) is untyped, a JSON object with a <code>$class</code>
 * member becomes an object of that class, as the client's typed objects do; an XML document is
 * given as its text.
 */
public class RemoteGateway extends GenericService {

  private static final int MAX_DEPTH = 40;

  private final ObjectMapper mMapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(MapperFeature.USE_STD_BEAN_NAMING, true)
      .registerModule(new SimpleModule().addDeserializer(Object.class, new JsonDeserializer<Object>() {
        @Override
        public Object deserialize(JsonParser pParser, DeserializationContext pContext) throws IOException {
          return fromTree(pParser.readValueAsTree());
        }
      }).addDeserializer(Document.class, new JsonDeserializer<Document>() {
        @Override
        public Document deserialize(JsonParser pParser, DeserializationContext pContext) throws IOException {
          try {
            return XMLToDOMParser.newBuilder().parse(new InputSource(new StringReader(pParser.getValueAsString())));
          }
          catch (Exception e) {
            throw new IOException("Not XML: " + pParser.getValueAsString(), e);
          }
        }
      }));

  private String mUserLocale = "en_US";

  /** The locale of the user the calls run as, e.g. en_US. */
  public String getUserLocale() { return mUserLocale; }
  public void setUserLocale(String pUserLocale) { mUserLocale = pUserLocale; }

  /**
   * Starts the container over the configuration layers given as arguments and runs the calls
   * read from standard input; only the replies go to standard output, the code's own prints go
   * to standard error.
   */
  public static void main(String[] pArgs) throws Exception {
    PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    System.setOut(System.err);
    Nucleus nucleus = new Nucleus(pArgs);
    RemoteGateway gateway = (RemoteGateway) nucleus.resolveName("/atg/flex/service/RemoteGateway");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String result = gateway.call(line);
      if (result != null)
        out.println(result);
    }
  }

  /** Runs one call line: its JSON result, an ERROR line, or null for a blank or comment line. */
  public String call(String pLine) {
    String line = pLine.trim();
    if (line.isEmpty() || line.startsWith("#"))
      return null;
    Locale locale = LocaleUtils.getCachedLocale(getUserLocale());
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(getNucleus(), locale != null ? locale : Locale.US));
    try {
      String[] parts = line.split("\\s+", 3);
      if (parts.length < 2)
        throw new IllegalArgumentException("A call is <component path> <method> <JSON array of arguments>");
      JsonNode args = mMapper.readTree(parts.length > 2 ? parts[2] : "[]");
      if (!args.isArray())
        throw new IllegalArgumentException("The arguments are not a JSON array: " + parts[2]);
      Object component = getNucleus().resolveName(parts[0]);
      if (component == null)
        throw new IllegalArgumentException("No component " + parts[0]);
      Object result = invoke(component, parts[1], args);
      return mMapper.writeValueAsString(toJson(result, new IdentityHashMap<>(), "$", 0));
    }
    catch (Throwable e) {
      Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
      if (isLoggingDebug())
        logDebug(line, error);
      return "ERROR " + error;
    }
    finally {
      ServletUtil.setCurrentRequest(null);
    }
  }

  /** Calls the first public method of that name whose parameters the JSON arguments convert to. */
  private Object invoke(Object pComponent, String pMethodName, JsonNode pArgs) throws Exception {
    Method[] methods = pComponent.getClass().getMethods();
    Arrays.sort(methods, new Comparator<Method>() {
      @Override
      public int compare(Method pLeft, Method pRight) {
        return pLeft.toGenericString().compareTo(pRight.toGenericString());
      }
    });
    Exception conversionError = null;
    for (Method method : methods) {
      if (!method.getName().equals(pMethodName) || method.getParameterCount() != pArgs.size())
        continue;
      Object[] values = new Object[pArgs.size()];
      try {
        for (int i = 0; i < values.length; i++)
          values[i] = convertArgument(pArgs.get(i), method.getGenericParameterTypes()[i]);
      }
      catch (IllegalArgumentException | AssetResolverException e) {
        conversionError = e;
        continue;
      }
      return method.invoke(pComponent, values);
    }
    if (conversionError != null)
      throw conversionError;
    throw new NoSuchMethodException(pComponent.getClass().getName() + "." + pMethodName
        + " with " + pArgs.size() + " arguments");
  }

  /**
   * An untyped JSON value: a typed object where it names its $class (a Java array where that is
   * an array class, of the values under $items), else maps, lists and plain values.
   */
  private Object fromTree(JsonNode pNode) throws IOException {
    if (pNode.isObject() && pNode.has("$class")) {
      ObjectNode members = ((ObjectNode) pNode).deepCopy();
      String className = members.remove("$class").asText();
      try {
        Class<?> type = Class.forName(className);
        return mMapper.treeToValue(type.isArray() ? members.path("$items") : members, type);
      }
      catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("No class " + className);
      }
    }
    if (pNode.isObject()) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> fields = pNode.fields(); fields.hasNext(); ) {
        Map.Entry<String, JsonNode> field = fields.next();
        map.put(field.getKey(), fromTree(field.getValue()));
      }
      return map;
    }
    if (pNode.isArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonNode item : pNode)
        list.add(fromTree(item));
      return list;
    }
    if (pNode.isNumber())
      return pNode.numberValue();
    if (pNode.isBoolean())
      return pNode.booleanValue();
    return pNode.isNull() || pNode.isMissingNode() ? null : pNode.asText();
  }

  /**
   * A JSON argument as a value of the parameter's type. Text stands for the asset of an asset URI
   * where the parameter is a repository item or an asset, and for the component of a path where
   * the parameter is of a component's type.
   */
  private Object convertArgument(JsonNode pArg, java.lang.reflect.Type pType) throws AssetResolverException {
    Class<?> type = mMapper.constructType(pType).getRawClass();
    if (pArg.isTextual() && type != String.class && type != Object.class) {
      String text = pArg.asText();
      if (type == AssetWrapper.class || RepositoryItem.class.isAssignableFrom(type)) {
        AssetWrapper asset = AssetUtils.getAssetResolver().resolveAsset(text);
        return type == AssetWrapper.class ? asset : asset.getAsset();
      }
      Object component = text.startsWith("/") ? getNucleus().resolveName(text) : null;
      if (type.isInstance(component))
        return component;
    }
    return mMapper.convertValue(pArg, mMapper.constructType(pType));
  }

  /** A result as JSON: values as they are, XML as text, beans through their getters, a repeated object as a reference. */
  private JsonNode toJson(Object pValue, Map<Object, String> pSeen, String pPath, int pDepth) throws Exception {
    if (pValue == null || pValue instanceof String || pValue instanceof Number || pValue instanceof Boolean)
      return mMapper.valueToTree(pValue);
    if (pValue instanceof Date)
      return mMapper.valueToTree(new Timestamp(((Date) pValue).getTime()).toString());
    if (pValue instanceof RepositoryItem)
      return mMapper.valueToTree(AssetUtils.createAssetURI(pValue));
    if (pValue instanceof Node)
      return mMapper.valueToTree(DocumentFormatter.toText((Node) pValue));
    if (pValue instanceof GenericService && ((GenericService) pValue).getAbsoluteName() != null)
      return mMapper.valueToTree(((GenericService) pValue).getAbsoluteName());
    if (pValue instanceof Character || pValue instanceof Enum || pValue instanceof Locale
        || pValue instanceof Class || pDepth > MAX_DEPTH || pValue.getClass().getName().startsWith("java.lang."))
      return mMapper.valueToTree(pValue.toString());
    String first = pSeen.get(pValue);
    if (first != null)
      return mMapper.createObjectNode().put("$ref", first);
    pSeen.put(pValue, pPath);
    if (pValue instanceof Map) {
      ObjectNode node = mMapper.createObjectNode();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) pValue).entrySet()) {
        String key = String.valueOf(entry.getKey());
        node.set(key, toJson(entry.getValue(), pSeen, pPath + "." + key, pDepth + 1));
      }
      return node;
    }
    if (pValue instanceof Collection || pValue.getClass().isArray()) {
      Object[] items = pValue instanceof Collection ? ((Collection<?>) pValue).toArray() : toArray(pValue);
      ArrayNode node = mMapper.createArrayNode();
      for (int i = 0; i < items.length; i++)
        node.add(toJson(items[i], pSeen, pPath + "[" + i + "]", pDepth + 1));
      return node;
    }
    Map<String, Method> getters = new TreeMap<>();
    for (Method method : pValue.getClass().getMethods()) {
      String name = method.getName();
      if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
          || method.getReturnType() == void.class || name.equals("getClass"))
        continue;
      if (name.startsWith("get") && name.length() > 3)
        getters.put(Introspector.decapitalize(name.substring(3)), method);
      else if (name.startsWith("is") && name.length() > 2
          && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class))
        getters.put(Introspector.decapitalize(name.substring(2)), method);
    }
    if (getters.isEmpty())
      return mMapper.valueToTree(pValue.toString());
    ObjectNode node = mMapper.createObjectNode();
    for (Map.Entry<String, Method> getter : getters.entrySet()) {
      Object value;
      try {
        getter.getValue().trySetAccessible();
        value = getter.getValue().invoke(pValue);
      }
      catch (Exception e) {
        continue;
      }
      node.set(getter.getKey(), toJson(value, pSeen, pPath + "." + getter.getKey(), pDepth + 1));
    }
    return node;
  }

  private static Object[] toArray(Object pArray) {
    Object[] items = new Object[Array.getLength(pArray)];
    for (int i = 0; i < items.length; i++)
      items[i] = Array.get(pArray, i);
    return items;
  }
}
