// Stand-in for the host platform's class: the names of catalog item properties.
package atg.commerce.catalog.custom;

import atg.nucleus.GenericService;

public class CatalogProperties extends GenericService {

  private String mParentProductsPropertyName = "parentProducts";

  public String getParentProductsPropertyName() { return mParentProductsPropertyName; }
}
