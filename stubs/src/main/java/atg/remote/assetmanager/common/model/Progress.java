// Stand-in for the host platform's class: how far a long operation is.
package atg.remote.assetmanager.common.model;

public class Progress {

  private int mCurrentValue;
  private final int mTotal;

  public Progress(int pCurrentValue, int pTotal) {
    mCurrentValue = pCurrentValue;
    mTotal = pTotal;
  }

  public int getCurrentValue() { return mCurrentValue; }
  public void setCurrentValue(int pCurrentValue) { mCurrentValue = pCurrentValue; }
  public int getTotal() { return mTotal; }
}
