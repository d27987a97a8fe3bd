/*
 * Extends an evaluation stage with a type string, three item lists and two messages. The type
 * defaults to TYPE_CONDITION, but setType stores any string unchecked. The filtered and qualifying
 * lists start null and are created on the first add, so their getters may return null until then.
 * The non-discountable list has no add method and stays null until set.
 */
package atg.remote.assetmanager.commerce.preview.model;

import java.util.ArrayList;
import java.util.List;

public class ConditionOfferEvaluationStageState extends EvaluationStageState {

   public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/model/ConditionOfferEvaluationStageState.java#3 $$Change: 1174377 $";

   public static final String TYPE_CONDITION = "condition";
   public static final String TYPE_OFFER = "offer";

   private String mType = TYPE_CONDITION;

   public String getType() {
      return mType;
   }

   public void setType(String pType) {
      mType = pType;
   }

  
   private List<FilteredItemInfo> mFilteredItems;

   public List<FilteredItemInfo> getFilteredItems() {
      return mFilteredItems;
   }

   public void setFilteredItems(List<FilteredItemInfo> pFilteredItems) {
      mFilteredItems = pFilteredItems;
   }

   /**
    * Returns the result of List.add, which is true for the ArrayList made here. A list passed to
    * setFilteredItems is added to directly, so it must accept additions.
    */
   public boolean addFilteredItem(FilteredItemInfo pItem) {
      if (mFilteredItems == null) {
         mFilteredItems = new ArrayList<FilteredItemInfo>();
      }

      return mFilteredItems.add(pItem);
   }

   private List<QualifyingItemInfo> mQualifyingItems;

   public List<QualifyingItemInfo> getQualifyingItems() {
      return mQualifyingItems;
   }

   public void setQualifyingItems(List<QualifyingItemInfo> pQualifyingItems) {
      mQualifyingItems = pQualifyingItems;
   }

   public boolean addQualifyingItem(QualifyingItemInfo pItem) {
      if (mQualifyingItems == null) {
         mQualifyingItems = new ArrayList<QualifyingItemInfo>();
      }

      return mQualifyingItems.add(pItem);
   }

   private String mFilteringMessage;

   public String getFilteringMessage() {
      return mFilteringMessage;
   }

   public void setFilteringMessage(String pFilteringMessage) {
      mFilteringMessage = pFilteringMessage;
   }

   private String mQualifyingMessage;

   public String getQualifyingMessage() {
      return mQualifyingMessage;
   }

   public void setQualifyingMessage(String pQualifyingMessage) {
      mQualifyingMessage = pQualifyingMessage;
   }

   /**
    * Unlike the two lists above, this one has no lazy add helper, so callers must supply the whole
    * list through the setter.
    */
   private List<FilteredItemInfo> mNonDiscountableItems;

   public List<FilteredItemInfo> getNonDiscountableItems() {
      return mNonDiscountableItems;
   }

   public void setNonDiscountableItems(List<FilteredItemInfo> pNonDiscountableItems) {
      mNonDiscountableItems = pNonDiscountableItems;
   }
}
