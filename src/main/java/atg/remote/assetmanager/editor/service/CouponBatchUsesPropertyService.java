/*
 * Sets the initial editor value of a property to 1 when the edited asset is a new, unsaved
 * repository item. Items that are already stored keep the value produced by the parent.
 */
package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.MappedPropertyView;

public class CouponBatchUsesPropertyService
  extends RepositoryAssetPropertyServiceImpl
{

  //----------------------------------------------------------------------
  // CONSTANTS
  //----------------------------------------------------------------------

  /** The CLASS_VERSION. */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/CouponBatchUsesPropertyService.java#3 $$Change: 1174377 $";

  //----------------------------------------------------------------------
  // MEMBERS
  //----------------------------------------------------------------------

  // New coupon batches default to a single use
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDesc, MappedPropertyView pPropertyView)
     {
       // The parent builds the state first, so label and other metadata come from it and only the
       // value is changed below.
       PropertyState propertyState = super.createPropertyState(pEditorInfo, pDesc, pPropertyView);
       if (pEditorInfo.getAssetWrapper() != null)
       {
         RepositoryItem item = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
         // With no asset wrapper, or with an item that is already stored, the parent's value is
         // returned unchanged.
         if (item.isTransient()) {
           propertyState.setValue(1);
         }
       }
       return propertyState;
     }

}
