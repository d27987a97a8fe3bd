// Stand-in for the host platform's class: a change of an item type while running.
package atg.repository.dynamic;

/** A property added to, removed from or changed in an item type. */
public class DynamicTypeEvent {

  public enum DynamicEvent { PROPERTY_ADDED, PROPERTY_REMOVED, PROPERTY_CHANGED }

  private final DynamicEvent mEventType;
  private final String mParentDescriptorName;
  private final String mDescriptorName;

  public DynamicTypeEvent(DynamicEvent pEventType, String pParentDescriptorName, String pDescriptorName) {
    mEventType = pEventType;
    mParentDescriptorName = pParentDescriptorName;
    mDescriptorName = pDescriptorName;
  }

  public DynamicEvent getEventType() { return mEventType; }
  /** The item type's name. */
  public String getParentDescriptorName() { return mParentDescriptorName; }
  /** The property's name. */
  public String getDescriptorName() { return mDescriptorName; }

  @Override
  public String toString() { return mEventType + " " + mParentDescriptorName + "." + mDescriptorName; }
}
