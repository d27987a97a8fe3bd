// Stand-in for the host platform's class: an asset as the editor shows it.
package atg.remote.assetmanager.editor.model;

public class AssetState {

  private String mAssetURI;
  private String mDisplayName;
  private String mTypeDisplayName;
  private String mLargeImageURL;
  private String mSmallImageURL;
  private AssetDescriptorState mDescriptor;
  private boolean mLocked;
  private boolean mReadOnly;
  private boolean mTransient;

  public String getAssetURI() { return mAssetURI; }
  public void setAssetURI(String pAssetURI) { mAssetURI = pAssetURI; }
  public String getDisplayName() { return mDisplayName; }
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }
  public String getTypeDisplayName() { return mTypeDisplayName; }
  public void setTypeDisplayName(String pTypeDisplayName) { mTypeDisplayName = pTypeDisplayName; }
  public String getLargeImageURL() { return mLargeImageURL; }
  public void setLargeImageURL(String pLargeImageURL) { mLargeImageURL = pLargeImageURL; }
  public String getSmallImageURL() { return mSmallImageURL; }
  public void setSmallImageURL(String pSmallImageURL) { mSmallImageURL = pSmallImageURL; }
  public AssetDescriptorState getDescriptor() { return mDescriptor; }
  public void setDescriptor(AssetDescriptorState pDescriptor) { mDescriptor = pDescriptor; }
  public boolean isLocked() { return mLocked; }
  public void setLocked(boolean pLocked) { mLocked = pLocked; }
  public boolean isReadOnly() { return mReadOnly; }
  public void setReadOnly(boolean pReadOnly) { mReadOnly = pReadOnly; }
  public boolean isTransient() { return mTransient; }
  public void setTransient(boolean pTransient) { mTransient = pTransient; }
}
