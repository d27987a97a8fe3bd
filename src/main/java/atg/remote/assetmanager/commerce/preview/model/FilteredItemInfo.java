/*
 * Holds display data for one item: a name, an asset id and URI, a quantity and a message, each set
 * and read through plain bean accessors with no checks.
 */
package atg.remote.assetmanager.commerce.preview.model;

public class FilteredItemInfo {

   public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/commerce/preview/model/FilteredItemInfo.java#4 $$Change: 1179550 $";

   /**
    * All three strings start null until set.
    */
   private String mDisplayName;
   private String mAssetId;
   private String mAssetURI;

   public String getDisplayName() {
      return mDisplayName;
   }

   public void setDisplayName(String pDisplayName) {
      mDisplayName = pDisplayName;
   }

   public String getAssetId() {
      return mAssetId;
   }

   public void setAssetId(String pAssetId) {
      mAssetId = pAssetId;
   }

   public String getAssetURI() {
      return mAssetURI;
   }

   public void setAssetURI(String pAssetURI) {
      mAssetURI = pAssetURI;
   }

   /**
    * Stored as a double, so fractional quantities are kept; the default is 0.0.
    */
   private double mQuantity;

   public double getQuantity() {
      return mQuantity;
   }

   public void setQuantity(double pQuantity) {
      mQuantity = pQuantity;
   }

   private String mMessage;

   public String getMessage() {
      return mMessage;
   }

   public void setMessage(String pMessage) {
      mMessage = pMessage;
   }
}
