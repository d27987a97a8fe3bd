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
 * A query in the repository query language, as far as the project's queries use it:
 * <code>ALL</code>; <code>path = ?n</code> and <code>path != ?n</code> (the path may be
 * <code>ID</code>); <code>path INCLUDES ITEM (query)</code>; joined with <code>AND</code>;
 * then <code>ORDER BY path, ...</code>. Keywords ignore case.
 */
public class RqlStatement {

  private static final Pattern TOKEN = Pattern.compile("\\s*(\\?\\d+|!=|[=(),]|[A-Za-z_$][A-Za-z0-9_$.]*)");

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
    // Only tokens are checked here, so a statement with bad grammar passes parsing and fails later
    // in executeQuery, whereas the platform's parser rejects it when parsing.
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
    Query query = and();
    SortDirectives order = null;
    if (accept("ORDER")) {
      expect("BY");
      order = new SortDirectives();
      do {
        // Every sort key is ascending in this stub. The platform's RQL also accepts SORT ASC or
        // SORT DESC after a key, which this stub rejects as an unexpected token.
        order.addDirective(new SortDirective(next(), SortDirective.DIR_ASCENDING));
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

  private void expect(String pKeyword) throws RepositoryException {
    if (!accept(pKeyword))
      throw new RepositoryException("Expected " + pKeyword + " at " + peek() + " in RQL " + mText);
  }

  private Query and() throws RepositoryException {
    List<Query> queries = new ArrayList<>();
    do {
      queries.add(comparison());
    } while (accept("AND"));
    return queries.size() == 1 ? queries.get(0) : mBuilder.createAndQuery(queries.toArray(new Query[0]));
  }

  private Query comparison() throws RepositoryException {
    if (accept("ALL"))
      return mBuilder.createUnconstrainedQuery();
    String path = next();
    QueryExpression property = mBuilder.createPropertyQueryExpression(path.equalsIgnoreCase("ID") ? "id" : path);
    if (accept("INCLUDES")) {
      expect("ITEM");
      expect("(");
      Query query = and();
      expect(")");
      return mBuilder.createIncludesItemQuery(property, query);
    }
    String operator = next();
    int operation;
    if (operator.equals("="))
      operation = QueryBuilder.EQUALS;
    else if (operator.equals("!="))
      operation = QueryBuilder.NOT_EQUALS;
    else
      throw new RepositoryException("Unknown operator " + operator + " in RQL " + mText);
    return mBuilder.createComparisonQuery(property, mBuilder.createConstantQueryExpression(parameter()), operation);
  }

  private Object parameter() throws RepositoryException {
    String token = next();
    // Only ?n parameters are read as values. The platform's RQL also takes literal strings and
    // numbers, which this stub fails to tokenize.
    if (!token.startsWith("?"))
      throw new RepositoryException("Expected a parameter at " + token + " in RQL " + mText);
    int index = Integer.parseInt(token.substring(1));
    if (mParameters == null || index >= mParameters.length)
      throw new RepositoryException("No parameter " + token + " for RQL " + mText);
    return mParameters[index];
  }

  @Override
  public String toString() { return mText; }
}
