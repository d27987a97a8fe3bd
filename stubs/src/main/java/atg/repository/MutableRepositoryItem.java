// Stand-in for the host platform's interface: an item whose properties can be set.
package atg.repository;

public interface MutableRepositoryItem extends RepositoryItem {
  void setPropertyValue(String pName, Object pValue);
}
