// Stand-in for the host platform's class: the component container.
package atg.nucleus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Creates components on first use from <code>.properties</code> files found in its configuration
 * layers, a later layer overriding an earlier one property by property. The file's path under a
 * layer is the component's path. <code>$class</code> names the class; each other property is set
 * through its setter, its text converted to the setter's type: text, numbers, booleans, arrays,
 * lists and sets by commas, maps as <code>key=value,key=value</code>, and components by absolute
 * path. A property written <code>name+=</code> adds to the value of the earlier layers. Then the
 * component is started.
 */
public class Nucleus extends GenericService {

  private static Nucleus sGlobalNucleus;

  private final List<File> mConfigurationLayers = new ArrayList<>();
  private final Map<String, Object> mComponents = new HashMap<>();

  /**
   * @param pConfigurationLayers folders of component configuration, the last one winning
   */
  public Nucleus(String... pConfigurationLayers) {
    for (String layer : pConfigurationLayers)
      mConfigurationLayers.add(new File(layer));
    setNucleus(this);
    setAbsoluteName("/");
    sGlobalNucleus = this;
  }

  /** The container most recently made. */
  public static Nucleus getGlobalNucleus() {
    return sGlobalNucleus;
  }

  /**
   * A file or folder configured beside a component, e.g. its data file (or, for a name starting
   * with /, at that path of the layers): the one of the last layer that has it, or null.
   */
  public File getConfigurationFile(String pComponentPath, String pFileName) {
    String folder = pFileName.startsWith("/") ? "" : pComponentPath.substring(0, pComponentPath.lastIndexOf('/') + 1);
    for (int i = mConfigurationLayers.size() - 1; i >= 0; i--) {
      File file = new File(mConfigurationLayers.get(i), folder + pFileName);
      if (file.exists())
        return file;
    }
    return null;
  }

  @Override
  public Object resolveName(String pPath) {
    return resolveName(pPath, true);
  }

  /**
   * The component at an absolute path, created if pCreate is set and it has a configuration;
   * null otherwise.
   */
  public synchronized Object resolveName(String pPath, boolean pCreate) {
    if (pPath == null || pPath.trim().isEmpty())
      return null;
    String path = pPath.trim();
    if (!path.startsWith("/"))
      path = "/" + path;
    if (path.equals("/"))
      return this;
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    Object component = mComponents.get(path);
    if (component != null || !pCreate)
      return component;
    Properties properties = readConfiguration(path);
    String className = properties == null ? null : properties.getProperty("$class");
    if (className == null)
      return null;
    try {
      component = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
      mComponents.put(path, component);
      if (component instanceof GenericService) {
        ((GenericService) component).setNucleus(this);
        ((GenericService) component).setAbsoluteName(path);
      }
      for (String name : properties.stringPropertyNames()) {
        if (!name.startsWith("$"))
          setProperty(component, name, properties.getProperty(name).trim());
      }
      if (component instanceof GenericService)
        ((GenericService) component).doStartService();
      return component;
    }
    catch (Exception e) {
      mComponents.remove(path);
      if (isLoggingError())
        logError("Unable to create component " + path, e);
      return null;
    }
  }

