// Stand-in for the host platform's class: the rows of a collection property after a change.
package atg.remote.assetmanager.editor.model;

import atg.remote.assetmanager.common.service.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class CollectionEditorReturnState {

  private List<Object> mRows = new ArrayList<>();
  private int mSize;
  private List<MessageInfo> mMessages = new ArrayList<>();

  /** The visible rows, each a map of column values. */
  public List<Object> getRows() { return mRows; }
  public void setRows(List<Object> pRows) { mRows = pRows; }
  /** The number of values of the property. */
  public int getSize() { return mSize; }
  public void setSize(int pSize) { mSize = pSize; }
  /** The errors and information messages of the change. */
  public List<MessageInfo> getMessages() { return mMessages; }
}
