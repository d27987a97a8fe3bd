// Stand-in for the host platform's class: the types of the browse tree's parents and children.
package atg.remote.assetmanager.browse.service;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Types are given as <code>&lt;repository name&gt;:&lt;item type&gt;</code>. An item's children
 * are the items its multi-valued references of its own repository hold.
 */
public class BrowseUtils {

  private static Collection<String> childTypes(Repository pRepository, RepositoryItemDescriptor pType) {
    Collection<String> types = new LinkedHashSet<>();
    for (DynamicPropertyDescriptor property : pType.getPropertyDescriptors()) {
      if (property.isMultiValued() && property instanceof GSAPropertyDescriptor
          && ((GSAPropertyDescriptor) property).getReferencedType() != null
          && ((GSAPropertyDescriptor) property).getReferencedRepositoryPath() == null)
        types.add(pRepository.getRepositoryName() + ":" + ((GSAPropertyDescriptor) property).getReferencedType());
    }
    return types;
  }

  private static RepositoryItemDescriptor type(Repository pRepository, String pFullType) throws RepositoryException {
    return pRepository == null ? null : pRepository.getItemDescriptor(pFullType.substring(pFullType.indexOf(':') + 1));
  }

  /** The types of the children an item of a type may have. */
  public static Collection<String> getPossibleChildTypes(String pFullType) throws RepositoryException {
    Repository repository = ServiceUtils.getRepositoryFromNameOrPath(pFullType.substring(0, pFullType.indexOf(':')));
    RepositoryItemDescriptor type = type(repository, pFullType);
    return type == null ? new ArrayList<>() : childTypes(repository, type);
  }

  /** The types whose items may hold items of the types (or, when asked, of a supertype of them) as children. */
  public static String[] getParentTypes(String[] pFullTypes, boolean pIncludeSuperTypes) throws RepositoryException {
    Collection<String> parents = new LinkedHashSet<>();
    for (String fullType : pFullTypes) {
      Repository repository = ServiceUtils.getRepositoryFromNameOrPath(fullType.substring(0, fullType.indexOf(':')));
      RepositoryItemDescriptor child = type(repository, fullType);
      for (String name : repository == null || child == null ? new String[0] : repository.getItemDescriptorNames()) {
        for (String childType : childTypes(repository, repository.getItemDescriptor(name))) {
          RepositoryItemDescriptor held = type(repository, childType);
          if (held == child || pIncludeSuperTypes && child instanceof GSAItemDescriptor && held instanceof GSAItemDescriptor
              && ((GSAItemDescriptor) child).isTypeOf((GSAItemDescriptor) held))
            parents.add(repository.getRepositoryName() + ":" + name);
        }
      }
    }
    return parents.toArray(new String[0]);
  }
}
