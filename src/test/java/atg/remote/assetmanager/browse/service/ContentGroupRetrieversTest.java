/*
 * Checks the content-group browse lists through the browse service: each list returns and counts
 * only the product and SKU groups, and paging slices that filtered list. JUnit makes a new
 * instance for each test, so each test gets its own freshly started gateway.
 */
package atg.remote.assetmanager.browse.service;

import atg.flex.service.RemoteGateway;
import atg.flex.service.GatewayCalls;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The content-group lists keep only groups of products and SKUs, labelled without the file extension. */
public class ContentGroupRetrieversTest {

  private final RemoteGateway mGateway = GatewayCalls.start();

  /**
   * Builds the call line with the list path as the first argument. It then collapses every
   * brace-free JSON object holding a "label" into that label, so a listing reads like
   * [ShirtSkus,SummerProducts], while counts pass through as plain numbers.
   */
  private String call(String pMethod, String pList, String pMore) {
    return mGateway.call("/atg/remote/assetmanager/browse/service/BrowseService " + pMethod
        + " [\"/atg/remote/assetmanager/browse/lists/" + pList + "\", " + pMore + "]")
        .replaceAll("\\{[^}]*\"label\":\"([^\"]*)\"[^}]*\\}", "$1");
  }

  @Test
  public void eachRetrieverListsAndCountsOnlyTheFilterTypes() {
    assertEquals("[ShirtSkus,SummerProducts]", call("listAssets", "ContentGroups", "null, 0, -1"));
    assertEquals("2", call("countAssets", "ContentGroups", "null"));
    String folder = "\"atgrep:/ContentGroups/contentGroupFolder/allGroups\"";
    // The folder list gives the same two groups in the other order, so its expected string
    // differs.
    assertEquals("[SummerProducts,ShirtSkus]", call("listAssets", "FolderContentGroups", folder + ", 0, -1"));
    assertEquals("2", call("countAssets", "FolderContentGroups", folder));
    assertEquals("[ShirtSkus,SummerProducts]", call("listAssets", "ContentGroupFiles", "null, 0, -1"));
    assertEquals("2", call("countAssets", "ContentGroupFiles", "null"));
  }

  @Test
  public void aPageIsTakenFromTheFilteredList() {
    assertEquals("[ShirtSkus,SummerProducts]", call("listAssets", "ContentGroups", "null, 0, 2"));
    assertEquals("[ShirtSkus,SummerProducts]", call("listAssets", "ContentGroupFiles", "null, 0, 2"));
    assertEquals("[ShirtSkus]", call("listAssets", "ContentGroups", "null, 0, 1"));
  }
}
