// Stand-in for the host platform's class: the catalog's item types.
package atg.commerce.catalog;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/** The catalog repository and the names of its base item types. */
public class CatalogTools extends GenericService {

  private Repository mCatalog;

  public Repository getCatalog() { return mCatalog; }
  public void setCatalog(Repository pCatalog) { mCatalog = pCatalog; }

  private String mBaseProductItemType = "product";
  private String mBaseSKUItemType = "sku";
  private String mBaseCategoryItemType = "category";

  public String getBaseProductItemType() { return mBaseProductItemType; }
  public String getBaseSKUItemType() { return mBaseSKUItemType; }
  public String getBaseCategoryItemType() { return mBaseCategoryItemType; }

  /** The base product type's item descriptor, by its name. */
  public Map<String, RepositoryItemDescriptor> getProductBeanInfos() { return beanInfos(mBaseProductItemType); }

  /** The base SKU type's item descriptor, by its name. */
  public Map<String, RepositoryItemDescriptor> getSKUBeanInfos() { return beanInfos(mBaseSKUItemType); }

  private Map<String, RepositoryItemDescriptor> beanInfos(String pType) {
    Map<String, RepositoryItemDescriptor> infos = new LinkedHashMap<>();
    try {
      RepositoryItemDescriptor descriptor = mCatalog.getItemDescriptor(pType);
      if (descriptor != null)
        infos.put(pType, descriptor);
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }
    return infos;
  }
}
