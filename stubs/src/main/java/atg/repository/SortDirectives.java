// Stand-in for the host platform's class: sort keys in order.
package atg.repository;

import java.util.ArrayList;
import java.util.List;

public class SortDirectives {
  private final List<SortDirective> mDirectives = new ArrayList<>();

  public void addDirective(SortDirective pDirective) { mDirectives.add(pDirective); }
  public List<SortDirective> getDirectives() { return mDirectives; }
}
