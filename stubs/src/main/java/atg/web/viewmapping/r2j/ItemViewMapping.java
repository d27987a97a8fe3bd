// Stand-in for the host platform's class: one view (tab) of an item type in the editor.
package atg.web.viewmapping.r2j;

import atg.nucleus.GenericService;

import java.util.LinkedHashMap;
import java.util.Map;

/** A view: its id, label, the view service that shows it and its properties' services. */
public class ItemViewMapping extends GenericService {

  private String mId;
  private String mDisplayName;
  private String mViewService;
  private Map<String, String> mPropertyViews = new LinkedHashMap<>();

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  /** The path of the asset view service of the view. */
  public String getViewService() { return mViewService; }
  public void setViewService(String pViewService) { mViewService = pViewService; }
  /** The properties shown, in order: property name to the path of its property service (empty: the default). */
  public Map<String, String> getPropertyViews() { return mPropertyViews; }
  public void setPropertyViews(Map<String, String> pPropertyViews) { mPropertyViews = pPropertyViews; }
}
