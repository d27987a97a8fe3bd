package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.commerce.payment.PaymentTypesStringEnumProvider;
import atg.commerce.pricing.PricingModelProperties;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.editor.model.CollectionPropertyColumnState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class extends {@link RepositoryAssetPropertyServiceImpl} to
 * determine whether any of the checkboxes are modified. This property service
 * is used by the <code>paymentTypes</code> property of <code>promotion</code>
 * asset type.

 */
public class PaymentTypesPropertyService
  extends RepositoryAssetPropertyServiceImpl
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PaymentTypesPropertyService.java#2 $$Change: 1180345 $";

  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

  /**
   * Static, so the bundle and the message below are resolved once, when the class loads, using
   * the locale of the request current at that time. This class itself looks its messages up in
   * the current user's locale where it uses them.
   */
  private static ResourceBundle mResourceBundle = LayeredResourceBundle
      .getBundle(RESOURCE_NAME, ServletUtil.getUserLocale());

  public final static String UNABLE_TO_UPDATE_PAYMENT_TYPES_PROPERTY = ResourceUtils.getUserMsgResource(
          "merchandising.promotions.unableToUpdatePaymentTypes",
          RESOURCE_NAME, mResourceBundle);

  private PaymentTypesStringEnumProvider mPaymentTypesStringEnumProvider = null;
  private PricingModelProperties mPricingModelProperties;

  /**
   * @param paymentTypesProvider the paymentTypesProvider to set
   */
  public void setPaymentTypesStringEnumProvider(
          PaymentTypesStringEnumProvider paymentTypesProvider) {
    mPaymentTypesStringEnumProvider = paymentTypesProvider;
  }

  /**
   * @return the paymentTypesProvider
   */
  public PaymentTypesStringEnumProvider getPaymentTypesStringEnumProvider() {
    return mPaymentTypesStringEnumProvider;
  }

  /**
   * Returns the pricing model properties.
   * @return the pricing model properties.
   */
  public PricingModelProperties getPricingModelProperties () {
    return mPricingModelProperties;
  }

  /**
   * Sets the pricing model properties.
   * @param pricingModelProperties the pricing model properties.
   */
  public void setPricingModelProperties (
          PricingModelProperties pricingModelProperties) {
    mPricingModelProperties = pricingModelProperties;
  }

  private String mPaymentTypesPropertyName = null;

  /**
   * Cached after the first call. The pricing model properties must be set before any method that
   * reaches this getter runs.
   */
  protected String getPaymentTypesPropertyName() {
    if (mPaymentTypesPropertyName == null) {
      mPaymentTypesPropertyName = getPricingModelProperties().getPaymentTypes();
    }
    return mPaymentTypesPropertyName;
  }

  /**
   * Create and initialize the property state. If the property has no value,
   * all payment type checkboxes are created checked.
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
    // A null stored value is shown as every payment type checked. This matches
    // applyPropertyUpdate, which stores null when all types are selected.
    PropertyState propertyState = super.createPropertyState(pEditorInfo, pDesc,
                                                            pPropertyView);

    // Find out which payment type checkboxes should be checked and mark the checkboxes
    if (propertyState != null
            && propertyState.getValue() == null
            && getPaymentTypesStringEnumProvider() != null) {

      String [] paymentTypeCodes = getPaymentTypesStringEnumProvider().getCodes();

      // The editor's service data is keyed by property name. This entry must already hold the
      // collection info, because its columnInfo is read below.
      CollectionPropertyServiceInfo info = (CollectionPropertyServiceInfo)pEditorInfo.getAssetPropertyServiceData().get(
              getPaymentTypesPropertyName());

      if (paymentTypeCodes != null) {
        List enumCodeList = new ArrayList();
        List propertyValueList = new ArrayList();
        List<CollectionPropertyColumnState> columnInfo = info.columnInfo;
        // Only a single-column collection is filled in. Each row is a map from that column's
        // property name to one code. For example, codes {c1, c2} become [{col: c1}, {col: c2}],
        // and the plain list [c1, c2] is kept as the property value.
        if ((columnInfo != null) && (columnInfo.size() == 1)) {
          String propertyKeyName = columnInfo.get(0).getPropertyName();
          for (String paymentTypeCode : paymentTypeCodes) {
            propertyValueList.add(paymentTypeCode);
            Map enumCodeMap = new HashMap();
            enumCodeMap.put(propertyKeyName, paymentTypeCode);
            enumCodeList.add(enumCodeMap);
          }
          // An empty codes array leaves both the state and the service info unchanged.
          if (enumCodeList.size() > 0) {
            propertyState.setValue(enumCodeList);
            info.propertyValue = propertyValueList;
          }
        }
      }
    }

    return propertyState;
  }

  /**
   * Every non-null update counts as modified, even if the checked set is unchanged. This ensures
   * applyPropertyUpdate always runs and can apply the all-selected rule.
   */
  protected boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo,
                                             RepositoryItem pItem,
                                             PropertyUpdate pUpdate) {
    // Any non-null PropertyUpdate counts as a modification.

    return pUpdate != null;
  }

  
  /** In case when no PaymentType was selected in UI
  * we will receive propertyUpdate.getPropertyValue() == null.
  * Value null passed to repository item will result in deletion
  * of  all appropriate list items. This does not match the semantic
  * of the paymentType property. To avoid this situation we add
  * an error.
  */ 
  @Override
  protected void validateItemPropertyUpdate(AssetEditorInfo pEditorInfo,
                                          RepositoryItem pItem, 
                                          PropertyUpdate pUpdate) {
    // The error is recorded and base validation is skipped, so an empty selection never reaches
    // the repository.
    if (pUpdate.getPropertyValue() == null){
       String msg = ResourceUtils.getUserMsgResource(
          "merchandising.promotions.atLeastOnePaymentTypeRequired", RESOURCE_NAME,
          LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale()));
       pEditorInfo.getAssetService().addError(getPaymentTypesPropertyName(), 
                                              msg);
       return;
    }

    super.validateItemPropertyUpdate(pEditorInfo,
                                     pItem, 
                                     pUpdate);
  } 
  
  /**
   * Apply the asset property update in pUpdate to the asset in the  pEditorInfo.
   * If all PaymentTypes selected in UI the property should be set as empty value.
   * @param pEditorInfo the asset's editor information
   * @param pUpdate the property update to be applied to this asset
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo,
                                  PropertyUpdate pUpdate) {

    Object controlValues = pUpdate.getPropertyValue();
    // Values that are not collections fall through to the default handling without the
    // all-selected check.
    if(!(controlValues instanceof Collection)){
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
      return;
    }

    /** check the size of control values and size of property options */
    boolean allPaymentTypesSelected = false;
    if (getPaymentTypesStringEnumProvider()!=null){
        String [] resourceNames = getPaymentTypesStringEnumProvider().getResources();
        // Only the counts are compared. For example, with 3 resources and 3 checked boxes the
        // property is stored as null, while 2 of 3 takes the normal collection path.
        if (resourceNames.length == ((Collection)controlValues).size()){
           allPaymentTypesSelected = true;
        }
    }

    /** In case if all PaymentTypes selected in UI
    * we will insert null into repository item.
    */
    if (allPaymentTypesSelected ){
        MutableRepository repository;
        RepositoryItem promotion =null;
        try {
           promotion = (RepositoryItem)pEditorInfo.getAssetWrapper().getAsset();
           repository = (MutableRepository)promotion.getRepository();
           // The item is fetched for update and written back directly, instead of going through
           // the base update path.
           MutableRepositoryItem mutablePromotion = repository.getItemForUpdate(promotion.getRepositoryId(),
                                                                                promotion.getItemDescriptor()
                                                                                          .getItemDescriptorName());
           //set empty value
           mutablePromotion.setPropertyValue(getPaymentTypesPropertyName(),
                                             null);
           repository.updateItem(mutablePromotion);

         } catch (RepositoryException e) {
            String msg = ResourceUtils.getUserMsgResource(
               "merchandising.promotions.unableToUpdatePaymentTypes", RESOURCE_NAME,
               LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale()));
            pEditorInfo.getAssetService().addError(getPaymentTypesPropertyName(),
                                                   msg);
            if (isLoggingError()) {
               logError(msg, e);
            }
         }
    }else{
      /** At least one but not all payment types are selected
       * we don't need special processing here.
       * regular super method for collection processing.
       */
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
    }    
  }          
}
