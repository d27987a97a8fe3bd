// Stand-in for the host platform's class: price lists and their prices in the price lists repository.
package atg.commerce.pricing.priceLists;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Price lists (each may be based on another), prices of products and SKUs in a list (a list
 * price, or a complex price of volume levels), read and made in the price lists repository.
 */
public class PriceListManager extends GenericService {

  /** The pricing scheme of a plain list price. */
  public static final String LIST_PRICE_STRING = "listPrice";

  private MutableRepository mPriceListRepository;
  private String mPriceListViewName = "priceList";
  private String mPriceItemType = "price";
  private String mComplexPriceItemType = "complexPrice";
  private String mPriceLevelItemType = "priceLevel";

  public MutableRepository getPriceListRepository() { return mPriceListRepository; }
  public void setPriceListRepository(MutableRepository pRepository) { mPriceListRepository = pRepository; }
  public String getPriceListViewName() { return mPriceListViewName; }
  public String getPriceItemType() { return mPriceItemType; }
  public void setPriceItemType(String pType) { mPriceItemType = pType; }
  public String getComplexPriceItemType() { return mComplexPriceItemType; }

  public String getBasePriceListPropertyName() { return "basePriceList"; }
  public String getPriceListPropertyName() { return "priceList"; }
  public String getProductIdPropertyName() { return "productId"; }
  public String getSkuIdPropertyName() { return "skuId"; }
  public String getListPricePropertyName() { return "listPrice"; }
  public String getPricingSchemePropertyName() { return "pricingScheme"; }
  public String getComplexPricePropertyName() { return "complexPrice"; }
  public String getComplexPriceLevelsPropertyName() { return "levels"; }
  public String getQuantityPropertyName() { return "quantity"; }
  public String getLevelPricePropertyName() { return "price"; }
  public String getPriceStartDatePropertyName() { return "startDate"; }
  public String getPriceEndDatePropertyName() { return "endDate"; }

  /** The price list of an id; null for a null id, a PriceListException for an unknown one. */
  public RepositoryItem getPriceList(String pId) throws PriceListException {
    RepositoryItem priceList;
    try {
      priceList = pId == null ? null : mPriceListRepository.getItem(pId, mPriceListViewName);
    }
    catch (RepositoryException e) {
      throw new PriceListException(e);
    }
    if (pId != null && priceList == null)
      throw new PriceListException("No price list " + pId);
    return priceList;
  }

  public List getPriceLists() throws PriceListException {
    return getPriceLists(0, -1, null);
  }

  /** The price lists at positions [start, end) in the directives' order; a negative end: to the last. */
  public List getPriceLists(int pStartIndex, int pEndIndex, SortDirectives pSortDirectives) throws PriceListException {
    try {
      RepositoryItem[] lists = mPriceListRepository.getView(mPriceListViewName)
          .executeQuery(null, pStartIndex, pEndIndex, pSortDirectives);
      return lists == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(lists));
    }
    catch (RepositoryException e) {
      throw new PriceListException(e);
    }
  }

  public int getPriceListsCount() throws PriceListException {
    try {
      return mPriceListRepository.getView(mPriceListViewName).executeCountQuery(null);
    }
    catch (RepositoryException e) {
      throw new PriceListException(e);
    }
  }

  /** The prices of a list whose properties equal the values (a null value: not set), or null when there are none. */
  private List<RepositoryItem> prices(RepositoryItem pPriceList, String pProductId, String pSkuId, boolean pAnyProduct)
      throws PriceListException {
    try {
      RepositoryView view = mPriceListRepository.getView(mPriceItemType);
      QueryBuilder builder = view.getQueryBuilder();
      List<Query> conditions = new ArrayList<>();
      conditions.add(builder.createComparisonQuery(builder.createPropertyQueryExpression(getPriceListPropertyName()),
          builder.createConstantQueryExpression(pPriceList), QueryBuilder.EQUALS));
      if (!pAnyProduct)
        conditions.add(condition(builder, getProductIdPropertyName(), pProductId));
      conditions.add(condition(builder, getSkuIdPropertyName(), pSkuId));
      RepositoryItem[] prices = view.executeQuery(builder.createAndQuery(conditions.toArray(new Query[0])));
      return prices == null ? null : new ArrayList<>(Arrays.asList(prices));
    }
    catch (RepositoryException e) {
      throw new PriceListException(e);
    }
  }

  private static Query condition(QueryBuilder pBuilder, String pProperty, String pValue) throws RepositoryException {
    return pValue == null ? pBuilder.createIsNullQuery(pBuilder.createPropertyQueryExpression(pProperty))
        : pBuilder.createComparisonQuery(pBuilder.createPropertyQueryExpression(pProperty),
            pBuilder.createConstantQueryExpression(pValue), QueryBuilder.EQUALS);
  }

  /** The prices of a product (not of its SKUs) in exactly that list, or null. */
  public List<RepositoryItem> getProductPrices(RepositoryItem pPriceList, String pProductId) throws PriceListException {
    return prices(pPriceList, pProductId, null, false);
  }

  /** The prices of a SKU (of any product when pProductId is null) in exactly that list, or null. */
  public List<RepositoryItem> getSkuPrices(RepositoryItem pPriceList, String pProductId, String pSkuId)
      throws PriceListException {
    return prices(pPriceList, pProductId, pSkuId, pProductId == null);
  }

  private static RepositoryItem first(List<RepositoryItem> pPrices) {
    return pPrices == null ? null : pPrices.get(0);
  }

  public RepositoryItem getProductPrice(RepositoryItem pPriceList, String pProductId) throws PriceListException {
    return first(getProductPrices(pPriceList, pProductId));
  }

  public RepositoryItem getSkuPrice(RepositoryItem pPriceList, String pSkuId) throws PriceListException {
    return first(getSkuPrices(pPriceList, null, pSkuId));
  }

  public RepositoryItem getSkuPrice(RepositoryItem pPriceList, String pProductId, String pSkuId) throws PriceListException {
    return first(getSkuPrices(pPriceList, pProductId, pSkuId));
  }

  /** A new complex price with no levels, added to the repository. */
  public MutableRepositoryItem createComplexPrice() throws RepositoryException, PriceListException {
    MutableRepositoryItem complexPrice = mPriceListRepository.createItem(mComplexPriceItemType);
    complexPrice.setPropertyValue(getComplexPriceLevelsPropertyName(), new ArrayList<RepositoryItem>());
    mPriceListRepository.addItem(complexPrice);
    return complexPrice;
  }

  /** Adds a level (a price from a quantity on) at the end of a complex price's levels. */
  @SuppressWarnings("unchecked")
  public RepositoryItem addPriceLevel(MutableRepositoryItem pComplexPrice, Long pQuantity, Double pPrice)
      throws RepositoryException, PriceListException {
    MutableRepositoryItem level = mPriceListRepository.createItem(mPriceLevelItemType);
    level.setPropertyValue(getQuantityPropertyName(), pQuantity);
    level.setPropertyValue(getLevelPricePropertyName(), pPrice);
    mPriceListRepository.addItem(level);
    List<RepositoryItem> levels = new ArrayList<>((List<RepositoryItem>) pComplexPrice.getPropertyValue(getComplexPriceLevelsPropertyName()));
    levels.add(level);
    pComplexPrice.setPropertyValue(getComplexPriceLevelsPropertyName(), levels);
    return level;
  }
}
