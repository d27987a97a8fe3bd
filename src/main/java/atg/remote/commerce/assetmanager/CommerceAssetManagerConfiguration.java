package atg.remote.commerce.assetmanager;

import atg.remote.assetmanager.configuration.AssetManagerConfiguration;
import atg.repository.Repository;

/**
 * Configuration provider for the commerce Asset Manager configuration.
 */
public class CommerceAssetManagerConfiguration extends AssetManagerConfiguration {

    /**
     * The version of this class.
     */
    public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/commerce/assetmanager/CommerceAssetManagerConfiguration.java#3 $$Change: 1174377 $";

    //-------------------------------------
    // property: ProductCatalogPath
    protected String mProductCatalogPath;

    //-------------------------------------
    /**
     * Sets ProductCatalogPath. If it is not set, the path is resolved from the
     * secure or the unsecure product catalog path.
     **/
    public void setProductCatalogPath(String pProductCatalogPath) {
      mProductCatalogPath = pProductCatalogPath;
    } 
    
    //-------------------------------------
    /**
     * Returns ProductCatalogPath
     **/
    public String getProductCatalogPath() {
        // Cater for the fact that we may or may not be secure.
        if (mProductCatalogPath == null) {
            // On first use the secure path is tried first, then the unsecure one. The first path
            // that resolves to a Repository is cached through the setter.
            String securePath = getSecureProductCatalogPath();
            Object catalog = resolveName(securePath);
            if (catalog instanceof Repository) {
                // Once cached, or when a path is configured explicitly, later calls skip this
                // probing.
                setProductCatalogPath(securePath);
            } else {
                String path = getUnsecureProductCatalogPath();
                catalog = resolveName(path);
                if (catalog instanceof Repository) {
                    setProductCatalogPath(path);
                } else {
                    // When neither path resolves, nothing is cached. Every later call probes both
                    // paths again, logs again and returns null.
                    if (isLoggingError()) {
                        logError("Can't find product catalog using either " + securePath +
                                " or " + path);
                    }
                }
            }
        }
        return mProductCatalogPath;
    }

    protected String mSecureProductCatalogPath = "/atg/commerce/catalog/SecureProductCatalog";
    /**
     * Set the path to secure product catalog
     * 
     * @param pSecureProductCatalogPath the secure product catalog path
     */
    public void setSecureProductCatalogPath (String pSecureProductCatalogPath) {
        mSecureProductCatalogPath = pSecureProductCatalogPath;
    }
    
    /**
     * 
     *@return String path to secure product catalog
     */
    public String getSecureProductCatalogPath () {
        return mSecureProductCatalogPath;
    }
    
    protected String mUnsecureProductCatalogPath = "/atg/commerce/catalog/ProductCatalog";
    /**
     * Set the path to unsecured product catalog
     * 
     * @param pUnsecureProductCatalogPath the unsecured product catalog path
     */
    public void setUnsecureProductCatalogPath (String pUnsecureProductCatalogPath) {
        mUnsecureProductCatalogPath = pUnsecureProductCatalogPath;
    }
    
    /**
     * 
     *@return String path to unsecured product catalog
     */
    public String getUnsecureProductCatalogPath () {
        return mUnsecureProductCatalogPath;
    }
    
    /**
     * This defaults to false, so every isShow*PriceLists getter returns false until price lists
     * are enabled.
     */
    protected boolean mUsingPriceLists;
    /**
     * Set whether price lists are being used
     * 
     * @param pUsingPriceLists whether price lists are being used
     */
    public void setUsingPriceLists (boolean pUsingPriceLists) {
        mUsingPriceLists = pUsingPriceLists;
    }

    /**
     * Get whether price lists are being used
     * 
     * @return whether price lists are being used
     */
    public boolean getUsingPriceLists () {
        return mUsingPriceLists;
    }

    private boolean mShowProductPriceLists = false;

    /**
     * @return whether price list pricing is showing
     */
    public boolean isShowProductPriceLists () {
        // Each show flag is gated by usingPriceLists; setting a show flag alone has no effect
        // while price lists are off.
        return mShowProductPriceLists && getUsingPriceLists();
    }

    /**
     * @param pShowProductPriceLists whether product price list pricing is shown
     */
    public void setShowProductPriceLists (boolean pShowProductPriceLists) {
        mShowProductPriceLists = pShowProductPriceLists;
    }

    private boolean mShowSKUPriceLists = false;

    /**
     * @return whether sku pricelist pricing is showing
     */
    public boolean isShowSKUPriceLists () {
        return mShowSKUPriceLists && getUsingPriceLists();
    }

    /**
     * @param pShowSKUPriceLists whether sku price list pricing is shown
     */
    public void setShowSKUPriceLists (boolean pShowSKUPriceLists) {
        mShowSKUPriceLists = pShowSKUPriceLists;
    }
    
    private boolean mShowProductsSubSKUsPriceLists = false;

    /**
     * @return whether price list pricing is showing for SKUs under a product
     */
    public boolean isShowProductsSubSKUsPriceLists () {
        // The sub-SKU flag follows the same gating but is not part of
        // isShowProductOrSkuPriceListPricing.
        return mShowProductsSubSKUsPriceLists && getUsingPriceLists();
    }

    /**
     * @param pShowProductsSubSKUsPriceLists whether price list pricing is shown for SKUs under a product
     */
    public void setShowProductsSubSKUsPriceLists (boolean pShowProductsSubSKUsPriceLists) {
        mShowProductsSubSKUsPriceLists = pShowProductsSubSKUsPriceLists;
    }
    
    // Whether sku pricing is shown, default is true
    private boolean mShowSKUPricing = true;
    
    /**
     * @return whether sku pricing is showing
     */
    public boolean isShowSKUPricing () {
        // Unlike the price list flags, this one is not gated by usingPriceLists.
        return mShowSKUPricing;
    }

    /**
     * @param pShowSKUPricing whether sku pricing is shown
     */
    public void setShowSKUPricing (boolean pShowSKUPricing) {
        mShowSKUPricing = pShowSKUPricing;
    }
    
    public boolean isShowProductOrSkuPriceListPricing () {
        // Both operands already include the usingPriceLists check.
        return (isShowProductPriceLists() || isShowSKUPriceLists());
    }
    
} // end of CommerceAssetManagerConfiguration
