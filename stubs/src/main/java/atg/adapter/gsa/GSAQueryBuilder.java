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

/** Queries as conditions on items; ids and items compare as their ids. */
public class GSAQueryBuilder implements QueryBuilder {

  /** A condition on an item. */
  public abstract static class GSAQuery implements Query {
    private final String mText;

    GSAQuery(String pText) {
      mText = pText;
    }

    public abstract boolean matches(RepositoryItem pItem);

    @Override
    public String toString() { return mText; }
  }

  /** A property path or a constant. */
  public abstract static class GSAQueryExpression implements QueryExpression {
    private final String mText;

    GSAQueryExpression(String pText) {
      mText = pText;
    }

    abstract Object value(RepositoryItem pItem);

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

  /**
   * Every operation other than EQUALS tests for inequality here, so ordering comparisons such as
   * greater than behave as not equal, unlike the platform's query builder, which supports them.
   */
  private static boolean test(Object pLeft, Object pRight, int pOperation) {
    return Objects.equals(pLeft, pRight) == (pOperation == EQUALS);
  }

  private static GSAQueryExpression expression(QueryExpression pExpression) {
    return (GSAQueryExpression) pExpression;
  }

  @Override
  public QueryExpression createPropertyQueryExpression(final String pPropertyName) {
    return new GSAQueryExpression(pPropertyName) {
      @Override
      Object value(RepositoryItem pItem) { return pathValue(pItem, pPropertyName); }
    };
  }

  @Override
  public QueryExpression createConstantQueryExpression(final Object pValue) {
    return new GSAQueryExpression(String.valueOf(pValue)) {
      @Override
      Object value(RepositoryItem pItem) { return pValue; }
    };
  }

  @Override
  public Query createUnconstrainedQuery() {
    return new GSAQuery("ALL") {
      @Override
      public boolean matches(RepositoryItem pItem) { return true; }
    };
  }

  /** Compares the values; a property with many values matches when any of them does. */
  @Override
  public Query createComparisonQuery(final QueryExpression pLeft, final QueryExpression pRight, final int pOperation) {
    // The condition is checked item by item in memory through matches, unlike the platform's GSA
    // queries, which are turned into SQL and run by the database.
    return new GSAQuery(pLeft + " op" + pOperation + " " + pRight) {
      @Override
      public boolean matches(RepositoryItem pItem) {
        Object right = normalize(expression(pRight).value(pItem));
        Object left = expression(pLeft).value(pItem);
        if (left instanceof Collection) {
          for (Object value : values(left)) {
            if (test(value, right, pOperation))
              return pOperation != NOT_EQUALS;
          }
          return pOperation == NOT_EQUALS;
        }
        return test(normalize(left), right, pOperation);
      }
    };
  }

  /** True for no value and for an empty collection. */
  @Override
  public Query createIsNullQuery(final QueryExpression pProperty) {
    return new GSAQuery(pProperty + " IS NULL") {
      @Override
      public boolean matches(RepositoryItem pItem) { return values(expression(pProperty).value(pItem)).isEmpty(); }
    };
  }

  @Override
  public Query createNotQuery(final Query pQuery) {
    return new GSAQuery("NOT (" + pQuery + ")") {
      @Override
      public boolean matches(RepositoryItem pItem) { return !((GSAQuery) pQuery).matches(pItem); }
    };
  }

  @Override
  public Query createAndQuery(final Query[] pQueries) {
    return new GSAQuery("(" + Arrays.toString(pQueries) + " AND)") {
      @Override
      public boolean matches(RepositoryItem pItem) {
        for (Query query : pQueries) {
          if (!((GSAQuery) query).matches(pItem))
            return false;
        }
        return true;
      }
    };
  }

  @Override
  public Query createOrQuery(final Query[] pQueries) {
    return new GSAQuery("(" + Arrays.toString(pQueries) + " OR)") {
      @Override
      public boolean matches(RepositoryItem pItem) {
        for (Query query : pQueries) {
          if (((GSAQuery) query).matches(pItem))
            return true;
        }
        return false;
      }
    };
  }

  @Override
  public Query createIncludesAnyQuery(final QueryExpression pProperty, final QueryExpression pValues) {
    return new GSAQuery(pProperty + " INCLUDES ANY " + pValues) {
      @Override
      public boolean matches(RepositoryItem pItem) {
        List<Object> wanted = values(expression(pValues).value(pItem));
        for (Object value : values(expression(pProperty).value(pItem))) {
          if (wanted.contains(value))
            return true;
        }
        return false;
      }
    };
  }

  @Override
  public Query createIncludesItemQuery(final QueryExpression pProperty, final Query pQuery) {
    return new GSAQuery(pProperty + " INCLUDES ITEM (" + pQuery + ")") {
      @Override
      public boolean matches(RepositoryItem pItem) {
        Object value = expression(pProperty).value(pItem);
        Collection<?> elements = value instanceof Collection ? (Collection<?>) value
            : value == null ? Collections.<Object>emptyList() : Collections.singletonList(value);
        for (Object element : elements) {
          if (element instanceof RepositoryItem && ((GSAQuery) pQuery).matches((RepositoryItem) element))
            return true;
        }
        return false;
      }
    };
  }
}
