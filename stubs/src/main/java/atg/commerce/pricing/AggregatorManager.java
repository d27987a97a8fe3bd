// Stand-in for the host platform's class: the operations and keys of aggregate conditions in pricing rules.
package atg.commerce.pricing;

import atg.nucleus.GenericService;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The operations (such as a total) that aggregate a key (the quantity, the amount, or a property of
 * the items) in a pricing rule. A key that is not one of the aggregator keys is a property, checked
 * as the property aggregator key. An aggregator key may list the operations valid for it; without a
 * list, every operation is.
 */
public class AggregatorManager extends GenericService {

  private Set<String> mOperations = new LinkedHashSet<>();
  private Set<String> mAggregatorKeys = new LinkedHashSet<>();
  private Map<String, String> mValidOperations = Map.of();
  private List<String> mOverriddenProperties = List.of();
  private String mTotalOperationName;
  private String mQuantityAggregatorKey;
  private String mPropertyAggregatorKey;

  /** A copy of the operation names. */
  public Set<String> getOperations() { return new LinkedHashSet<>(mOperations); }
  public void setOperations(Set<String> pOperations) { mOperations = pOperations; }
  /** A copy of the aggregator keys. */
  public Set<String> getAggregatorKeys() { return new LinkedHashSet<>(mAggregatorKeys); }
  public void setAggregatorKeys(Set<String> pKeys) { mAggregatorKeys = pKeys; }
  /** Aggregator key to the space-separated operations valid for it. */
  public Map<String, String> getValidOperations() { return mValidOperations; }
  public void setValidOperations(Map<String, String> pValidOperations) { mValidOperations = pValidOperations; }
  /** The item properties whose aggregation the manager computes itself. */
  public Collection<String> getOverriddenProperties() { return mOverriddenProperties; }
  public void setOverriddenProperties(List<String> pProperties) { mOverriddenProperties = pProperties; }
  public String getTotalOperationName() { return mTotalOperationName; }
  public void setTotalOperationName(String pName) { mTotalOperationName = pName; }
  public String getQuantityAggregatorKey() { return mQuantityAggregatorKey; }
  public void setQuantityAggregatorKey(String pKey) { mQuantityAggregatorKey = pKey; }
  public String getPropertyAggregatorKey() { return mPropertyAggregatorKey; }
  public void setPropertyAggregatorKey(String pKey) { mPropertyAggregatorKey = pKey; }

  /** True when the key names a property rather than an aggregator key. */
  public boolean isPropertyAggregator(String pKey) { return !mAggregatorKeys.contains(pKey); }

  /** True when the operation is known and valid for the key. */
  public boolean isValidOperation(String pOperation, String pKey) {
    String valid = mValidOperations.get(pKey);
    return mOperations.contains(pOperation) && (valid == null || Arrays.asList(valid.split("\\s+")).contains(pOperation));
  }
}