  /** The merged configuration of a path over all layers, or null when no layer has it. */
  private Properties readConfiguration(String pPath) {
    Properties merged = null;
    for (File layer : mConfigurationLayers) {
      File file = new File(layer, pPath.substring(1) + ".properties");
      if (!file.isFile())
        continue;
      if (merged == null)
        merged = new Properties();
      Properties values = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      }
      catch (IOException e) {
        if (isLoggingError())
          logError("Unable to read " + file, e);
      }
      for (String name : values.stringPropertyNames()) {
        String value = values.getProperty(name).trim();
        if (name.endsWith("+")) {
          name = name.substring(0, name.length() - 1);
          String earlier = merged.getProperty(name);
          value = earlier == null || earlier.trim().isEmpty() ? value : earlier.trim() + "," + value;
        }
        merged.setProperty(name, value);
      }
    }
    return merged;
  }

  private void setProperty(Object pComponent, String pName, String pText) throws Exception {
    String setterName = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    Exception failure = null;
    Method stringSetter = null;
    for (Method method : pComponent.getClass().getMethods()) {
      if (!method.getName().equals(setterName) || method.getParameterCount() != 1)
        continue;
      if (method.getParameterTypes()[0] == String.class) {
        stringSetter = method;
        continue;
      }
      try {
        method.invoke(pComponent, convert(pText, method.getGenericParameterTypes()[0]));
        return;
      }
      catch (Exception e) {
        failure = e;
      }
    }
    if (stringSetter != null)
      stringSetter.invoke(pComponent, pText);
    else if (failure != null)
      throw failure;
    else
      throw new NoSuchMethodException(pComponent.getClass().getName() + "." + setterName);
  }

  private static Class<?> rawClass(Type pType) {
    if (pType instanceof Class)
      return (Class<?>) pType;
    if (pType instanceof ParameterizedType)
      return rawClass(((ParameterizedType) pType).getRawType());
    return Object.class;
  }

  private static Type typeArgument(Type pType, int pIndex) {
    if (pType instanceof ParameterizedType)
      return ((ParameterizedType) pType).getActualTypeArguments()[pIndex];
    return String.class;
  }

  private static List<String> split(String pText) {
    List<String> parts = new ArrayList<>();
    for (String part : pText.split(",")) {
      if (!part.trim().isEmpty())
        parts.add(part.trim());
    }
    return parts;
  }

  /** Converts configuration text to a value of the given type. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Object convert(String pText, Type pType) throws Exception {
    Class<?> type = rawClass(pType);
    if (type == String.class || type == Object.class)
      return pText;
    if (type == int.class || type == Integer.class)
      return Integer.valueOf(pText);
    if (type == long.class || type == Long.class)
      return Long.valueOf(pText);
    if (type == double.class || type == Double.class)
      return Double.valueOf(pText);
    if (type == float.class || type == Float.class)
      return Float.valueOf(pText);
    if (type == short.class || type == Short.class)
      return Short.valueOf(pText);
    if (type == byte.class || type == Byte.class)
      return Byte.valueOf(pText);
    if (type == boolean.class || type == Boolean.class)
      return Boolean.valueOf(pText);
    if (type == char.class || type == Character.class)
      return pText.charAt(0);
    if (type == Class.class)
      return Class.forName(pText);
    if (type == Locale.class)
      return Locale.forLanguageTag(pText.replace('_', '-'));
    if (type == File.class)
      return new File(pText);
    if (type.isEnum())
      return Enum.valueOf((Class<Enum>) type, pText);
    if (type.isArray()) {
      List<String> parts = split(pText);
      Object array = Array.newInstance(type.getComponentType(), parts.size());
      for (int i = 0; i < parts.size(); i++)
        Array.set(array, i, convert(parts.get(i), type.getComponentType()));
      return array;
    }
    if (Map.class.isAssignableFrom(type)) {
      Map map = type == ServiceMap.class ? new ServiceMap()
          : type == Properties.class ? new Properties() : new LinkedHashMap();
      for (String entry : split(pText)) {
        int equals = entry.indexOf('=');
        String key = entry.substring(0, equals).trim();
        String value = entry.substring(equals + 1).trim();
        map.put(key, map instanceof ServiceMap ? resolveName(value) : convert(value, typeArgument(pType, 1)));
      }
      return map;
    }
    if (Collection.class.isAssignableFrom(type)) {
      Collection collection = Set.class.isAssignableFrom(type) ? new LinkedHashSet() : new ArrayList();
      for (String part : split(pText))
        collection.add(convert(part, typeArgument(pType, 0)));
      return collection;
    }
    Object component = resolveName(pText);
    if (component == null)
      throw new IllegalArgumentException("No component " + pText);
    return component;
  }
}
