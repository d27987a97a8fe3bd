// Stand-in for the host platform's class: names the data types of exported values.
package atg.remote.assetmanager.transfer.service;

import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class PropertyDatatypeResolver {

  /** "string", "number", "boolean", "date", "item", "collection" or "map" for a value class. */
  public static String resolveStandardPropertyDatatype(Class pClass) {
    if (pClass == null)
      return "string";
    if (Number.class.isAssignableFrom(pClass))
      return "number";
    if (Boolean.class.isAssignableFrom(pClass))
      return "boolean";
    if (Date.class.isAssignableFrom(pClass))
      return "date";
    if (RepositoryItem.class.isAssignableFrom(pClass))
      return "item";
    if (Collection.class.isAssignableFrom(pClass) || pClass.isArray())
      return "collection";
    if (Map.class.isAssignableFrom(pClass))
      return "map";
    return "string";
  }
}
