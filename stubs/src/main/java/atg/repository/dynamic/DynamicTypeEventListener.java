// Stand-in for the host platform's interface: told when an item type changes while running.
package atg.repository.dynamic;

public interface DynamicTypeEventListener {
  void receiveEvent(DynamicTypeEvent pEvent);
}
