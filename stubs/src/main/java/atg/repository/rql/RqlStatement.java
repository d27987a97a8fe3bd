// Stand-in for the host platform's class: a repository query written as text.
package atg.repository.rql;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query in the repository query language: <code>ALL</code>; comparisons
 * (<code>= != &lt; &lt;= &gt; &gt;=</code>) of a property path (or <code>ID</code>) with a
 * parameter <code>?n</code>, a quoted text, a number or <code>TRUE</code>/<code>FALSE</code>;
 * <code>path INCLUDES value</code>, <code>path INCLUDES ANY value</code>,
 * <code>path INCLUDES ITEM (query)</code>, <code>path IS [NOT] NULL</code>,
 * <code>ID IN { values }</code>, joined with <code>NOT</code>, <code>AND</code>, <code>OR</code>
 * and parentheses, then <code>ORDER BY path [SORT ASC|DESC], ...</code>. Keywords ignore case.
 */
public class RqlStatement {

  private static final Pattern TOKEN = Pattern.compile(
      "\\s*(\\?\\d+|\"[^\"]*\"|'[^']*'|!=|<=|>=|[=<>(){},]|[-+]?\\d+(?:\\.\\d+)?|[A-Za-z_$][A-Za-z0-9_$.]*)");

  private final String mText;
  private List<String> mTokens;
  private int mPosition;
  private QueryBuilder mBuilder;
  private Object[] mParameters;

  private RqlStatement(String pText) {
    mText = pText;
  }

  /** Checks the text and keeps it; a RepositoryException when it is not a statement. */
  public static RqlStatement parseRqlStatement(String pText) throws RepositoryException {
    List<String> tokens = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(pText);
    int end = 0;
    while (end < pText.length() && matcher.find(end) && matcher.start() == end) {
      tokens.add(matcher.group(1));
      end = matcher.end();
    }
    if (!pText.substring(end).trim().isEmpty())
      throw new RepositoryException("Cannot read RQL at: " + pText.substring(end));
    RqlStatement statement = new RqlStatement(pText);
    statement.mTokens = tokens;
    return statement;
  }

  /** The matching items of the view, or null when none match. */
  public synchronized RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParameters) throws RepositoryException {
    mBuilder = pView.getQueryBuilder();
    mParameters = pParameters;
    mPosition = 0;
    Query query = or();
    SortDirectives order = null;
    if (accept("ORDER")) {
      expect("BY");
      order = new SortDirectives();
      do {
        String path = next();
        int direction = SortDirective.DIR_ASCENDING;
        if (accept("SORT"))
          direction = accept("DESC") ? SortDirective.DIR_DESCENDING : expect("ASC") ? SortDirective.DIR_ASCENDING : 0;
        order.addDirective(new SortDirective(path, direction));
      } while (accept(","));
    }
    if (mPosition < mTokens.size())
      throw new RepositoryException("Unexpected " + mTokens.get(mPosition) + " in RQL " + mText);
    return order == null ? pView.executeQuery(query) : pView.executeQuery(query, order);
  }

  private String peek() {
    return mPosition < mTokens.size() ? mTokens.get(mPosition) : "";
  }

  private String next() throws RepositoryException {
    if (mPosition >= mTokens.size())
      throw new RepositoryException("Unexpected end of RQL " + mText);
    return mTokens.get(mPosition++);
  }

  private boolean accept(String pKeyword) {
    if (peek().equalsIgnoreCase(pKeyword)) {
      mPosition++;
      return true;
    }
    return false;
  }

  private boolean expect(String pKeyword) throws RepositoryException {
    if (!accept(pKeyword))
      throw new RepositoryException("Expected " + pKeyword + " at " + peek() + " in RQL " + mText);
    return true;
  }

  private Query or() throws RepositoryException {
    List<Query> queries = new ArrayList<>();
    do {
      queries.add(and());
    } while (accept("OR"));
    return queries.size() == 1 ? queries.get(0) : mBuilder.createOrQuery(queries.toArray(new Query[0]));
  }

  private Query and() throws RepositoryException {
    List<Query> queries = new ArrayList<>();
    do {
      queries.add(unary());
    } while (accept("AND"));
    return queries.size() == 1 ? queries.get(0) : mBuilder.createAndQuery(queries.toArray(new Query[0]));
  }

  private Query unary() throws RepositoryException {
    if (accept("NOT"))
      return mBuilder.createNotQuery(unary());
    if (accept("ALL"))
      return mBuilder.createUnconstrainedQuery();
    if (accept("(")) {
      Query query = or();
      expect(")");
      return query;
    }
    String path = next();
    if (path.equalsIgnoreCase("ID") && accept("IN")) {
      expect("{");
      List<String> ids = new ArrayList<>();
      do {
        ids.add(String.valueOf(value()));
      } while (accept(","));
      expect("}");
      return mBuilder.createIdMatchingQuery(ids.toArray(new String[0]));
    }
    QueryExpression property = mBuilder.createPropertyQueryExpression(path.equalsIgnoreCase("ID") ? "id" : path);
    if (accept("INCLUDES")) {
      if (accept("ITEM")) {
        expect("(");
        Query query = or();
        expect(")");
        return mBuilder.createIncludesItemQuery(property, query);
      }
      if (accept("ANY"))
        return mBuilder.createIncludesAnyQuery(property, mBuilder.createConstantQueryExpression(value()));
      return mBuilder.createIncludesQuery(property, mBuilder.createConstantQueryExpression(value()));
    }
    if (accept("IS")) {
      boolean not = accept("NOT");
      expect("NULL");
      Query isNull = mBuilder.createIsNullQuery(property);
      return not ? mBuilder.createNotQuery(isNull) : isNull;
    }
    String operator = next();
    int operation;
    switch (operator) {
      case "=": operation = QueryBuilder.EQUALS; break;
      case "!=": operation = QueryBuilder.NOT_EQUALS; break;
      case "<": operation = QueryBuilder.LESS_THAN; break;
      case "<=": operation = QueryBuilder.LESS_THAN_OR_EQUALS; break;
      case ">": operation = QueryBuilder.GREATER_THAN; break;
      case ">=": operation = QueryBuilder.GREATER_THAN_OR_EQUALS; break;
      default: throw new RepositoryException("Unknown operator " + operator + " in RQL " + mText);
    }
    return mBuilder.createComparisonQuery(property, mBuilder.createConstantQueryExpression(value()), operation);
  }

  private Object value() throws RepositoryException {
    String token = next();
    if (token.startsWith("?")) {
      int index = Integer.parseInt(token.substring(1));
      if (mParameters == null || index >= mParameters.length)
        throw new RepositoryException("No parameter " + token + " for RQL " + mText);
      return mParameters[index];
    }
    if (token.startsWith("\"") || token.startsWith("'"))
      return token.substring(1, token.length() - 1);
    if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE"))
      return Boolean.valueOf(token);
    try {
      return new java.math.BigDecimal(token);
    }
    catch (NumberFormatException e) {
      throw new RepositoryException("Expected a value at " + token + " in RQL " + mText);
    }
  }

  @Override
  public String toString() { return mText; }
}
