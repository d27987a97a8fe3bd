package atg.remote.assetmanager.editor.service;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.i18n.LocaleTools;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.servlet.ServletUtil;

/**
 * Property service for the priority property of closeness qualifiers.
 * Reports an error when the entered priority is empty, not an integer,
 * zero or negative.
 */
public class ClosenessQualifierPriorityPropertyService extends RepositoryAssetPropertyServiceImpl {

    //-------------------------------------
    /**
     * Class version.
     */
    public static String CLASS_VERSION =
            "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/ClosenessQualifierPriorityPropertyService.java#4 $$Change: 1179550 $";

    /**
     * The resource bundle name.
     */
    private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

    //-------------------------------------
    /**
     * Verify that the priority is not 0.
     * @param pUpdate the property update.
     * @param pEditorInfo the editor information.
     */
    public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {
        Object value = pUpdate.getPropertyValue();
        // The 'invalid integer' message.
        String invalidInteger =
            AssetManagerResources.format(
              "RepositoryAssetPropertyServiceImpl.error.typeConversion",
              getUserFriendlyTypeName(Integer.class), ServletUtil.getCurrentRequest());
        // A missing or blank value is reported, but the checks below still run. For null,
        // translateElementValue returns "", so no second error is added.
        if (value == null || value instanceof String && ((String)value).trim().length() == 0) {
                        pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(), invalidInteger);                 
        } 
        try {
            String translatedValue = translateElementValue(value);
            if (translatedValue.trim().length() > 0) {
                int priority = Integer.parseInt(translatedValue);
                // Zero gets its own message, while negatives get the type-conversion message. For
                // example "0" gives cannotBeZero, "-3" and "abc" give the invalid-integer message,
                // and "5" is accepted.
                if (priority == 0) {
                    pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
                        ResourceUtils.getUserMsgResource("merchandising.promotions.cannotBeZero", RESOURCE_NAME,
                            LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale())));
                } else if (priority <= 0) {
                    pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(), invalidInteger);
                }
            }
        }  catch (NumberFormatException nfe) {
            pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(), invalidInteger);
        }
        
        
    }

    //-------------------------------------
    /**
     * Translate the element data from a localized text string.
     *
     * @param pRawValue the text to translate.
     * @return the translated text, or an empty string if there is none.
     */
    public String translateElementValue (Object pRawValue) {
        if (pRawValue == null || pRawValue == "") {
            return "";
        }
        LocaleTools lt = LocaleTools.getInstance();
        // Any non-null value is cast to String; a value of another type throws ClassCastException,
        // which the NumberFormatException handler in validatePropertyUpdate does not catch.
        return lt.parseLocalizedString((String)pRawValue);
    }

}
