/*
 * Represents one promotion as a browsable asset. The SimpleAsset accessors hold its URI, display
 * name, id, icon, allowed child and parent types and operations. Extra fields hold repository and
 * type names, display flags, a group mark, a discount text and the results of its evaluation
 * stages. Every accessor stores or returns its value as given, with no checks.
 */
package atg.remote.assetmanager.commerce.preview.model;

import atg.remote.assetmanager.common.model.SimpleAsset;
import atg.remote.assetmanager.toolbar.model.OperationState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PreviewPromotionState implements SimpleAsset {

   public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/model/PreviewPromotionState.java#3 $$Change: 1174377 $";

   /**
    * One of three group mark values; setGroupMark accepts any string, so these constants are not
    * enforced.
    */
   public static final String GROUP_MARK_APPLIED = "applied";

   public static final String GROUP_MARK_NOT_APPLIED = "notApplied";

   public static final String GROUP_MARK_INELIGIBLE = "ineligible";

   private String mAssetURI;

   private String mDisplayName;

   private String mId;

   /**
    * Typed as Object, so any icon representation can be stored, and callers must know what to cast
    * it to.
    */
   private Object mIcon;

   private Collection<String> mPossibleChildTypes;

   private Collection<String> mPossibleParentTypes;

   private Collection<OperationState> mPossibleOperations;

   private String mRepositoryPath = null;

   private String mRepositoryName;

   private String mTypeName;

   private String mTypeDisplayName;

   public String getRepositoryPath() {
      return mRepositoryPath;
   }

   public void setRepositoryPath(String pRepositoryPath) {
      mRepositoryPath = pRepositoryPath;
   }

   public String getRepositoryName() {
      return mRepositoryName;
   }

   public void setRepositoryName(String pRepositoryName) {
      mRepositoryName = pRepositoryName;
   }

   public String getTypeName() {
      return mTypeName;
   }

   public void setTypeName(String pTypeName) {
      this.mTypeName = pTypeName;
   }

   public String getTypeDisplayName() {
      return mTypeDisplayName;
   }

   public void setTypeDisplayName(String pTypeDisplayName) {
      this.mTypeDisplayName = pTypeDisplayName;
   }

   /**
    * Defaults to false; its getter uses the get prefix, while the other boolean flags here use is.
    */
   private boolean mReadOnly = false;

   public boolean getReadOnly() {
      return mReadOnly;
   }

   public void setReadOnly(boolean pReadOnly) {
      this.mReadOnly = pReadOnly;
   }

   /**
    * Null until added to or set; addEvaluationStageState creates an ArrayList on first use and
    * returns the result of its add.
    */
   private List<EvaluationStageState> mEvaluationStageStates;

   public List<EvaluationStageState> getEvaluationStageStates() {
      return mEvaluationStageStates;
   }

   public void setEvaluationStageStates(List<EvaluationStageState> pEvaluationStageStates) {
      mEvaluationStageStates = pEvaluationStageStates;
   }

   public boolean addEvaluationStageState(EvaluationStageState pState) {
      if (mEvaluationStageStates == null) {
         mEvaluationStageStates = new ArrayList<EvaluationStageState>();
      }

      return mEvaluationStageStates.add(pState);
   }

   /**
    * Null until set, and not checked against the GROUP_MARK constants.
    */
   private String mGroupMark;

   public String getGroupMark() {
      return mGroupMark;
   }

   public void setGroupMark(String pGroupMark) {
      mGroupMark = pGroupMark;
   }

   /**
    * Selectable and collapsible default to true and expanded to false, so a new instance starts
    * selectable, collapsible and collapsed.
    */
   private boolean mSelectable = true;

   public boolean isSelectable() {
      return mSelectable;
   }

   public void setSelectable(boolean pSelectable) {
      this.mSelectable = pSelectable;
   }

   private boolean mCollapsible = true;

   /**
    * Holds a class name as a plain string; nothing here loads or validates it.
    */
   private String mRendererClassName;

   public boolean isCollapsible() {
      return mCollapsible;
   }

   public void setCollapsible(boolean pCollapsible) {
      this.mCollapsible = pCollapsible;
   }

   public String getRendererClassName() {
      return mRendererClassName;
   }

   public void setRendererClassName(String pRendererClassName) {
      this.mRendererClassName = pRendererClassName;
   }

   /**
    * The discount text and the related upsell id both start null and are stored unchanged.
    */
   private String mDiscountDescription = null;

   private String mTriggeredRelatedUpsellId;

   public String getDiscountDescription() {
      return mDiscountDescription;
   }

   public void setDiscountDescription(String pDiscountDescription) {
      mDiscountDescription = pDiscountDescription;
   }

   public String getTriggeredRelatedUpsellId() {
      return mTriggeredRelatedUpsellId;
   }

   public void setTriggeredRelatedUpsellId(String pTriggeredRelatedUpsellId) {
      mTriggeredRelatedUpsellId = pTriggeredRelatedUpsellId;
   }

   private boolean mExpanded = false;

   public boolean isExpanded() {
      return mExpanded;
   }

   public void setExpanded(boolean pExpanded) {
      this.mExpanded = pExpanded;
   }

   /**
    * Has no add helper, unlike the stage-state list, so it stays null until a whole list is set.
    */
   private List<String> mEvaluationMessages;

   public List<String> getEvaluationMessages() {
      return mEvaluationMessages;
   }

   public void setEvaluationMessages(List<String> pEvaluationMessages) {
      this.mEvaluationMessages = pEvaluationMessages;
   }

   /**
    * The SimpleAsset methods below are plain field accessors over the fields declared at the top
    * of the class.
    */
   @Override
   public void setAssetURI(String pAssetURI) {
      mAssetURI = pAssetURI;
   }

   @Override
   public String getAssetURI() {
      return mAssetURI;
   }

   @Override
   public void setDisplayName(String pDisplayName) {
      mDisplayName = pDisplayName;
   }

   @Override
   public String getDisplayName() {
      return mDisplayName;
   }

   @Override
   public void setId(String pId) {
      mId = pId;
   }

   @Override
   public String getId() {
      return mId;
   }

   @Override
   public void setIcon(Object pIcon) {
      mIcon = pIcon;
   }

   @Override
   public Object getIcon() {
      return mIcon;
   }

   @Override
   public void setPossibleChildTypes(Collection<String> pPossibleChildTypes) {
      mPossibleChildTypes = pPossibleChildTypes;
   }

   @Override
   public Collection<String> getPossibleChildTypes() {
      return mPossibleChildTypes;
   }

   @Override
   public void setPossibleParentTypes(Collection<String> pPossibleParentTypes) {
      mPossibleParentTypes = pPossibleParentTypes;
   }

   @Override
   public Collection<String> getPossibleParentTypes() {
      return mPossibleParentTypes;
   }

   @Override
   public void setPossibleOperations(Collection<OperationState> pPossibleOperations) {
      mPossibleOperations = pPossibleOperations;
   }

   @Override
   public Collection<OperationState> getPossibleOperations() {
      return mPossibleOperations;
   }
}
