// Stand-in for the host platform's class: the gifts of gift with purchase promotions.
package atg.commerce.promotion;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The choices of a gift of a type and id: a SKU gives itself, a product its SKUs (property
 * childSKUs), a category one choice for each of its products (property fixedChildProducts).
 */
public class GWPManager extends GenericService {

  private Repository mCatalog;

  public Repository getCatalog() { return mCatalog; }
  public void setCatalog(Repository pCatalog) { mCatalog = pCatalog; }

  /** The choices of a gift; none when its item is not found. */
  @Deprecated
  public GiftWithPurchaseSelectionChoice[] getGiftSelectionChoices(String pGiftType, String pGiftDetail, boolean pCheckStock,
                                                                  Object pProfile) throws RepositoryException {
    List<GiftWithPurchaseSelectionChoice> choices = new ArrayList<>();
    RepositoryItem gift = mCatalog.getItem(pGiftDetail, pGiftType);
    if (gift != null) {
      if ("sku".equals(pGiftType))
        choices.add(new GiftWithPurchaseSelectionChoice(List.of(gift)));
      else if ("product".equals(pGiftType))
        choices.add(new GiftWithPurchaseSelectionChoice((Collection) gift.getPropertyValue("childSKUs")));
      else if ("category".equals(pGiftType)) {
        for (Object product : (Collection) gift.getPropertyValue("fixedChildProducts"))
          choices.add(new GiftWithPurchaseSelectionChoice((Collection) ((RepositoryItem) product).getPropertyValue("childSKUs")));
      }
    }
    return choices.toArray(new GiftWithPurchaseSelectionChoice[0]);
  }
}
