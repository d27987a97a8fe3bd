// Stand-in for the host platform's class: builds queries evaluated on items in memory.
package atg.adapter.gsa;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/** Queries as conditions on items; ids and items compare as their ids. */
public class GSAQueryBuilder implements QueryBuilder {

  /** A condition on an item. */
  public static class GSAQuery implements Query {
    private final Predicate<RepositoryItem> mCondition;
    private final String mText;

    GSAQuery(Predicate<RepositoryItem> pCondition, String pText) {
      mCondition = pCondition;
      mText = pText;
    }

    public boolean matches(RepositoryItem pItem) { return mCondition.test(pItem); }

    @Override
    public String toString() { return mText; }
  }

  /** A property path or a constant. */
  public static class GSAQueryExpression implements QueryExpression {
    private final Function<RepositoryItem, Object> mValue;
    private final String mText;

    GSAQueryExpression(Function<RepositoryItem, Object> pValue, String pText) {
      mValue = pValue;
      mText = pText;
    }

    Object value(RepositoryItem pItem) { return mValue.apply(pItem); }

    @Override
    public String toString() { return mText; }
  }

  /** The value of a property path: "id" is the item's id, a reference is followed, collections are flattened. */
  static Object pathValue(RepositoryItem pItem, String pPath) {
    Object value = pItem;
    for (String name : pPath.split("\\.")) {
      value = stepValue(value, name);
      if (value == null)
        return null;
    }
    return value;
  }

  private static Object stepValue(Object pValue, String pName) {
    if (pValue instanceof Collection) {
      List<Object> values = new ArrayList<>();
      for (Object element : (Collection<?>) pValue) {
        Object value = stepValue(element, pName);
        if (value instanceof Collection)
          values.addAll((Collection<?>) value);
        else if (value != null)
          values.add(value);
      }
      return values;
    }
    if (!(pValue instanceof GSAItem))
      return null;
    GSAItem item = (GSAItem) pValue;
    atg.repository.RepositoryPropertyDescriptor property = item.getGSADescriptor().findProperty(pName);
    if (property == null)
      return pName.equalsIgnoreCase("id") ? item.getRepositoryId() : null;
    return item.getPropertyValue(property.getName());
  }

  /** A value as compared: an item as its id, a number as a BigDecimal, a date as its time. */
  static Object normalize(Object pValue) {
    if (pValue instanceof RepositoryItem)
      return ((RepositoryItem) pValue).getRepositoryId();
    if (pValue instanceof Number)
      return new BigDecimal(pValue.toString()).stripTrailingZeros();
    if (pValue instanceof Date)
      return ((Date) pValue).getTime();
    return pValue;
  }

  /** The values of a single value, collection, array or map, normalized. */
  static List<Object> values(Object pValue) {
    if (pValue == null)
      return Collections.emptyList();
    Collection<?> raw = pValue instanceof Collection ? (Collection<?>) pValue
        : pValue instanceof Object[] ? Arrays.asList((Object[]) pValue)
        : pValue instanceof Map ? ((Map<?, ?>) pValue).values() : Collections.singletonList(pValue);
    List<Object> values = new ArrayList<>();
    for (Object element : raw)
      values.add(normalize(element));
    return values;
  }

  @SuppressWarnings("unchecked")
  static int compare(Object pLeft, Object pRight) {
    if (pLeft instanceof Comparable && pRight != null && pLeft.getClass() == pRight.getClass())
      return ((Comparable<Object>) pLeft).compareTo(pRight);
    return String.valueOf(pLeft).compareTo(String.valueOf(pRight));
  }

  private static boolean test(Object pLeft, Object pRight, int pOperation) {
    return Objects.equals(pLeft, pRight) == (pOperation == EQUALS);
  }

  private static GSAQueryExpression expression(QueryExpression pExpression) {
    return (GSAQueryExpression) pExpression;
  }

  @Override
  public QueryExpression createPropertyQueryExpression(String pPropertyName) {
    return new GSAQueryExpression(item -> pathValue(item, pPropertyName), pPropertyName);
  }

  @Override
  public QueryExpression createConstantQueryExpression(Object pValue) {
    return new GSAQueryExpression(item -> pValue, String.valueOf(pValue));
  }

  @Override
  public Query createUnconstrainedQuery() {
    return new GSAQuery(item -> true, "ALL");
  }

  /** Compares the values; a property with many values matches when any of them does. */
  @Override
  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation) {
    return new GSAQuery(item -> {
      Object right = normalize(expression(pRight).value(item));
      Object left = expression(pLeft).value(item);
      if (left instanceof Collection) {
        for (Object value : values(left)) {
          if (test(value, right, pOperation))
            return pOperation != NOT_EQUALS;
        }
        return pOperation == NOT_EQUALS;
      }
      return test(normalize(left), right, pOperation);
    }, pLeft + " op" + pOperation + " " + pRight);
  }

  /** True for no value and for an empty collection. */
  @Override
  public Query createIsNullQuery(QueryExpression pProperty) {
    return new GSAQuery(item -> values(expression(pProperty).value(item)).isEmpty(), pProperty + " IS NULL");
  }

  @Override
  public Query createNotQuery(Query pQuery) {
    return new GSAQuery(item -> !((GSAQuery) pQuery).matches(item), "NOT (" + pQuery + ")");
  }

  @Override
  public Query createAndQuery(Query[] pQueries) {
    return new GSAQuery(item -> Arrays.stream(pQueries).allMatch(q -> ((GSAQuery) q).matches(item)),
        "(" + Arrays.toString(pQueries) + " AND)");
  }

  @Override
  public Query createOrQuery(Query[] pQueries) {
    return new GSAQuery(item -> Arrays.stream(pQueries).anyMatch(q -> ((GSAQuery) q).matches(item)),
        "(" + Arrays.toString(pQueries) + " OR)");
  }

  @Override
  public Query createIncludesAnyQuery(QueryExpression pProperty, QueryExpression pValues) {
    return new GSAQuery(item -> {
      List<Object> wanted = values(expression(pValues).value(item));
      return values(expression(pProperty).value(item)).stream().anyMatch(wanted::contains);
    }, pProperty + " INCLUDES ANY " + pValues);
  }

  @Override
  public Query createIncludesItemQuery(QueryExpression pProperty, Query pQuery) {
    return new GSAQuery(item -> {
      Object value = expression(pProperty).value(item);
      Collection<?> elements = value instanceof Collection ? (Collection<?>) value
          : value == null ? Collections.emptyList() : Collections.singletonList(value);
      return elements.stream().anyMatch(e -> e instanceof RepositoryItem && ((GSAQuery) pQuery).matches((RepositoryItem) e));
    }, pProperty + " INCLUDES ITEM (" + pQuery + ")");
  }
}
