// Stand-in for the host platform's class: the sites and site groups a user may see and change.
package atg.remote.assetmanager.common.service;

import java.util.HashSet;
import java.util.Set;

/** Site and site-group ids of full and read-only access; visible ones are either. */
public class AssetManagerSiteAccessInfo {

  private final Set<String> mFullAccessSites;
  private final Set<String> mReadOnlySites;
  private final Set<String> mFullAccessSiteGroups;
  private final Set<String> mReadOnlySiteGroups;
  private final Set<String> mAllSites;
  private final Set<String> mAllSiteGroups;

  public AssetManagerSiteAccessInfo(Set<String> pFullAccessSites, Set<String> pReadOnlySites,
                                    Set<String> pFullAccessSiteGroups, Set<String> pReadOnlySiteGroups,
                                    Set<String> pAllSites, Set<String> pAllSiteGroups) {
    mFullAccessSites = pFullAccessSites;
    mReadOnlySites = pReadOnlySites;
    mFullAccessSiteGroups = pFullAccessSiteGroups;
    mReadOnlySiteGroups = pReadOnlySiteGroups;
    mAllSites = pAllSites;
    mAllSiteGroups = pAllSiteGroups;
  }

  private static Set<String> union(Set<String> pFirst, Set<String> pSecond) {
    Set<String> union = new HashSet<>(pFirst);
    union.addAll(pSecond);
    return union;
  }

  public Set<String> getFullAccessSites() { return mFullAccessSites; }
  public Set<String> getReadOnlySites() { return mReadOnlySites; }
  public Set<String> getVisibleSites() { return union(mFullAccessSites, mReadOnlySites); }
  public Set<String> getFullAccessSiteGroups() { return mFullAccessSiteGroups; }
  public Set<String> getReadOnlySiteGroups() { return mReadOnlySiteGroups; }
  public Set<String> getVisibleSiteGroups() { return union(mFullAccessSiteGroups, mReadOnlySiteGroups); }

  public boolean areAllSitesFullAccess() { return mFullAccessSites.containsAll(mAllSites); }
  public boolean areAllSitesVisible() { return getVisibleSites().containsAll(mAllSites); }
  public boolean areAllSiteGroupsFullAccess() { return mFullAccessSiteGroups.containsAll(mAllSiteGroups); }
  public boolean areAllSiteGroupsVisible() { return getVisibleSiteGroups().containsAll(mAllSiteGroups); }
}
