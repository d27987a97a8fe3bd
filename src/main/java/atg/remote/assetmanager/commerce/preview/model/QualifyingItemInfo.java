/*
 * Extends the filtered item data with one more quantity, the quantity remaining, kept as a double
 * like the inherited quantity; the constructor only calls the superclass constructor.
 */
package atg.remote.assetmanager.commerce.preview.model;

public class QualifyingItemInfo extends FilteredItemInfo {

   public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/model/QualifyingItemInfo.java#4 $$Change: 1179550 $";

   private double mQuantityRemaining;

   public QualifyingItemInfo() {
      super();
   }

   public double getQuantityRemaining() {
      return mQuantityRemaining;
   }

   public void setQuantityRemaining(double pQuantityRemaining) {
      mQuantityRemaining = pQuantityRemaining;
   }
}
