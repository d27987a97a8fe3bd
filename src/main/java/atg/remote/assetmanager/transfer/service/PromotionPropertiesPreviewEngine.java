package atg.remote.assetmanager.transfer.service;

import atg.commerce.pricing.PricingModelProperties;
import atg.core.i18n.LayeredResourceBundle;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.transfer.model.AssetExportProperty;
import atg.remote.assetmanager.transfer.model.AssetExportType;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Export preview engine for promotions. It hides filtered properties on non-multisite installs and
 * relabels the excluded stacking rules property.
 */
public class PromotionPropertiesPreviewEngine extends PreviewEngine
{
     
     public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/transfer/service/PromotionPropertiesPreviewEngine.java#4 $$Change: 1179550 $";
     
     /** Constant for code property name **/
     
     private static final String CODE_PROPERTY_NAME = "code";
     
     protected static String mResourceBundlePath = "atg.remote.commerce.Resources";
     protected static ResourceBundle mResourceBundle = null;
     
     public static final String EXCLUDED_STACKING_RULES_LABEL = "merchandising.stackingRule.excludedStackingRules.label";

     public static final String DELIMITER_COLON = ":";
     
     /** List of the promotion (Pricing Model) properties filter. */
     protected List<String> mPromotionPropertiesFilterList;
     
     /** Instance of PricingModelProperties. */
     private PricingModelProperties mPricingModelProperties;
     
     /**
      * Set the Promotion Properties Filter List.
      * @param pPromotionPropertiesFilterList the pPromotionPropertiesFilterList to set.
      */
     public void setPromotionPropertiesFilterList(
          List<String> pPromotionPropertiesFilterList ) 
     {
          mPromotionPropertiesFilterList = pPromotionPropertiesFilterList;
     }

     /**
      * Get the Promotion Properties Filter List.
      * @return the List of the property names to filter out of the export
      * properties when multisite is not enabled.
      */
     public List<String> getPromotionPropertiesFilterList() 
     {
          return mPromotionPropertiesFilterList;
     }

     /**
      * @param pPricingModelProperties the pPricingModelProperties to set
      */
     public void setPricingModelProperties(
               PricingModelProperties pPricingModelProperties )
     {
          mPricingModelProperties = pPricingModelProperties;
     }


     /**
      * @return the pricingModelProperties
      */
     public PricingModelProperties getPricingModelProperties()
     {
          return mPricingModelProperties;
     }
     
     /**
      * Returns the exportable properties of the superclass. When multisite is
      * not enabled, the properties named in the promotion properties filter
      * list are left out. The display name of each property is updated.
      *
      * @param pType -- required: an instance of AssetExportType
      * @return a List of AssetExportProperty instances
      * @throws ExportException
      */
     @Override
     public List<AssetExportProperty> getExportProperties( AssetExportType pType ) throws ExportException 
     {
         List<AssetExportProperty> exportProperties = super.getExportProperties(pType);
         List<AssetExportProperty> adjustedExportProperties = new ArrayList<AssetExportProperty>();
         for(AssetExportProperty exportProperty : exportProperties)
         {
           // Multisite is checked once per property; either way the superclass list itself is not
           // changed.
           if(ServiceUtils.isMultisiteEnabled())
           {
             adjustedExportProperties.add(exportProperty);
           }
           else
           {            
             // When multisite is off, the filter list must be set; names in it are left out.
             if(!mPromotionPropertiesFilterList.contains(exportProperty.getName()))
             {
               adjustedExportProperties.add(exportProperty);
             }
           }
           // Relabelling runs on every property, including ones just left out. Those objects are
           // not returned, so it only matters for the kept ones.
           updatePropertyName(pType.getName(), exportProperty);
         }   
         return adjustedExportProperties;
       }
  
     /**
      * Update the Property Name and Display Name. 
      * Displays the correct label for Excluded Stacking Rules.
      * @param pAssetType - Asset Type.
      * @param pExportProperty - Instance of AssetExportProperty.
      */
     protected void updatePropertyName(String pAssetType, AssetExportProperty pExportProperty )
     {
          if ( isLoggingDebug() ) 
          {
               logDebug("Entered updatePropertyName.");
          } 
         
          // The bundle is looked up on each call with the locale of the current user.
          ResourceBundle resourceBundle = LayeredResourceBundle.getBundle(
                                    mResourceBundlePath, ServletUtil.getUserLocale() );
          
          if(getPricingModelProperties() != null) 
          {
               if(getPricingModelProperties().getStackingRule() != null && 
                         getPricingModelProperties().getExcludedStackingRules() != null) 
               {
                    //Modify Display Name for 'Excluded Stacking Rule' field -To avoid having the 
                    //complete repository path in the display name for this property.
                    //If Pricing/Promotion Model stackable and the property is 'excludedStackingRules', change the display name.
                    //If Pricing/Promotion Model stackable and the property is NOT 'excludedStackingRules', do nothing.
                    if (pAssetType.split(":")[1]
                              .equalsIgnoreCase(getPricingModelProperties().getStackingRule()) 
                              && pExportProperty.getName().equalsIgnoreCase(getPricingModelProperties().getExcludedStackingRules())) 
                    {
                         pExportProperty.setDisplayName(resourceBundle
                                   .getString(EXCLUDED_STACKING_RULES_LABEL)); 
                    }
               }
               else
               {
                    if ( isLoggingDebug() )
                    {
                         logDebug("Cannot find the the Stacking Rule property/Excluded stacking rule property in " +
                         		"PricingModelProperties component.");
                    } 
               }
          }              
          else
          {
               if ( isLoggingDebug() ) 
               {
                    logDebug("Cannot update the stacking rule property; PricingModelProperties component is null.");
                    logDebug("Leaving updatePropertyName.");
               } 
          }          
     }
    
    
   
}
