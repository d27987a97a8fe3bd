// Stand-in for the host platform's class: what the client must show again after an operation.
package atg.remote.assetmanager.common.model;

import java.util.ArrayList;
import java.util.List;

/** The changed properties, each <code>&lt;asset URI&gt;#&lt;property&gt;</code>, and the assets added and removed. */
public class RefreshInfo {

  private final List<String> mChangedProperties = new ArrayList<>();
  private final List<String> mAddedAssets = new ArrayList<>();
  private final List<String> mRemovedAssets = new ArrayList<>();

  public List<String> getAddedAssets() { return mAddedAssets; }
  public List<String> getRemovedAssets() { return mRemovedAssets; }

  public List<String> getChangedProperties() { return mChangedProperties; }
}
