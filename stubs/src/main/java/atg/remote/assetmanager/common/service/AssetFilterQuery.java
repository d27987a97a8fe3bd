// Stand-in for the host platform's interface: limits the assets of a type that a user lists.
package atg.remote.assetmanager.common.service;

import atg.repository.Query;
import atg.repository.RepositoryItemDescriptor;

import java.util.Map;

public interface AssetFilterQuery {
  /** The condition the listed assets of the type meet, or null for all of them. */
  Query getQuery(RepositoryItemDescriptor pItemDescriptor);
  /** Other conditions by name, used instead of the query when a list asks for them by that name. */
  Map<String, Query> getReplacementQueryMap(RepositoryItemDescriptor pItemDescriptor);
}
