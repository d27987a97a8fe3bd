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

  /**
   * Every item of the type is tested in memory by the query's matches method and sorted with the
   * comparator below, unlike the platform's view, which runs the query as SQL on the database.
   */
  private List<RepositoryItem> matching(Query pQuery, SortDirectives pSortDirectives) {
    List<RepositoryItem> items = new ArrayList<>();
    for (GSAItem item : ((GSARepository) mDescriptor.getRepository()).getItems(mDescriptor)) {
      if (pQuery == null || ((GSAQueryBuilder.GSAQuery) pQuery).matches(item))
        items.add(item);
    }
    if (pSortDirectives != null)
      items.sort(new DirectiveOrder(pSortDirectives.getDirectives()));
    return items;
  }

  /** Items in the order of the directives' property values, no value first. */
  private static class DirectiveOrder implements Comparator<RepositoryItem> {
    private final List<SortDirective> mDirectives;

    DirectiveOrder(List<SortDirective> pDirectives) {
      mDirectives = pDirectives;
    }

    @Override
    public int compare(RepositoryItem pLeft, RepositoryItem pRight) {
      for (SortDirective directive : mDirectives) {
        Object left = GSAQueryBuilder.normalize(GSAQueryBuilder.pathValue(pLeft, directive.getPropertyName()));
        Object right = GSAQueryBuilder.normalize(GSAQueryBuilder.pathValue(pRight, directive.getPropertyName()));
        int order = left == right ? 0 : left == null ? -1 : right == null ? 1 : GSAQueryBuilder.compare(left, right);
        if (order != 0)
          return directive.getDirection() == SortDirective.DIR_DESCENDING ? -order : order;
      }
      return 0;
    }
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
