// Stand-in for the host platform's class: one row of an export preview.
package atg.remote.assetmanager.transfer.model;

import java.util.ArrayList;
import java.util.List;

/** The asset of the row and its cells in column order. */
public class AssetExport {

  private final String mURI;
  private final List<AssetExportProperty> mProperties = new ArrayList<>();

  public AssetExport(String pURI) {
    mURI = pURI;
  }

  public String getURI() { return mURI; }
  public List<AssetExportProperty> getProperties() { return mProperties; }
  public void addProperty(AssetExportProperty pProperty) { mProperties.add(pProperty); }
  public void addAllProperties(List<AssetExportProperty> pProperties) { mProperties.addAll(pProperties); }
}
