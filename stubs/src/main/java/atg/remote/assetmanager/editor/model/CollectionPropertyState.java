// Stand-in for the host platform's class: a collection property: its visible rows and its size.
package atg.remote.assetmanager.editor.model;

public class CollectionPropertyState extends PropertyState {

  private int mSize;

  public int getSize() { return mSize; }
  public void setSize(int pSize) { mSize = pSize; }
}
