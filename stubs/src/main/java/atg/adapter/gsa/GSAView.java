// Stand-in for the host platform's class: runs queries over the items of one type.
package atg.adapter.gsa;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryViewImpl;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The items of a type and its subtypes, in the order they were added. */
public class GSAView extends RepositoryViewImpl {

  private final GSAItemDescriptor mDescriptor;

  public GSAView(GSAItemDescriptor pDescriptor) {
    mDescriptor = pDescriptor;
  }

  @Override
  public RepositoryItemDescriptor getItemDescriptor() { return mDescriptor; }

  @Override
  public QueryBuilder getQueryBuilder() { return new GSAQueryBuilder(); }

  private List<RepositoryItem> matching(Query pQuery, SortDirectives pSortDirectives) {
    List<RepositoryItem> items = new ArrayList<>();
    for (GSAItem item : ((GSARepository) mDescriptor.getRepository()).getItems(mDescriptor)) {
      if (pQuery == null || ((GSAQueryBuilder.GSAQuery) pQuery).matches(item))
        items.add(item);
    }
    if (pSortDirectives != null) {
      Comparator<RepositoryItem> order = (a, b) -> 0;
      for (SortDirective directive : pSortDirectives.getDirectives()) {
        Comparator<RepositoryItem> key = Comparator.comparing(
            item -> GSAQueryBuilder.normalize(GSAQueryBuilder.pathValue(item, directive.getPropertyName())),
            Comparator.nullsFirst(GSAQueryBuilder::compare));
        order = order.thenComparing(directive.getDirection() == SortDirective.DIR_DESCENDING ? key.reversed() : key);
      }
      items.sort(order);
    }
    return items;
  }

  @Override
  public RepositoryItem[] executeQuery(Query pQuery) {
    return executeQuery(pQuery, 0, -1, null);
  }

  @Override
  public RepositoryItem[] executeQuery(Query pQuery, SortDirectives pSortDirectives) {
    return executeQuery(pQuery, 0, -1, pSortDirectives);
  }

  @Override
  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives) {
    List<RepositoryItem> items = matching(pQuery, pSortDirectives);
    int end = pEndIndex < 0 ? items.size() : Math.min(pEndIndex, items.size());
    if (pStartIndex >= end)
      return null;
    return items.subList(pStartIndex, end).toArray(new RepositoryItem[0]);
  }

  @Override
  public int executeCountQuery(Query pQuery) {
    return matching(pQuery, null).size();
  }
}
