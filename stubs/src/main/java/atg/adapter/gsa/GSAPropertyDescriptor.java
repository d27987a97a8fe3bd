// Stand-in for the host platform's class: a property of an in-memory item type.
package atg.adapter.gsa;

import atg.beans.DynamicBeanInfo;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A property with its value type (<code>string, int, long, double, float, boolean, date,
 * timestamp, enumerated, item</code>), how it holds many values (<code>set, list, map, array</code>
 * or single) and, for references, the type and repository of the referenced items.
 */
public class GSAPropertyDescriptor extends RepositoryPropertyDescriptor {

  private String mDataType = "string";
  private String mCardinality;
  private String mReferencedType;
  private String mReferencedRepositoryPath;
  private List<String> mDerivedFrom;
  private List<String> mDerivedNotEmpty;

  public String getDataType() { return mDataType; }
  public void setDataType(String pDataType) { mDataType = pDataType; }

  /** null for a single value, else set, list, map or array. */
  public void setCardinality(String pCardinality) { mCardinality = pCardinality; }

  public String getReferencedType() { return mReferencedType; }
  public void setReferencedType(String pReferencedType) { mReferencedType = pReferencedType; }

  /** The path of the repository of the referenced items; null for the property's own repository. */
  public String getReferencedRepositoryPath() { return mReferencedRepositoryPath; }
  public void setReferencedRepositoryPath(String pReferencedRepositoryPath) { mReferencedRepositoryPath = pReferencedRepositoryPath; }

  /** For a derived property: the properties whose first value (not null) is its value ("id" is the item's id). */
  public void setDerivedFrom(List<String> pDerivedFrom) { mDerivedFrom = pDerivedFrom; }
  /** For a derived property: the multi-valued properties whose having values (any of them) is its (Boolean) value. */
  public void setDerivedNotEmpty(List<String> pDerivedNotEmpty) { mDerivedNotEmpty = pDerivedNotEmpty; }

  public boolean isDerived() { return mDerivedFrom != null || mDerivedNotEmpty != null; }

  /** The value of a derived property of an item. */
  public Object deriveValue(RepositoryItem pItem) {
    if (mDerivedNotEmpty != null) {
      for (String name : mDerivedNotEmpty) {
        Object values = pItem.getPropertyValue(name);
        if (values instanceof Collection ? !((Collection<?>) values).isEmpty()
            : values instanceof Map ? !((Map<?, ?>) values).isEmpty() : values != null)
          return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    for (String name : mDerivedFrom) {
      Object value = "id".equals(name) ? pItem.getRepositoryId() : pItem.getPropertyValue(name);
      if (value != null)
        return value;
    }
    return null;
  }

  public boolean isReference() { return "item".equals(mDataType); }

  /** The Java class of one value. */
  public Class elementClass() {
    switch (mDataType) {
      case "int": return Integer.class;
      case "long": return Long.class;
      case "double": return Double.class;
      case "float": return Float.class;
      case "boolean": return Boolean.class;
      case "date": return Date.class;
      case "timestamp": return Timestamp.class;
      case "item": return RepositoryItem.class;
      default: return String.class;
    }
  }

  /** The repository that holds the referenced items. */
  public Repository referencedRepository() {
    if (mReferencedRepositoryPath == null)
      return getItemDescriptor().getRepository();
    return (Repository) Nucleus.getGlobalNucleus().resolveName(mReferencedRepositoryPath);
  }

  @Override
  public DynamicBeanInfo getPropertyBeanInfo() throws java.beans.IntrospectionException {
    if (!isReference())
      return super.getPropertyBeanInfo();
    try {
      return referencedRepository().getItemDescriptor(mReferencedType);
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  /** A new empty holder of many values, or null for a single-valued property. */
  public Object newCollection() {
    if (mCardinality == null)
      return null;
    switch (mCardinality) {
      case "set": return new LinkedHashSet<>();
      case "map": return new LinkedHashMap<>();
      default: return new ArrayList<>();
    }
  }

  /** One value from its text or JSON form: references stay ids until read. */
  public Object toValue(Object pRaw) {
    if (pRaw == null || !(pRaw instanceof String || pRaw instanceof Number || pRaw instanceof Boolean))
      return pRaw;
    String text = pRaw.toString();
    switch (mDataType) {
      case "int": return Integer.valueOf(text);
      case "long": return Long.valueOf(text);
      case "double": return Double.valueOf(text);
      case "float": return Float.valueOf(text);
      case "boolean": return Boolean.valueOf(text);
      case "date":
      case "timestamp": return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
      default: return text;
    }
  }

  /** A whole value (one, or a collection or map of them) from its JSON form. */
  public Object toPropertyValue(Object pRaw) {
    if (mCardinality == null || pRaw == null)
      return toValue(pRaw);
    Object holder = newCollection();
    if (holder instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) pRaw).entrySet())
        ((Map<Object, Object>) holder).put(entry.getKey(), toValue(entry.getValue()));
      return holder;
    }
    for (Object element : (Collection<?>) pRaw)
      ((Collection<Object>) holder).add(toValue(element));
    return "array".equals(mCardinality) ? ((List<?>) holder).toArray() : holder;
  }

  /** Replaces ids by the referenced items in a value read from the data; null when nothing changed. */
  public Object resolveReferences(Object pValue) {
    if (!isReference() || pValue == null)
      return null;
    if (pValue instanceof String)
      return lookup((String) pValue);
    if (pValue instanceof Collection) {
      boolean changed = false;
      for (Object element : (Collection<?>) pValue)
        changed |= element instanceof String;
      if (!changed)
        return null;
      Collection<Object> resolved = (Collection<Object>) newCollection();
      for (Object element : (Collection<?>) pValue)
        resolved.add(element instanceof String ? lookup((String) element) : element);
      resolved.remove(null);
      return resolved;
    }
    if (pValue instanceof Map) {
      Map<Object, Object> map = (Map<Object, Object>) pValue;
      Map<Object, Object> resolved = new LinkedHashMap<>();
      boolean changed = false;
      for (Map.Entry<Object, Object> entry : map.entrySet()) {
        Object value = entry.getValue();
        changed |= value instanceof String;
        resolved.put(entry.getKey(), value instanceof String ? lookup((String) value) : value);
      }
      return changed ? resolved : null;
    }
    if (pValue instanceof Object[]) {
      Object[] array = ((Object[]) pValue).clone();
      boolean changed = false;
      for (int i = 0; i < array.length; i++) {
        if (array[i] instanceof String) {
          array[i] = lookup((String) array[i]);
          changed = true;
        }
      }
      return changed ? array : null;
    }
    return null;
  }

  private RepositoryItem lookup(String pId) {
    try {
      return referencedRepository().getItem(pId, mReferencedType);
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  /** Sets the Java types of the property from its data type and cardinality. */
  void initTypes() {
    Class element = elementClass();
    if (mCardinality == null) {
      setPropertyType(element);
      return;
    }
    setComponentPropertyType(element);
    switch (mCardinality) {
      case "set": setPropertyType(Set.class); break;
      case "list": setPropertyType(List.class); break;
      case "map": setPropertyType(Map.class); break;
      default: setPropertyType(java.lang.reflect.Array.newInstance(element, 0).getClass());
    }
  }
}
