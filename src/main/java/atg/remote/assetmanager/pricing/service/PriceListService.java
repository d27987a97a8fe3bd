package atg.remote.assetmanager.pricing.service;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.commerce.pricing.priceLists.PriceListException;
import atg.commerce.pricing.priceLists.PriceListManager;
import atg.flex.service.RemoteOperationException;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.MessageInfo;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.editor.model.AssetViewState;
import atg.remote.assetmanager.editor.model.AssetViewUpdate;
import atg.remote.assetmanager.editor.service.AssetEditorInfo;
import atg.remote.assetmanager.editor.service.AssetViewService;
import atg.remote.assetmanager.pricing.model.PriceCellState;
import atg.remote.assetmanager.pricing.model.PriceItemState;
import atg.remote.assetmanager.pricing.model.PriceListState;
import atg.remote.assetmanager.pricing.model.PriceListViewState;
import atg.remote.assetmanager.pricing.model.PriceListViewUpdate;
import atg.remote.assetmanager.pricing.model.PriceListsPage;
import atg.remote.assetmanager.pricing.model.VolumePriceState;
import atg.remote.commerce.assetmanager.CommerceAssetManagerConfiguration;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.service.asset.AssetResolverException;
import atg.servlet.ServletUtil;
import atg.web.Utils;
import atg.web.util.AssetUtil;
import atg.web.viewmapping.MappedItemView;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class is the remote interface for the Price Manager asset view.
 * <p>
 * It supports pagination within the PriceLists table. Methods
 * used by paging are listed below:
 * <ul>
 * <li>{@link #getRepositoryPriceLists} </li>
 * <li>{@link #createPriceListStates(int, int, RepositoryItem) createPriceListStates} </li>
 * <li>{@link #createPriceListState(String, String, RepositoryItem, List)
 * createPriceListState} </li>
 * </ul>
 *
 */
public class PriceListService extends GenericService implements AssetViewService {
    public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/pricing/service/PriceListService.java#5 $$Change: 1189740 $";

    //--------------------------------------------------------------------------
    // Constants
    public static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * Compared against the pricingScheme property. Any scheme other than this one is handled as a
     * complex (volume) price.
     */
    public static final String SCHEME_LIST = "listPrice";
    public static final String SCHEME_VOLUME = "bulkPrice";

    /**
     * Property priceListManager.
     */
    private PriceListManager mPriceListManager;

    /**
     * @param pPriceListManager the priceListManager to set
     */
    public void setPriceListManager(PriceListManager pPriceListManager) {
        mPriceListManager = pPriceListManager;
    }

    /**
     * @return the priceListManager
     */
    public PriceListManager getPriceListManager() {
        return mPriceListManager;
    }

    /**
     * Used as the page size for getPrices.
     */
    private int mMaxRowsPerPage = DEFAULT_PAGE_SIZE;

    /**
     * @return the max rows per page
     */
    public int getMaxRowsPerPage() {
        return mMaxRowsPerPage;
    }

    /**
     * @param pMaxRowsPerPage {int} pMaxRowsPerPage the max rows per page to set
     */
    public void setMaxRowsPerPage(int pMaxRowsPerPage) {
        this.mMaxRowsPerPage = pMaxRowsPerPage;
    }



    /**
     * Contains all error descriptions for asset manager errors.
     */
    private java.util.List<MessageInfo> mErrorInfos;

    /**
     * Sets the error descriptions
     *
     * @param pErrorInfos The error descriptions
     */
    public void setErrors(java.util.List<MessageInfo> pErrorInfos) {
        mErrorInfos = pErrorInfos;
    }

    /**
     * @return The error descriptions
     */
    public java.util.List<MessageInfo> getErrors() {
        // Created lazily, so this never returns null, even after setErrors(null).
        if (mErrorInfos == null)
            mErrorInfos = new java.util.ArrayList<MessageInfo>();
        return mErrorInfos;
    }



    /**
     * Contains all success messages.
     */
    private java.util.List<MessageInfo> mSuccessMessageInfos;

    /**
     * Sets the success messages
     *
     * @param pSuccessMessageInfos The success messages
     */
    public void setSuccessMessages(java.util.List<MessageInfo> pSuccessMessageInfos) {
        mSuccessMessageInfos = pSuccessMessageInfos;
    }

    /**
     * @return The success messages
     */
    public java.util.List<MessageInfo> getSuccessMessages() {
        // Created lazily, so this never returns null, even after setSuccessMessages(null).
        if (mSuccessMessageInfos == null)
            mSuccessMessageInfos = new java.util.ArrayList<MessageInfo>();
        return mSuccessMessageInfos;
    }

    /**
     * Property mCommerceAssetManagerConfiguration.
     */
    private CommerceAssetManagerConfiguration mCommerceAssetManagerConfiguration;

    /**
     * @param pCommerceAssetManagerConfiguration the mCommerceAssetManagerConfiguration to set
     */
    public void setCommerceAssetManagerConfiguration(CommerceAssetManagerConfiguration pCommerceAssetManagerConfiguration) {
        mCommerceAssetManagerConfiguration = pCommerceAssetManagerConfiguration;
    }

    /**
     * @return the mCommerceAssetManagerConfiguration
     */
    public CommerceAssetManagerConfiguration getCommerceAssetManagerConfiguration() {
        return mCommerceAssetManagerConfiguration;
    }

    /**
     * Returns a page of price list states for the given asset.
     *
     * @param pStartIndex The start position within the price lists
     * @param pAssetURI   The asset URI
     * @return The page of price list states
     * @throws RemoteException if the asset cannot be resolved
     */
    public PriceListsPage getPrices(int pStartIndex, String pAssetURI)
        throws RemoteException {
        PriceListsPage result = new PriceListsPage();
        try {
            // Page size comes from maxRowsPerPage, which defaults to 10.
            result.setItems(createPriceListStates(pStartIndex, mMaxRowsPerPage, pAssetURI));
            result.setStartIndex(pStartIndex);
        }
        catch (AssetResolverException e) {
            // Only the cause of the resolver exception is wrapped, not the exception itself.
            throw new RemoteException("Asset " + pAssetURI + " cannot be resolved", e.getCause());
        }
        return result;
    }

    /**
     * This is the AssetViewService interface method. Applies the updated price cells.
     *
     * @param pEditorInfo Information of the editor (asset and text).
     * @param pUpdate     The update holding the cells to update.
     * @return Always false.
     */
    public boolean applyAssetViewUpdate(AssetEditorInfo pEditorInfo,
		                                AssetViewUpdate pUpdate) {
        // The update must be a PriceListViewUpdate, because any other type fails this cast.
        PriceListViewUpdate priceListUpdates = (PriceListViewUpdate)pUpdate;

        // If there are no cells to update, no need to proceed.
        if ((priceListUpdates == null) ||
            (priceListUpdates.getCellsToUpdate() == null)) {
            return false;
        }

        clearMessages();
        for(PriceCellState cell : priceListUpdates.getCellsToUpdate()) {
            updatePrice(cell);
        }
        // The result is always false, whether or not cells were updated. Outcomes are reported
        // through the error and success message lists.
        return false;
    }

    /**
     * This method creates and returns the price list view state for the edited asset.
     *
     * @param pEditorInfo      Information of the editor (asset and text).
     * @param pMappedItemView  Mapped item view.
     * @param pViewIndex       Index of the view.
     *
     * @return The price list view state.
     */
    public AssetViewState createAssetViewState(
        AssetEditorInfo pEditorInfo,
        MappedItemView pMappedItemView,
        int pViewIndex) {
        return createPriceListViewState(pEditorInfo);
    }

    /**
     * This method always treats the view as modified.
     *
     * @param pEditorInfo      Information of the editor (asset and text).
     * @param pUpdate          The update of the view.
     *
     * @return Always true.
     */
    public boolean isModifiedAssetView(
        AssetEditorInfo pEditorInfo,
        AssetViewUpdate pUpdate) {
        // Always reporting a modification means updates are never skipped as unchanged.
        return true;
    }

    /**
     * This method performs no validation.
     *
     * @param pEditorInfo      Information of the editor (asset and text).
     * @param pUpdate          The update of the view.
     */
    public void validateAssetView(
        AssetEditorInfo pEditorInfo,
        AssetViewUpdate pUpdate) {
    }

     // --------------------------------------------------------- //
    // Methods for access to error and success messages
    // --------------------------------------------------------- //

     /**
     * Adds specified error string to the error list. This method is for handling error
     * conditions relating to displaying the page, or other non-business logic related
     * conditions.
     *
     * @param pErrorMessage The error message to add to the list.
     */
    public void addError(String pErrorMessage) {

        MessageInfo errorInfo = new MessageInfo();
        errorInfo.setMessageKey(null);
        errorInfo.setMessageKeyDisplayName(null);
        errorInfo.setMessage(pErrorMessage);

        java.util.List<MessageInfo> errorInfos = this.getErrors();
        errorInfos.add(errorInfo);
    }

    /**
     * Returns true if the error messages list is not empty.
     *
     * @return True if the error messages list is not empty, false otherwise.
     */
    public boolean hasErrors() {
        return ((getErrors().size()>0) ? true : false);
    }

    /**
     * Adds specified success message to the success list. This method is for handling messages
     * relating to the normal (successful) steps of the business process.
     *
     * @param pSuccessMessageMessage The success message to add to the list.
     */
    public void addSuccessMessage(String pSuccessMessageMessage) {

        MessageInfo successInfo = new MessageInfo();
        successInfo.setMessageKey(null);
        successInfo.setMessage(pSuccessMessageMessage);

        java.util.List<MessageInfo> successInfos = this.getSuccessMessages();
        successInfos.add(successInfo);
    }

    /**
     * Returns true if the success message list is not empty.
     *
     * @return True if the success message list is not empty, false otherwise.
     */
    public boolean hasSuccessMessages() {
        return ((this.getSuccessMessages().size()>0) ? true : false);
    }

    /**
     * Empties error and success messages.
     */
    public void clearMessages() {
        getErrors().clear();
        getSuccessMessages().clear();
    }

    /**
     * Chooses the lookup by which ids are present. SKU only gives a SKU price. SKU and product
     * give the SKU price within that product. Product only gives a product price. A
     * PriceListException is logged and yields null, so null covers both "no price" and failure.
     */
    protected RepositoryItem getPriceListManagerPrice(RepositoryItem pPriceList, String pProductId, String pSkuId) {
        try {
            if (pSkuId != null && pProductId == null) {
                return (getPriceListManager().getSkuPrice(pPriceList, pSkuId));
            }
            else if (pSkuId != null && pProductId != null) {
                return (getPriceListManager().getSkuPrice(pPriceList, pProductId, pSkuId));
            }
            else if (pSkuId != null) {
                return (null);
            }
            else {
                return (getPriceListManager().getProductPrice(pPriceList, pProductId));
            }
        }
        catch (PriceListException ple) {
            if (isLoggingError()) {
                logError(ple);
            }
            return (null);
        }
    }

    /**
       * Calls PriceListManager methods to get the existing prices
     */
    protected List<RepositoryItem> getPriceListManagerPrices(RepositoryItem pPriceList, String pProductId, String pSkuId) {
        try {
            if (pSkuId != null) {
                return (getPriceListManager().getSkuPrices(pPriceList, pProductId, pSkuId));
            }
            else {
                return (getPriceListManager().getProductPrices(pPriceList, pProductId));
            }
        }
        catch (PriceListException ple) {
            if (isLoggingError()) {
                logError(ple);
            }
            return (null);
        }

    }

    /**
     * Create a price cell for a single product/sku combination
     * for a specific price list.
     * @return The PriceCellState object
     */
    protected PriceCellState createPriceCellState(String pProductId,
                                                  String pParentName, String pSkuId,
                                                  List<RepositoryItem> pPrices,
                                                  PriceListState pList,
                                                  RepositoryItem pBasePriceList) {
        PriceCellState result = new PriceCellState();
        result.setProductId(pProductId);
        result.setSkuId(pSkuId);
        result.setPriceList(pList);
        result.setParentName(pParentName);

        // Look for an inherited price
        RepositoryItem basePriceList = pBasePriceList;

        // Walks up the base price list chain until a list returns a non-null price list. Null
        // means the manager returned nothing or failed. A non-null empty list still stops the
        // walk. The inherited cell is built with no base list, so it carries no inheritance of its
        // own.
        while (basePriceList != null) {
            List basePrices = getPriceListManagerPrices(basePriceList, pProductId, pSkuId);
            if (basePrices == null) {
                // Go up one more level
                basePriceList = (RepositoryItem)basePriceList.getPropertyValue(getPriceListManager().getBasePriceListPropertyName());
            }
            else {
                PriceCellState inheritedPriceCellState = new PriceCellState();
                inheritedPriceCellState = createPriceCellState(pProductId, pParentName, pSkuId, basePrices, pList, null);
                result.setInheritedPriceCellState(inheritedPriceCellState);
                // Time and volume flags come from the base prices only when this list has no
                // prices of its own. Otherwise they are set from the own prices below.
                if ((pPrices == null) || (pPrices.size() == 0)) {
                    updateVolumeAndTimeBasedFlags(result, basePrices);
                }
                break;
            }
        }

        // PriceCellState indicates that there are time or volume based prices
        if (pPrices != null && pPrices.size() != 0) {
            List<PriceItemState> priceItemStates= new ArrayList<PriceItemState>();
            for (int i = 0; i < pPrices.size(); i++) {
                PriceItemState priceItem = createPriceItemState(pPrices.get(i));
                priceItemStates.add(priceItem);
            }
            result.setPriceItemStates(priceItemStates);
            // prices set for the current PriceSheet, so inherit is false
            result.setInherit(false);
            updateVolumeAndTimeBasedFlags(result, pPrices);
            // process only non vol./time based records
            if (!result.getTimeBased() && !result.getVolumePrice()) {
                Iterator priceIt = pPrices.iterator();
                while (priceIt.hasNext()) {
                    RepositoryItem price = (RepositoryItem)priceIt.next();
                    result.setId(price.getRepositoryId());
                    String scheme = (String)price.getPropertyValue("pricingScheme");
                    result.setScheme(scheme);
                    try {
                        RepositoryItemDescriptor rid = RepositoryUtils.unwrapItemDescriptor(price.getItemDescriptor());
                        EnumPropertyDescriptor epd = (EnumPropertyDescriptor)rid.getPropertyDescriptor("pricingScheme");
                        String localizedScheme = (String)epd.getLocalizedValue(price);
                        result.setLocalizedScheme(localizedScheme);
                    }
                    catch (RepositoryException re) {
                        if (isLoggingError()) {
                            logError(re);
                        }
                        result.setLocalizedScheme(scheme);
                    }
                    // The listPrice scheme reads a single list price. Every other scheme reads the
                    // levels of the complex price.
                    if (scheme.equals(SCHEME_LIST)) {
                        Double listPrice = (Double)price.getPropertyValue("listPrice");
                        if (listPrice != null) {
                            result.setListPrice(listPrice.doubleValue());
                        }
                    }
                    else {
                        RepositoryItem complexPrice = (RepositoryItem)price.getPropertyValue(getPriceListManager().getComplexPricePropertyName());
                        if (complexPrice != null) {
                            List levels = (List)complexPrice.getPropertyValue(getPriceListManager().getComplexPriceLevelsPropertyName());
                            List<VolumePriceState> volPriceList = new ArrayList<VolumePriceState>(levels.size());
                            for (int i = 0; levels != null && i < levels.size(); i++) {
                                RepositoryItem level = (RepositoryItem) levels.get(i);
                                Long quantity = (Long)level.getPropertyValue(getPriceListManager().getQuantityPropertyName());
                                Double levelPrice = (Double)level.getPropertyValue(getPriceListManager().getLevelPricePropertyName());
                                VolumePriceState volPrice = new VolumePriceState();
                                volPrice.setQuantity(quantity);
                                volPrice.setPrice(levelPrice);
                                volPriceList.add(volPrice);
                            }
                            result.setVolumePricesList(volPriceList);
                        }
                    }
                }
            }
        }
        else {
            if (isLoggingDebug()) {
                logDebug("PriceList inherited ");
            }
            result.setInherit(true);
        }
        return (result);
    }

    /**
     * Returns a single PriceItemState object.
     * @param pPriceItem - a price repository item
     * @return PriceItemState object
     */
    protected PriceItemState createPriceItemState(RepositoryItem pPriceItem) {
        PriceItemState priceItem = new PriceItemState();
        priceItem.setStartDate((Timestamp)pPriceItem.getPropertyValue(getPriceListManager().getPriceStartDatePropertyName()));
        priceItem.setEndDate((Timestamp)pPriceItem.getPropertyValue(getPriceListManager().getPriceEndDatePropertyName()));
        priceItem.setRepositoryItemId(pPriceItem.getRepositoryId());
        priceItem.setScheme((String)pPriceItem.getPropertyValue("pricingScheme"));
        try {
            RepositoryItemDescriptor priceItemDescriptor = RepositoryUtils.unwrapItemDescriptor(pPriceItem.getItemDescriptor());
            EnumPropertyDescriptor enumPropertyDescriptor = (EnumPropertyDescriptor)priceItemDescriptor.getPropertyDescriptor("pricingScheme");
            String localizedScheme = (String)enumPropertyDescriptor.getLocalizedValue(pPriceItem);
            priceItem.setLocalizedScheme(localizedScheme);
        }
        catch (RepositoryException re) {
            if (isLoggingError()) {
                logError(re);
            }
            priceItem.setLocalizedScheme(priceItem.getScheme());
        }
        if (priceItem.getScheme().equals(SCHEME_LIST)) {
            Double listPrice = (Double)pPriceItem.getPropertyValue("listPrice");
            if (listPrice != null) {
                priceItem.setListPrice(listPrice.doubleValue());
            }
        }
        else {
            RepositoryItem complexPriceRepositoryItem = (RepositoryItem)pPriceItem.getPropertyValue(getPriceListManager().getComplexPricePropertyName());
            if (complexPriceRepositoryItem != null) {
                List levels = (List)complexPriceRepositoryItem.getPropertyValue(getPriceListManager().getComplexPriceLevelsPropertyName());
                // If the complex price has no levels, the volume price list stays unset.
                if (levels != null) {
                    List<VolumePriceState> volumePriceList = new ArrayList<VolumePriceState>(levels.size());
                    for (int i = 0; levels != null && i < levels.size(); i++) {
                        RepositoryItem level = (RepositoryItem) levels.get(i);
                        Long quantity = (Long) level.getPropertyValue(getPriceListManager().getQuantityPropertyName());
                        Double levelPrice = (Double) level.getPropertyValue(
                                getPriceListManager().getLevelPricePropertyName());
                        VolumePriceState volPrice = new VolumePriceState();
                        volPrice.setQuantity(quantity);
                        volPrice.setPrice(levelPrice);
                        volumePriceList.add(volPrice);
                    }
                    priceItem.setVolumePricesList(volumePriceList);
                }
            }
        }
        return priceItem;
    }

    /**
     * Returns an object that defines the state of a single row in
     * the Price Manager; the price list name and a list of the
     * cells in the price list row along with information about parent
     * and base price lists.
     * @param pProductId The product id to get prices for
     * @param pSkuId The sku to get prices for
     * @param pList the PriceList RepositoryItem
     * @param pParents - a list of parent products
     * @return The PriceListState object
     */
    protected PriceListState createPriceListState(String pProductId, String pSkuId,
                                                  RepositoryItem pList,
                                                  java.util.List<RepositoryItem> pParents) {
        PriceListState result = new PriceListState();
        result.setName(pList.getItemDisplayName());
        result.setId(pList.getRepositoryId());

        java.util.List<PriceCellState> priceCells;
        RepositoryItem basePriceList = (RepositoryItem) pList.getPropertyValue(
                getPriceListManager().getBasePriceListPropertyName());
        if (basePriceList != null) {
            result.setBaseId(basePriceList.getRepositoryId());
        }

        priceCells = new java.util.ArrayList<PriceCellState> ();
        java.util.List<RepositoryItem> prices = getPriceListManagerPrices(pList, pProductId, pSkuId);
        PriceCellState mainPriceCell =
            createPriceCellState(pProductId, null, pSkuId,  prices, result, basePriceList);
        priceCells.add(mainPriceCell);

        // Create the price cells of the parent products for this price list
        if (getCommerceAssetManagerConfiguration().isShowProductsSubSKUsPriceLists() && pParents != null) {
            for (RepositoryItem parent : pParents) {
                String parentId = parent.getRepositoryId();
                String parentName = parent.getItemDisplayName();

                // Each parent cell looks up prices for the parent product combined with this SKU,
                // in the same price list.
                List<RepositoryItem> pricesInParent = getPriceListManagerPrices(pList, parentId, pSkuId);

                PriceCellState parentPriceCell =
                    createPriceCellState(parentId, parentName, pSkuId, pricesInParent, result, basePriceList);

                priceCells.add(parentPriceCell);
            }
        }

        result.setCells(priceCells);
        // Read-only access to the price list item applies to the row and to every cell in it.
        boolean isReadonlyPriceList = SecurityUtils.isReadonlyItem(pList);
        for (PriceCellState cell : priceCells) {
            cell.setReadOnly(isReadonlyPriceList);
        }
        result.setReadOnly(isReadonlyPriceList);
        return result;
    }

    /**
     * Flags are only ever set to true, never cleared, so calling this more than once on the same
     * cell accumulates flags. A price with neither start nor end date counts as regular. Either
     * date makes the cell time based. A complex price or the bulkPrice scheme marks it as volume
     * priced.
     */
    private void updateVolumeAndTimeBasedFlags(PriceCellState pCell,
                                               List<RepositoryItem> pRepositoryItems) {
        String startDatePropertyName = getPriceListManager().
                getPriceStartDatePropertyName();
        String endDatePropertyName = getPriceListManager().
                getPriceEndDatePropertyName();
        for (RepositoryItem pRepositoryItem : pRepositoryItems) {
            if (pRepositoryItem.getPropertyValue(startDatePropertyName) == null &&
                pRepositoryItem.getPropertyValue(endDatePropertyName) == null) {
                pCell.setRegularPricePresent(true);
            } else {
                pCell.setTimeBased(true);
            }
            if (pRepositoryItem.getPropertyValue(getPriceListManager().getComplexPricePropertyName()) != null ||
                pRepositoryItem.getPropertyValue("pricingScheme").equals(SCHEME_VOLUME)) {
                pCell.setVolumePrice(true);
            }
        }
    }

    /**
     * Get a list of products that contain this SKU
     * @param pSku The SKU for which to obtain all parent products.
     * @return List of parent products
     */
    protected List<RepositoryItem> getParentProducts(RepositoryItem pSku) {
        // Parents are sorted by display name so that parent cells appear in the same order in
        // every price list row. calculateInheritance depends on that order.
        Set<RepositoryItem>  parentProducts = (Set<RepositoryItem>) pSku.getPropertyValue("parentProducts");
        List<RepositoryItem> res = new ArrayList<RepositoryItem> (parentProducts);
        Collections.sort( res,  new Comparator<RepositoryItem>() {
            public int compare(RepositoryItem pObj1, RepositoryItem pObj2) {
                RepositoryItem item1 = pObj1;
                RepositoryItem item2 = pObj2;
                return item1.getItemDisplayName().compareTo(item2.getItemDisplayName());
            }
        });
        return res;
    }

    /**
     * Checks if the given item type is of 'product' item type.
     * @param pItem repository item  to check against 'product'
     * @return whether or not the passed item descriptor is a 'product' item descriptor
     */
    protected boolean isProduct(RepositoryItem pItem) {
        // Null, or a repository failure while resolving descriptors, counts as "not a product", so
        // the item is treated as a SKU.
        if (pItem == null)
            return false;

        try {
            RepositoryItemDescriptor itemDesc = pItem.getItemDescriptor();
            RepositoryItemDescriptor productItemDesc = pItem.getRepository().getItemDescriptor("product");
            return (RepositoryUtils.isTypeOfItemDesc(itemDesc, productItemDesc));
        }
        catch (RepositoryException re) {
            return false;
        }
    }

    /**
     * Get a page of PriceList repository items.
     * @param pStartIndex A integer that defines the start position within the list
     * @param pPageSize A integer that defines the size of the page
     */
    protected List<RepositoryItem> getRepositoryPriceLists(int pStartIndex, int pPageSize) {
        try {
            // Retrieve the PriceList RepositoryItems
            PriceListManager priceLMgr = getPriceListManager();
            RepositoryItemDescriptor desc = priceLMgr.getPriceListRepository().getItemDescriptor
                                            (priceLMgr.getPriceListViewName());
            String orderByPropertyName = Utils.getItemDisplayPropertyPath(desc);
            SortDirectives sds = new SortDirectives();
            if (orderByPropertyName != null) {
                // sort ascending by display name
                sds.addDirective(new SortDirective(orderByPropertyName, 
                                                   1));
            }
            // The end position is passed as start plus page size. For example, start 20 with size
            // 10 requests positions 20 to 30. A repository or price list failure is logged and
            // yields null, which callers treat as an empty page.
            List priceLists = (List)priceLMgr.getPriceLists(pStartIndex, pStartIndex + pPageSize, 
                                                            sds);
            return priceLists;
        }
        catch (RepositoryException re) {
            if (isLoggingError()) {
                logError(re);
            }
        }
        catch (PriceListException ple) {
            if (isLoggingError()) {
                logError(ple);
            }
        }
        return (null);
    }

    /**
     * Method used by the paging logic.
     * @param pStartIndex A integer that defines the start position within the list.
     * @param pPageSize A integer that defines the size of the page.
     * @param pItem The product or SKU repository item.
     * @return List of {@link PriceListState PriceListState} objects.
     * @see #createPriceListStates(int, int, String)
     */
    protected List<PriceListState> createPriceListStates(int pStartIndex, int pPageSize, RepositoryItem pItem) {
        String productId = null;
        String skuId = null;
        java.util.List<RepositoryItem> parents = null;
        // Any item that is not a product, including one whose type check failed, is handled as a
        // SKU. It gets a SKU id and a parent product list, and productId stays null.
        if (isProduct(pItem)) {
            productId = pItem.getRepositoryId();
        }
        else {
            parents = getParentProducts(pItem);
            skuId = pItem.getRepositoryId();
        }

        List<RepositoryItem> priceLists = getRepositoryPriceLists(pStartIndex, pPageSize);
        java.util.List<PriceListState> priceListStates = new ArrayList<PriceListState>();

        if (priceLists != null) {
            // States are keyed by price list repository id so base lists can be found within this
            // page.
            Map<String, PriceListState> dict = new HashMap<String, PriceListState>(priceLists.size());
            for (Object o : priceLists) {
                RepositoryItem item = (RepositoryItem) o;
                PriceListState prListState = createPriceListState(productId, skuId, item, parents);
                dict.put(item.getRepositoryId(), prListState);
                priceListStates.add(prListState);
            }
            calculateInheritance(dict);
        }

        return priceListStates;
    }

    /**
     * Calculates inheritance.
     * @param pDict a map containing pairs of repository id and price list states.
     */
    @SuppressWarnings("unchecked")
    private void calculateInheritance(Map<String, PriceListState> pDict) {        
        // Links each cell of a base list to the cell at the same index in the child list. This
        // relies on every state in the page being built for the same product or SKU and the same
        // parent list, so the positions line up: index 0 is the main cell, then one cell per
        // parent product in sorted order. Child lists whose base list is on another page get no
        // links.
        Iterator<Entry<String, PriceListState>> it = pDict.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String basePriceId = ((PriceListState)pairs.getValue()).getBaseId();
            if (basePriceId == null) {
                continue;
            }            
            PriceListState basePrList = pDict.get(basePriceId);
            // the base price list may not be part of the current page
            if (basePrList == null) {
                continue;
            }
            PriceListState childPrList = (PriceListState)pairs.getValue();
            List<PriceCellState> baseCells = basePrList.getCells();
            if (baseCells == null)
                continue;
            for (int i = 0; i < baseCells.size(); i++) {
                PriceCellState baseCell = baseCells.get(i);
                baseCell.addInheritingCell(childPrList.getCells().get(i));
            }            
        }
    }

    /**
     * Method used by the paging logic.
     * @param pStartIndex A integer that defines the start position within the list
     * @param pPageSize A integer that defines the size of the page
     * @param pAssetURI The Asset URI
     * @return List of {@link PriceListState PriceListState} objects
     * @throws AssetResolverException Thrown if asset cannot be loaded from given asset URI.
     * @see #createPriceListStates(int, int, atg.repository.RepositoryItem)
     */
    protected List<PriceListState> createPriceListStates(int pStartIndex, int pPageSize, String pAssetURI)
        throws AssetResolverException {
        RepositoryItem item = (RepositoryItem)AssetUtil.getRepositoryItem(pAssetURI);
        return createPriceListStates(pStartIndex, pPageSize, item);
    }

    /**
     * Populates a {@link PriceListViewState PriceListViewState}
     * @param pInfo Information about Asset Editor
     * @return {@link PriceListViewState PriceListViewState} object
     */
    protected PriceListViewState createPriceListViewState(AssetEditorInfo pInfo) {
        PriceListViewState result = new PriceListViewState();
        // Without an asset wrapper an empty view state is returned.
        if (pInfo.getAssetWrapper() == null) {
            return result;
        }

        PriceListManager priceLMgr = getPriceListManager();
        try {
            RepositoryItemDescriptor priceListDesc =
                priceLMgr.getPriceListRepository().getItemDescriptor(priceLMgr.getPriceListViewName());

            RepositoryItemDescriptor priceDesc =
                (RepositoryItemDescriptor)priceLMgr.getPriceListRepository().getItemDescriptor(priceLMgr.getPriceItemType());

            // If either the price list type or the price type is invisible, the state is returned
            // marked inaccessible and without any rows. It is read-only if either type is
            // read-only.
            if (SecurityUtils.isInvisibleType(priceListDesc) || SecurityUtils.isInvisibleType(priceDesc)) {
                result.setInaccessible(true);
                return result;
            }
            result.setReadOnly(SecurityUtils.isReadonlyType(priceListDesc) || SecurityUtils.isReadonlyType(priceDesc));
        } catch (RepositoryException e) {
            // Unlike the other lookups here, a descriptor failure is rethrown as a
            // RemoteOperationException instead of being logged.
            throw new RemoteOperationException(e);
        }

        RepositoryItem item = (RepositoryItem)pInfo.getAssetWrapper().getAsset();
        String assetURI = pInfo.getAssetWrapper().geturi();
        String itemId = pInfo.getAssetWrapper().getId();
        result.setItemId(itemId);
        result.setItemType(pInfo.getAssetWrapper().getType());
        result.setAssetURI(assetURI);


        try {
            // If the count cannot be read, the failure is logged and the count is left unset. The
            // rows are still built.
            result.setPriceCount(getPriceListManager().getPriceListsCount());
        }
        catch (PriceListException ple) {
            if (isLoggingError()) {
                logError(ple);
            }
        }

        // Builds every row at once using start 0 and page size -1, so getPriceLists receives an
        // end position of -1.
        List<PriceListState> priceListStates = createPriceListStates(0, -1, item);
        PriceListState[] states = new PriceListState[priceListStates.size()];

        result.setPriceLists(priceListStates.toArray(states));
        return result;
    }

    /**
     * Get a price for update.
     * @param pId price repository item id
     * @return MutableRepositoryItem object
     * @throws RepositoryException when repository exceptions occurs
     */
    protected MutableRepositoryItem getPriceForUpdate(String pId) throws RepositoryException {
        String priceDesc = getPriceListManager().getPriceItemType();
          return (getPriceListManager().getPriceListRepository().getItemForUpdate
                  (pId, priceDesc));
    }

    /**
     * Create a price item.
     * @param pPriceItemDescriptorName the name of the item descriptor to create
     * @return MutableRepositoryItem object
     * @throws RepositoryException when repository exceptions occurs
     */
    protected MutableRepositoryItem createPriceItem(String pPriceItemDescriptorName) throws RepositoryException {
          return (getPriceListManager().getPriceListRepository().createItem(pPriceItemDescriptorName));
    }

   /**
     * Updates, creates or removes the prices of a price cell. If the cell
     * inherits its prices, its own prices are removed.
     * @param pCell The PriceCellState object
     * @return always null
     */
    protected RepositoryItem updatePrice(PriceCellState pCell) {

        try {
            List<PriceItemState> priceItems = pCell.getPriceItemStates();
            boolean inherit = pCell.getInherit();
            MutableRepository priceRep = getPriceListManager().getPriceListRepository();

            MutableRepositoryItem price = null;
            MutableRepositoryItem addPrice = null;

            // An inheriting cell loses all of its own listed price items and the method returns at
            // once. The cell's delete list is not processed on this path.
            if (inherit) {
                if (priceItems != null) {
                    for (int i = 0; i < priceItems.size(); i++) {
                        price = getPriceForUpdate(((priceItems.get(i)).getRepositoryItemId()));
                        priceRep.removeItem(price.getRepositoryId(), price.getItemDescriptor().getItemDescriptorName());
                        String successMessage = AssetManagerResources.format("repAssetService.updatedSuccessMessage", 
                                                                     price.getItemDisplayName(),
                                                                     ServletUtil.getCurrentRequest());

                        addSuccessMessage(successMessage);
                    }
                }
                if (isLoggingDebug()) {
                    logDebug("PriceListFormHandler.updatePrice remove old prices ");
                }
                return null;
            }
            if (priceItems != null) {
                for (int i = 0; i < priceItems.size(); i++) {
                    price = null;
                    addPrice = null;
                    String id = priceItems.get(i).getRepositoryItemId();

                    // a null or "NEW"-prefixed id means a new price is being created
                    if ((id != null) && (!(id.startsWith("NEW")))) {
                        price = getPriceForUpdate(id);
                    }
                    // if no price is found and we are not inheriting create a new one
                    if ((price == null) && (inherit != true)) {
                        String priceDesc = getPriceListManager().getPriceItemType();

                        price = createPriceItem(priceDesc);

                        price.setPropertyValue(getPriceListManager().getProductIdPropertyName(), pCell.getProductId());
                        price.setPropertyValue(getPriceListManager().getSkuIdPropertyName(), pCell.getSkuId());
                        RepositoryItem priceList =  getPriceListManager().getPriceList(pCell.getPriceList().getId());
                        price.setPropertyValue(getPriceListManager().getPriceListPropertyName(), priceList);
                        addPrice = price;
                        if (isLoggingDebug()) {
                            logDebug("PriceListFormHandler.updatePrice create price " + pCell + " " + addPrice);
                        }
                    }
                    String scheme = priceItems.get(i).getScheme();
                    if ((price != null) && (inherit != true)) {
                        price.setPropertyValue(getPriceListManager().getPriceStartDatePropertyName(),
                                               priceItems.get(i).getStartDate());
                        price.setPropertyValue(getPriceListManager().getPriceEndDatePropertyName(),
                                               priceItems.get(i).getEndDate());
                        if (scheme.equals(SCHEME_LIST)) {
                            // NaN marks an empty list price. The stored value is then left
                            // unchanged rather than overwritten.
                            if (!Double.isNaN(priceItems.get(i).getListPrice().doubleValue())) {
                                price.setPropertyValue(getPriceListManager().getListPricePropertyName(),
                                                   (new Double(priceItems.get(i).getListPrice().doubleValue())));
                            }

                            // list prices have no complex price
                            price.setPropertyValue(getPriceListManager().getComplexPricePropertyName(), null);
                            price.setPropertyValue(getPriceListManager().getPricingSchemePropertyName(), scheme);
                            
                            // For a price with no dates, the cell-level list price, when not NaN,
                            // replaces the per-item list price written just above. The order of
                            // these two writes matters.
                            if (priceItems.get(i).getStartDate() == null &&
                                priceItems.get(i).getEndDate() == null &&
                                !Double.isNaN(pCell.getListPrice().doubleValue())) {
                                price.setPropertyValue(getPriceListManager().getListPricePropertyName(),
                                                   new Double(pCell.getListPrice().doubleValue()));
                            }
                            
                            if (isLoggingDebug()) {
                                logDebug("PriceListFormHandler.updatePrice updateList price" +
                                          priceItems.get(i).getListPrice() + " " + scheme);
                            }
                        }
                        else {
                            price.setPropertyValue(getPriceListManager().getPricingSchemePropertyName(), scheme);
                            // if this price has a complex price, reset its levels,
                            // create complex price if no complex price exists
                            MutableRepositoryItem complexPrice = null;
                            RepositoryItem unmutableComplexItem
                                = (RepositoryItem)price.getPropertyValue(
                                    getPriceListManager().getComplexPricePropertyName());
                            // With no existing complex price, a new one is created and attached.
                            // An existing one is fetched for update and its levels are reset to an
                            // empty list, so the submitted levels replace the old ones instead of
                            // being appended.
                            if (unmutableComplexItem == null) {
                                complexPrice = (MutableRepositoryItem)getPriceListManager().createComplexPrice();
                                price.setPropertyValue(getPriceListManager().getComplexPricePropertyName(),
                                                   complexPrice);
                            }
                            else {
                                String complexPriceType = getPriceListManager().getComplexPriceItemType();
                                complexPrice = getPriceListManager().getPriceListRepository().getItemForUpdate(
                                        unmutableComplexItem.getRepositoryId(), complexPriceType);
                                complexPrice.setPropertyValue(getPriceListManager().getComplexPriceLevelsPropertyName(),
                                        new ArrayList<RepositoryItem>());
                            }
                            if (priceItems.get(i).getVolumePricesList() != null) {
                                for (VolumePriceState volumeState : priceItems.get(i).getVolumePricesList()) {
                                    // Volume levels whose price is NaN are skipped and not stored.
                                    if(!Double.isNaN(volumeState.getPrice().doubleValue())){
                                        getPriceListManager().addPriceLevel(complexPrice, volumeState.getQuantity(),
                                                volumeState.getPrice());
                                    }
                                }
                            }
                        }
                    }
                    if (isLoggingDebug()) {
                        logDebug("PriceListFormHandler.update price " + pCell + " " + price);
                    }
                    // Existing prices were changed in place through the mutable item. Only newly
                    // created prices need addItem, and its result is what the success message
                    // names.
                    RepositoryItem updatedPrice = price;
                    if (addPrice != null) {
                        updatedPrice = priceRep.addItem(addPrice);
                        if (isLoggingDebug()) {
                          logDebug("PriceListFormHandler.update add price " + addPrice.getRepositoryId());
                        }
                    }
                    if (updatedPrice != null) {
                        String successMessage = AssetManagerResources.format("repAssetService.updatedSuccessMessage", 
                                                                     updatedPrice.getItemDisplayName(),
                                                                     ServletUtil.getCurrentRequest());
                        addSuccessMessage(successMessage);
                    }
                }
            }
            // Deletions run after all updates and creations in the same cell.
            if (pCell.getDeletePriceItems() != null) {
                for (int i = 0; i < pCell.getDeletePriceItems().length; i++) {
                    price = getPriceForUpdate(pCell.getDeletePriceItems()[i]);
                    priceRep.removeItem(price.getRepositoryId(), price.getItemDescriptor().getItemDescriptorName());
                }
            }
        }
        catch (RepositoryException re) {
            // add a generic update error message
            String error = AssetManagerResources.format("repAssetService.errorUpdatingItem", ServletUtil.getCurrentRequest());
            addError(error);
            if (isLoggingError())
                logError(re);
        }
        catch (PriceListException ple) {
            // add a generic update error message
            String error = AssetManagerResources.format("repAssetService.errorUpdatingItem", ServletUtil.getCurrentRequest());
            addError(error);
            if (isLoggingError()) {
                logError(ple);
            }
        }

        // Always returns null, whether the update succeeded or not.
        return null;
    }
}
