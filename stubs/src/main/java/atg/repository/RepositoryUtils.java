// Stand-in for the host platform's class: helpers on items and their types.
package atg.repository;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.service.asset.AssetUtils;

import java.util.ArrayList;
import java.util.Collection;

/** Helpers on items and their types. */
public class RepositoryUtils {

  /** The descriptor under a wrapping one; the repositories here hand out the underlying descriptors. */
  public static RepositoryItemDescriptor unwrapItemDescriptor(RepositoryItemDescriptor pDescriptor) {
    return pDescriptor;
  }

  /** True when the item is of the named type or a subtype of it. */
  public static boolean isTypeOfItemDesc(RepositoryItem pItem, String pTypeName) throws RepositoryException {
    RepositoryItemDescriptor type = pItem.getRepository().getItemDescriptor(pTypeName);
    return type != null && type.isInstance(pItem);
  }

  /** True when the first type is the second or a subtype of it. */
  public static boolean isTypeOfItemDesc(RepositoryItemDescriptor pType, RepositoryItemDescriptor pBaseType)
      throws RepositoryException {
    return pType instanceof GSAItemDescriptor && pBaseType instanceof GSAItemDescriptor
        && ((GSAItemDescriptor) pType).isTypeOf((GSAItemDescriptor) pBaseType);
  }

  /** The subtypes of a type, and theirs, down to the last. */
  public static Collection<RepositoryItemDescriptor> getAllSubtypeItemDescriptors(RepositoryItemDescriptor pType)
      throws RepositoryException {
    Collection<RepositoryItemDescriptor> subTypes = new ArrayList<>();
    if (pType instanceof GSAItemDescriptor) {
      for (GSAItemDescriptor subType : ((GSAItemDescriptor) pType).getSubTypeDescriptors()) {
        subTypes.add(subType);
        subTypes.addAll(getAllSubtypeItemDescriptors(subType));
      }
    }
    return subTypes;
  }

  /** The asset URI of an item. */
  public static String getUriForRepositoryItem(RepositoryItem pItem) {
    try {
      return AssetUtils.createAssetURI(pItem);
    }
    catch (atg.service.asset.AssetResolverException e) {
      return null;
    }
  }

  /** The asset URI of the item of a repository (by name), type and id. */
  public static String buildUriForRepositoryItem(String pRepositoryName, String pItemType, String pId) {
    return AssetUtils.createAssetURI(pRepositoryName, pItemType, pId);
  }
}
