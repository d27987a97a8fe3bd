// Stand-in for the host platform's class: whether the store runs several sites, and where they are.
package atg.multisite;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.servlet.ServletUtil;

/** The site setup, configured at /atg/multisite/SiteManager. */
public class SiteManager extends GenericService {

  public static final String PATH = "/atg/multisite/SiteManager";

  private boolean mMultisiteEnabled = true;
  private Repository mSiteRepository;
  private String mSiteItemType = "siteConfiguration";
  private String mSiteGroupItemType = "siteGroup";

  /** The site manager of the current request's container. */
  public static SiteManager getSiteManager() {
    return (SiteManager) (ServletUtil.getCurrentRequest() != null ? ServletUtil.getCurrentRequest().resolveName(PATH)
        : Nucleus.getGlobalNucleus().resolveName(PATH));
  }

  public boolean isMultisiteEnabled() { return mMultisiteEnabled; }
  public void setMultisiteEnabled(boolean pMultisiteEnabled) { mMultisiteEnabled = pMultisiteEnabled; }

  /** The repository of sites and site groups. */
  public Repository getSiteRepository() { return mSiteRepository; }
  public void setSiteRepository(Repository pSiteRepository) { mSiteRepository = pSiteRepository; }

  public String getSiteItemType() { return mSiteItemType; }
  public void setSiteItemType(String pSiteItemType) { mSiteItemType = pSiteItemType; }

  public String getSiteGroupItemType() { return mSiteGroupItemType; }
}
