/*
 * Describes one evaluation stage as a name, a message, an integer status, passed and applicable
 * flags, and an optional list of child stages that can form a tree. The flag setters also write
 * the status, so whichever of setPassed and setApplicable(false) runs last decides it. setStatus
 * alone leaves both flags unchanged.
 */
package atg.remote.assetmanager.commerce.preview.model;

import java.util.ArrayList;
import java.util.List;

public class EvaluationStageState {

   public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/model/EvaluationStageState.java#3 $$Change: 1174377 $";

   public static final int STATUS_FAILED = 0;
   public static final int STATUS_PASSED = 1;
   public static final int STATUS_NOT_APPLICABLE = 2;

   private String mName;

   public String getName() {
      return mName;
   }

   public void setName(String pName) {
      mName = pName;
   }

   /**
    * Starts at STATUS_FAILED while mApplicable starts false, so a fresh stage reports failed, not
    * not-applicable.
    */
   private int mStatus = STATUS_FAILED;

   public int getStatus() {
      return mStatus;
   }

   public void setStatus(int pStatus) {
      mStatus = pStatus;
   }

   /**
    * {@code true} if condition for evaluation stage was passed
    */
   private boolean mPassed = false;
   private String mMessage;
   /**
    * Null until addNestedStage or setNestedStages is called; each nested stage can hold its own
    * nested list.
    */
   private List<EvaluationStageState> mNestedStages;

   public boolean isPassed() {
      return mPassed;
   }

   public void setPassed(boolean pPassed) {
      this.mPassed = pPassed;
      if (pPassed) {
         mStatus = STATUS_PASSED;
      } else {
         mStatus = STATUS_FAILED;
      }
   }

   public String getMessage() {
      return mMessage;
   }

   public void setMessage(String pMessage) {
      mMessage = pMessage;
   }

   public List<EvaluationStageState> getNestedStages() {
      return mNestedStages;
   }

   public void setNestedStages(List<EvaluationStageState> pNestedStages) {
      this.mNestedStages = pNestedStages;
   }

   public void addNestedStage(EvaluationStageState pStage) {
      if (mNestedStages == null) {
         mNestedStages = new ArrayList<EvaluationStageState>();
      }

      mNestedStages.add(pStage);
   }

   /**
    * {@code true} if applicable for evaluation stage
    */
   private boolean mApplicable;

   public boolean isApplicable() {
      return mApplicable;
   }

   public void setApplicable(boolean pApplicable) {
      this.mApplicable = pApplicable;
      // setApplicable(true) leaves the status as it was, for example STATUS_NOT_APPLICABLE left by
      // an earlier false call.
      if (!pApplicable) {
         mStatus = STATUS_NOT_APPLICABLE;
      }
   }
}
