// Stand-in for the host platform's class: the catalog's item types.
package atg.commerce.catalog;

import atg.nucleus.GenericService;

/** The names of the catalog's base item types. */
public class CatalogTools extends GenericService {

  private String mBaseProductItemType = "product";
  private String mBaseSKUItemType = "sku";
  private String mBaseCategoryItemType = "category";

  public String getBaseProductItemType() { return mBaseProductItemType; }
  public void setBaseProductItemType(String pType) { mBaseProductItemType = pType; }
  public String getBaseSKUItemType() { return mBaseSKUItemType; }
  public void setBaseSKUItemType(String pType) { mBaseSKUItemType = pType; }
  public String getBaseCategoryItemType() { return mBaseCategoryItemType; }
  public void setBaseCategoryItemType(String pType) { mBaseCategoryItemType = pType; }
}
