/*
 * Limits a repository-to-view mapper to promotion and coupon items and hides multisite-only parts
 * of their editing views when the deployment is not multisite. The two canMap overloads decide
 * whether an item, or a type in a repository found by path, derives from either base type. The two
 * populate overrides take the parent's result and remove the sites tab or the redeemable-sites
 * property view, each asking isMultisite on every call rather than caching it. Cloning copies the
 * two repository references only from another mapper of this class.
 */
package atg.web.viewmapping;

import atg.multisite.SiteManager;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.web.util.AssetUtil;
import atg.web.viewmapping.r2j.ItemMapping;
import atg.web.viewmapping.r2j.ItemViewMapping;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Handles Promotions and Coupons only
 * 
 */
public class PromotionsRepositoryItemMapper extends RepositoryItemMapper
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/web/viewmapping/PromotionsRepositoryItemMapper.java#3 $$Change: 1174377 $";

  //---------------------------------------
  // private variables
  //---------------------------------------
  /** Base type for promotions */
  private static final String PROMOTION_BASE_TYPE = "promotion";

  /** Base type for coupons */
  private static final String COUPON_BASE_TYPE = "PromotionClaimable";

  /**
   * Property on a redeemable coupon that identifies the sites
   * the coupon is applicable to.
   */
  private static final String REDEEMABLE_ON_PROPERTY = "redeemableOnPromotionSites";

  /**
   * View mapping id of the sites tab, compared case-insensitively against mapping ids in
   * getPopulatedItemViewMappings.
   */
  private static final String SITES_TAB_VM_ID = "AmIvmPrmoSites";
  /**
   * Id of the coupon general view, the only view whose property map loses the redeemable-sites
   * entry.
   */
  private static final String COUPONS_GENERAL_VM_ID =  "AmIvmCoupGen";

  //---------------------------------------
  // property: productCatalog
  //---------------------------------------
  private Repository mProductCatalog;
  
  /**
   * Property 'productCatalog' provides a pointer to the Product repository.
   */
  public Repository getProductCatalog() {
      return mProductCatalog;
  }
  public void setProductCatalog(Repository pProductCatalog) {
      this.mProductCatalog = pProductCatalog;
  }

  //---------------------------------------
  /** claimable repository */
  private Repository mClaimableRepository;
  
  public Repository getClaimableRepository() {
      return mClaimableRepository;
  }
  public void setClaimableRepository(Repository pClaimableRepository) {
      this.mClaimableRepository = pClaimableRepository;
  }
  
  //---------------------------------------
  /** Overrides method in RepositoryItemMapper */
  public List getPopulatedItemViewMappings(ItemMapping pItemMapping)
    throws ItemMappingException
  {
    List viewMappings = super.getPopulatedItemViewMappings(pItemMapping);
    
    // Stays null when multisite is on or no id matches, so the removal below is then called with
    // null, which leaves a list holding no null entries unchanged.
    ItemViewMapping redeemableSitesTab = null;
    // if non multisite deployment, remove the redeemable site tab
    if (!isMultisite()) {
      // The loop runs to the end, so if several mappings share the sites id only the last one is
      // kept and removed.
      for (Iterator vmIter = viewMappings.iterator(); vmIter.hasNext();) {
        ItemViewMapping viewMapping = (ItemViewMapping) vmIter.next();
        
        if (viewMapping.getId().equalsIgnoreCase(SITES_TAB_VM_ID))
          redeemableSitesTab = viewMapping;
      }
    }
    viewMappings.remove(redeemableSitesTab);
    
    return viewMappings;
  }

  //---------------------------------------
  /** Overrides method in RepositoryItemMapper */
  public Map getPopulatedPropertyViews(ItemViewMapping itemView,
                                         String mode)
    throws ItemMappingException
  {
    Map propertyViews = super.getPopulatedPropertyViews(itemView, mode);

    if (itemView.getId().equalsIgnoreCase(COUPONS_GENERAL_VM_ID)) {
      // if non multisite deployment, remove the redeemableOnPromotionSites property view
      if (!isMultisite()) {
        // Keyed by property name, so this drops the view for redeemableOnPromotionSites from the
        // parent's map.
        propertyViews.remove(REDEEMABLE_ON_PROPERTY);
      }
    }
    
    return propertyViews;    
  }

  //---------------------------------------
  /** Overrides method in RepositoryItemMapper */
  public boolean canMap(Nucleus pNucleus, Object pObject)
  {
    if (pObject instanceof RepositoryItem) {
      RepositoryItem repositoryItem = (RepositoryItem) pObject;
      // is this repository item one we are interested in
      try {
        // An item of either base type or a subtype qualifies; checking promotion first means
        // coupons are tested only when that check returns false.
        if (AssetUtil.isItemOfType(repositoryItem, PROMOTION_BASE_TYPE)) return true;
        if (AssetUtil.isItemOfType(repositoryItem, COUPON_BASE_TYPE)) return true;
      } catch (RepositoryException re){}
    }
    
    return false;
  }
  
  //---------------------------------------
  /** Overrides method in RepositoryItemMapper */
  public boolean canMap(Nucleus pNucleus, String pPath, String pType)
  {
    // Anything the path resolves to that is not a Repository, including null, yields false.
    Object o = pNucleus.resolveName(pPath, true);
    if (o instanceof Repository) {
      Repository r = (Repository) o;
      try {
        RepositoryItemDescriptor suppliedItem =
         r.getItemDescriptor(pType);
        // If looking up any descriptor throws, the catch returns false, so a failed promotion
        // lookup also skips the coupon check.
        RepositoryItemDescriptor genericItem =
          r.getItemDescriptor(PROMOTION_BASE_TYPE);
          
        if (RepositoryUtils.isTypeOfItemDesc(suppliedItem, genericItem)) return true;
        
        genericItem = r.getItemDescriptor(COUPON_BASE_TYPE);
        if (RepositoryUtils.isTypeOfItemDesc(suppliedItem, genericItem)) return true;
    
      } catch (RepositoryException re) {}
    }
    return false;
  }
  
  //---------------------------------------
  /** Overrides method in RepositoryItemMapper */
  public void cloneConfiguredProperties (ItemMapper pItemMapper)
  {
    // For mappers of another class nothing is copied, not even the parent's configured properties.
    if (pItemMapper instanceof PromotionsRepositoryItemMapper) {
      // do the generic stuff
      super.cloneConfiguredProperties(pItemMapper);
      // do the PromotionsRepositoryItemMapper stuff
      this.mProductCatalog = ((PromotionsRepositoryItemMapper)pItemMapper).getProductCatalog();
      this.mClaimableRepository = ((PromotionsRepositoryItemMapper)pItemMapper).getClaimableRepository();      
    }
  }
  
  //---------------------------------------
  /** returns true if multisite deployment is enabled */
  private boolean isMultisite()
  { 
    // Read on each call, so a change to the site manager's multisite setting shows up in the next
    // populated views.
    return SiteManager.getSiteManager().isMultisiteEnabled();
  }
}
