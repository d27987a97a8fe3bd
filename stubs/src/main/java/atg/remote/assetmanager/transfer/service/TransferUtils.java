// Stand-in for the host platform's class: import/export helpers.
package atg.remote.assetmanager.transfer.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

public class TransferUtils {

  /** True for a property of the type that is not hidden; false for none. */
  public static boolean isPropertyExportable(RepositoryItemDescriptor pType, DynamicPropertyDescriptor pProperty) {
    return pType != null && pProperty != null
        && !(pProperty instanceof RepositoryPropertyDescriptor && ((RepositoryPropertyDescriptor) pProperty).isHidden());
  }
}
