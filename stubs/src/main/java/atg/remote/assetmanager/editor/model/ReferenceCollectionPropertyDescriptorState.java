// Stand-in for the host platform's class: a property holding several repository items.
package atg.remote.assetmanager.editor.model;

import java.util.ArrayList;
import java.util.List;

/** The repository and type of the items, whether it is a set, the item types allowed, paging and grid columns. */
public class ReferenceCollectionPropertyDescriptorState extends PropertyDescriptorState {

  private String mRepositoryPath;
  private String mItemType;
  private boolean mProhibitDuplicates;
  private boolean mIsSet;
  private List<TypeDescriptor> mSubTypes = new ArrayList<>();
  private int mPageSize;
  private List<CollectionPropertyColumnState> mColumns = new ArrayList<>();

  public String getRepositoryPath() { return mRepositoryPath; }
  public void setRepositoryPath(String pRepositoryPath) { mRepositoryPath = pRepositoryPath; }
  public String getItemType() { return mItemType; }
  public void setItemType(String pItemType) { mItemType = pItemType; }
  public boolean isProhibitDuplicates() { return mProhibitDuplicates; }
  public void setProhibitDuplicates(boolean pProhibitDuplicates) { mProhibitDuplicates = pProhibitDuplicates; }
  public boolean getIsSet() { return mIsSet; }
  public void setIsSet(boolean pIsSet) { mIsSet = pIsSet; }
  public List<TypeDescriptor> getSubTypes() { return mSubTypes; }
  public void setSubTypes(List<TypeDescriptor> pSubTypes) { mSubTypes = pSubTypes; }
  public int getPageSize() { return mPageSize; }
  public void setPageSize(int pPageSize) { mPageSize = pPageSize; }
  public List<CollectionPropertyColumnState> getColumns() { return mColumns; }
  public void setColumns(List<CollectionPropertyColumnState> pColumns) { mColumns = pColumns; }
}
