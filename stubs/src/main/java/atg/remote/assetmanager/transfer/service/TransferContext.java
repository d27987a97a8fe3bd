// Stand-in for the host platform's class: the type and properties of the current import or export.
package atg.remote.assetmanager.transfer.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.List;

/** The exported type and the chosen property names (a dotted name reaches the item its id names). */
public class TransferContext {

  private final RepositoryItemDescriptor mType;
  private final List<String> mPropertyNames;

  public TransferContext(RepositoryItemDescriptor pType, List<String> pPropertyNames) {
    mType = pType;
    mPropertyNames = pPropertyNames;
  }

  public RepositoryItemDescriptor getType() { return mType; }
  public List<String> getPropertyNames() { return mPropertyNames; }

  /** The property of a (dotted) name; an ExportException when the type has none. */
  public DynamicPropertyDescriptor getPropertyDescriptor(String pPropertyName) throws ExportException {
    try {
      DynamicPropertyDescriptor property = ServiceUtils.getPropertyDescriptor(mType, pPropertyName);
      if (property == null)
        throw new ExportException(mType.getItemDescriptorName() + " has no property " + pPropertyName);
      return property;
    }
    catch (RepositoryException e) {
      throw new ExportException(e);
    }
  }

  /** The data type name of a chosen property. */
  public String getFormattedPropertyDatatype(String pPropertyName) throws ExportException {
    return PropertyDatatypeResolver.resolveStandardPropertyDatatype(getPropertyDescriptor(pPropertyName).getPropertyType());
  }
}
