package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.CollectionPropertyState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.ReferenceCollectionPropertyDescriptorState;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Coupons property service for the promotion preview. It builds the property
 * state listing the coupons and coupon batches of the promotion being edited.
 * 
 */
public class PreviewPromotionCouponsPropertyService
  extends PromotionCouponsPropertyService 
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PreviewPromotionCouponsPropertyService.java#3 $$Change: 1174377 $";

  /**
   * Create and initialize the property state. This property service retrieves
   * assets that are not of the same type as the asset being edited: the
   * coupons and coupon batches of the promotion.
   * 
   * @param pEditorInfo the information about the asset manager editor
   * @param pDesc the property descriptor of the property. If this value is
   *          <code>null</code>, the property state is obtained from the
   *          repository item descriptor.
   * @param pPropertyView the property view of the property. If this value is
   *          <code>null</code>, the property state is obtained from the default
   *          preview view of the repository item descriptor.
   */
  @Override
  public PropertyState createPropertyState(
                                AssetEditorInfo pEditorInfo,
                                DynamicPropertyDescriptor pDesc,
                                MappedPropertyView pPropertyView) {
    // The descriptor is built here instead of from the promotion's item descriptor, because the
    // listed items are coupons and batches from the claimable repository, not promotion
    // properties.
    ReferenceCollectionPropertyDescriptorState descriptorState = new ReferenceCollectionPropertyDescriptorState();
    descriptorState.setPropertyName(getCouponsPropertyName());
    descriptorState.setDisplayName(getLocalizedString("merchandising.coupon.couponAndBatchesLabel"));
    descriptorState.setRepositoryPath(getClaimableRepositoryPath());
    descriptorState.setItemType(getCouponsItemType());
    // Duplicates are prohibited and the collection is a set, so a coupon appears at most once.
    descriptorState.setProhibitDuplicates(true);
    descriptorState.setIsSet(true);

    List<TypeDescriptor> subTypes = new ArrayList<TypeDescriptor>();
    // Both lookups share one try. If the coupon type fails, the batch type is not added either. If
    // only the batch type fails, the list holds just the coupon type.
    try {
      RepositoryItemDescriptor descriptor = getCouponsRepository().getItemDescriptor(getCouponsItemType());
      TypeDescriptor td = ServiceUtils.getTypeDescriptor(descriptor);
      subTypes.add(td);

      descriptor = getCouponsRepository().getItemDescriptor(getBatchCouponsItemType());
      td = ServiceUtils.getTypeDescriptor(descriptor);
      subTypes.add(td);

    } catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }
    descriptorState.setSubTypes(subTypes);
    descriptorState.setViewClass("atg.assetmanager.editor.view.property.CouponsPropertyViewer");
    descriptorState.setPageSize(getPageSize());

    CollectionPropertyState propertyState = new CollectionPropertyState();
    List<Map<String, Object>> couponRepositoryItems = new ArrayList<Map<String, Object>>();
    // A new promotion has no asset wrapper yet, so an empty list with size 0 is sent.
    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem promotionItem = (RepositoryItem) (pEditorInfo
              .getAssetWrapper().getAsset());
      List couponItems = getCouponsForPromotion(promotionItem);
      couponRepositoryItems = getPropertyStateValue(couponItems);
      // The size is taken from the full coupon list, and the value is the converted form of that
      // list.
      propertyState.setSize(couponItems.size());
    } else {
      propertyState.setSize(0);
    }
    propertyState.setValue(couponRepositoryItems);
    propertyState.setDescriptor(descriptorState);
    return propertyState;
  }
  
}
