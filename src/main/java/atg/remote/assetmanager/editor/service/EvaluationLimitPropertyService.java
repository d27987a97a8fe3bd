package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.repository.RepositoryItem;
import atg.web.viewmapping.MappedPropertyView;

/**
 * This property service provides field visibility business logic.  Evaluation limit only goes with
 * discounts of type 'recurringDiscount', so if the discount type is not 'recurringDiscount', this
 * property will be hidden in the property editor.
 */
public class EvaluationLimitPropertyService extends RepositoryAssetPropertyServiceImpl {
  /** The CLASS_VERSION. */
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/EvaluationLimitPropertyService.java#3 $$Change: 1174377 $";

  /** This is the property whose value serves as a base for this property's visibility **/
  private String mDiscountDescriptionPropertyName;



  /**
   * Name of the property whose value decides whether the evaluation limit is shown; it must be
   * configured before the editor is built.
   */
  public String getDiscountDescriptionPropertyName() {
    return mDiscountDescriptionPropertyName;
  }



  public void setDiscountDescriptionPropertyName(String pDiscountDescriptionPropertyName) {
    mDiscountDescriptionPropertyName = pDiscountDescriptionPropertyName;
  }


  /**
   * This function is overridden to provide the dynamic visibility of the Evaluation Limit field
   * based on the value of the discount description dynamic field.
   * If there is no asset or the value of discount description field is not 'recurringDiscount',
   * this method hides the Evaluation Limit field by returning null.
   * 
   * @param pEditorInfo contains information for the promotion editor
   * @param pPropertyDescriptor has information about the property.
   * @param pPropertyView the mapped view of the property.
   * @return the propertyState for the descriptor passed in.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pPropertyDescriptor,
      MappedPropertyView pPropertyView) {
    // Check for value of the discount description field to determine if the discount recurs
          // If the discount does not recur, hide the evaluation limit field in the asset editor
      if (pEditorInfo.getAssetWrapper() != null) {
        RepositoryItem promotionAsset = (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
        
        // The configured property's value is expected to be a String; any other type fails this
        // cast.
        String discountDescriptionKey = (String)promotionAsset.getPropertyValue(getDiscountDescriptionPropertyName());
  
        // The match is exact and case sensitive; any other value, including empty or null, hides
        // the field.
        if(!StringUtils.isEmpty(discountDescriptionKey) && (discountDescriptionKey.equals("recurringDiscount"))){
          
            // Create an instance of property state class 
            return super.createPropertyState(pEditorInfo, pPropertyDescriptor, pPropertyView);
            
        }
        
      }
  
      // Returning null hides the field. An editor with no asset wrapper never shows it.
      return null;
    
  }

}
