// Stand-in for the host platform's class: the item types of a catalog with catalogs.
package atg.commerce.catalog.custom;

import atg.commerce.catalog.CatalogTools;

public class CustomCatalogTools extends CatalogTools {

  private String mBaseCatalogItemType = "catalog";

  public String getBaseCatalogItemType() { return mBaseCatalogItemType; }
}
