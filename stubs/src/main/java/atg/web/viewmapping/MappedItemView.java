// Stand-in for the host platform's class: a view (tab) of an item type, as shown.
package atg.web.viewmapping;

import java.util.Map;

/** A view: its id, label, the path of its view service (null: the default one) and its properties in order. */
public class MappedItemView {

  private final String mId;
  private final String mDisplayName;
  private final String mViewServicePath;
  private final Map<String, MappedPropertyView> mPropertyMappings;

  public MappedItemView(String pId, String pDisplayName, String pViewServicePath,
                        Map<String, MappedPropertyView> pPropertyMappings) {
    mId = pId;
    mDisplayName = pDisplayName;
    mViewServicePath = pViewServicePath;
    mPropertyMappings = pPropertyMappings;
  }

  public String getId() { return mId; }
  public String getDisplayName() { return mDisplayName; }
  public String getViewServicePath() { return mViewServicePath; }
  /** Property name to its MappedPropertyView, in order. */
  public Map getPropertyMappings() { return mPropertyMappings; }
}
