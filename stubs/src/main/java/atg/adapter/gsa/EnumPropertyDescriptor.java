// Stand-in for the host platform's class: a property with a fixed list of values.
package atg.adapter.gsa;

import java.util.LinkedHashMap;
import java.util.Map;

/** A property whose value is one of a list, each with a label. */
public class EnumPropertyDescriptor extends GSAPropertyDescriptor {

  private final Map<String, String> mLabels = new LinkedHashMap<>();

  public void addEnumeratedValue(String pValue, String pLabel) {
    mLabels.put(pValue, pLabel != null ? pLabel : pValue);
  }

  public String[] getEnumeratedValues() {
    return mLabels.keySet().toArray(new String[0]);
  }

  /** The labels of the values, in their order. */
  public String[] getEnumeratedResources() {
    return mLabels.values().toArray(new String[0]);
  }

  /** The label of a value, or of the item's value of this property when given an item. */
  public Object getLocalizedValue(Object pValue) {
    Object value = pValue instanceof atg.repository.RepositoryItem
        ? ((atg.repository.RepositoryItem) pValue).getPropertyValue(getName()) : pValue;
    return value == null ? null : mLabels.getOrDefault(value.toString(), value.toString());
  }
}
