// Stand-in for the host platform's class: web helpers.
package atg.web;

import atg.repository.RepositoryItemDescriptor;

public class Utils {

  /** The path of the property that names the items of a type, or null. */
  public static String getItemDisplayPropertyPath(RepositoryItemDescriptor pType) {
    return pType.getDisplayNameProperty() == null ? null : pType.getDisplayNameProperty().getName();
  }
}
