// Stand-in for the host platform's class: the icons of asset types.
package atg.web.service;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons by type: <code>icons</code> (small) and <code>largeIcons</code>, keyed
 * <code>&lt;repository name&gt;:&lt;item type&gt;</code>; a type without an entry takes its
 * supertype's, and else <code>defaultIcon</code>.
 */
public class IconRegistry extends GenericService {

  /** The relative URL of an icon. */
  public static class IconUrl {
    private String mRelativeUrl;

    public void setRelativeUrlValue(String pRelativeUrl) { mRelativeUrl = pRelativeUrl; }
    public String getRelativeUrl() { return mRelativeUrl; }
  }

  private Map<String, String> mIcons = new HashMap<>();
  private Map<String, String> mLargeIcons = new HashMap<>();
  private String mDefaultIcon;

  public Map<String, String> getIcons() { return mIcons; }
  public void setIcons(Map<String, String> pIcons) { mIcons = pIcons; }
  public Map<String, String> getLargeIcons() { return mLargeIcons; }
  public void setLargeIcons(Map<String, String> pLargeIcons) { mLargeIcons = pLargeIcons; }
  public String getDefaultIcon() { return mDefaultIcon; }
  public void setDefaultIcon(String pDefaultIcon) { mDefaultIcon = pDefaultIcon; }

  /** The icon of a type, small or large. */
  public IconUrl getIconUrl(RepositoryItemDescriptor pType, boolean pLarge) {
    Map<String, String> icons = pLarge ? mLargeIcons : mIcons;
    String url = null;
    for (RepositoryItemDescriptor type = pType; type != null && url == null;
         type = type instanceof GSAItemDescriptor ? ((GSAItemDescriptor) type).getSuperTypeDescriptor() : null)
      url = icons.get(type.getRepository().getRepositoryName() + ":" + type.getItemDescriptorName());
    IconUrl iconUrl = new IconUrl();
    iconUrl.setRelativeUrlValue(url != null ? url : mDefaultIcon);
    return iconUrl;
  }

  /** The large icon of the type of a repository (by path). */
  public IconUrl getLargeIconUrl(String pRepositoryPath, String pItemType, String pKind) {
    try {
      Repository repository = ServiceUtils.getRepositoryFromNameOrPath(pRepositoryPath);
      return getIconUrl(repository.getItemDescriptor(pItemType), true);
    }
    catch (RepositoryException e) {
      IconUrl iconUrl = new IconUrl();
      iconUrl.setRelativeUrlValue(mDefaultIcon);
      return iconUrl;
    }
  }
}
