/*
 * Carries an order total, its formatted text, an item count, a count of applied promotions and a
 * collection of promotion states, on top of the result state it extends.
 */
package atg.remote.assetmanager.commerce.preview.model;

import atg.remote.assetmanager.common.model.ResultStateImpl;

import java.util.Collection;

public class PreviewPricingState extends ResultStateImpl {

   public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/model/PreviewPricingState.java#4 $$Change: 1179550 $";

   private double mOrderTotal;
   private String mFormattedOrderTotal;
   /**
    * Held as a double, like the item quantities in this model, so it can carry fractional amounts.
    */
   private double mOrderItemsNumber;
   private int mAppliedPromotionsNumber;
   private Collection<PreviewPromotionState> mItems;

   public double getOrderTotal() {
      return mOrderTotal;
   }

   public void setOrderTotal(double pOrderTotal) {
      this.mOrderTotal = pOrderTotal;
   }

   public String getFormattedOrderTotal() {
      return mFormattedOrderTotal;
   }

   public void setFormattedOrderTotal(String pFormattedTotalPrice) {
      this.mFormattedOrderTotal = pFormattedTotalPrice;
   }

   public double getOrderItemsNumber() {
      return mOrderItemsNumber;
   }

   public void setOrderItemsNumber(double pOrderItemsNumber) {
      mOrderItemsNumber = pOrderItemsNumber;
   }

   public int getAppliedPromotionsNumber() {
      return mAppliedPromotionsNumber;
   }

   public void setAppliedPromotionsNumber(int pAppliedPromotionsNumber) {
      mAppliedPromotionsNumber = pAppliedPromotionsNumber;
   }

   public Collection<PreviewPromotionState> getItems() {
      return mItems;
   }

   public void setItems(Collection<PreviewPromotionState> pItems) {
      mItems = pItems;
   }

   /**
    * Clears only the fields declared here. The formatted total becomes the string "0" rather than
    * null, while the collection becomes null, so callers must check it before iterating.
    */
   public void reset() {
      mOrderTotal = 0;
      mFormattedOrderTotal = "0";
      mOrderItemsNumber = 0;
      mAppliedPromotionsNumber = 0;
      mItems = null;
   }
}
