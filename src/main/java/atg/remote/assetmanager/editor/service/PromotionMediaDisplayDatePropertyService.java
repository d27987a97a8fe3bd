package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;
import atg.web.viewmapping.MappedPropertyView;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *This service is used for the Promotion Media Display Start and End date properties.
 *It aggregates the start and end dates into a single PropertyState whose value
 *is a Map of the two date strings.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class PromotionMediaDisplayDatePropertyService extends RepositoryAssetPropertyServiceImpl {

  public static String CLASS_VERSION =
      "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/editor/service/PromotionMediaDisplayDatePropertyService.java#3 $$Change: 1174377 $";

  // These names serve both as repository property names on the promotion and as the keys of the
  // Map exchanged with the editor, so the two sides must use the same strings.
  private static final String START_DATE = "startDate";
  private static final String END_DATE = "endDate";

  private static final String RESOURCE_NAME = "atg.remote.commerce.Resources";

  /**
   * Create a PropertyState for the start date and end date of a promotion asset.
   * The "Value" of the resulting PropertyState is a Map representing the 
   * Start Date and End Date.
   *
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pPropertyDescriptor  The DynamicPropertyDescriptor that is to have its state
   *               transformed into a PropertyState.
   * @param pPropertyView  The MappedPropertyView of pPropertyDescriptor.
   * @return The newly-created PropertyState.
   */
  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo,
      DynamicPropertyDescriptor pPropertyDescriptor,
      MappedPropertyView pPropertyView) {
    PropertyState propertyState=
        super.createPropertyState(pEditorInfo, pPropertyDescriptor,
            pPropertyView);
    // The map always carries both keys, each holding a date string or null, so the editor always
    // receives both entries.
    Map propertyValue=new HashMap();
    if (pEditorInfo.getAssetWrapper() != null) {
      RepositoryItem promotionAsset=
          (RepositoryItem) pEditorInfo.getAssetWrapper().getAsset();
      Date endDate=(Date) promotionAsset.getPropertyValue(END_DATE);
      String endDateString=null;
      // Only an exact Timestamp or java.sql.Date is turned into a string. Any other Date type,
      // including a subclass, is sent as null.
      if (endDate != null
          && (endDate.getClass().equals(Timestamp.class) || endDate.getClass().equals(java.sql.Date.class))) {
        endDateString=new Timestamp(endDate.getTime()).toString();
      }
      Date startDate=(Date) promotionAsset.getPropertyValue(START_DATE);
      String startDateString=null;
      if (startDate != null
          && (startDate.getClass().equals(Timestamp.class) || startDate
              .getClass().equals(java.sql.Date.class))) {
        startDateString=new Timestamp(startDate.getTime()).toString();
      }
      propertyValue.put(START_DATE, startDateString);
      propertyValue.put(END_DATE, endDateString);
    } else {
      propertyValue.put(START_DATE, null);
      propertyValue.put(END_DATE, null);
    }
    propertyState.setValue(propertyValue);
    return propertyState;
  }

  /**
   * Apply the updates to the asset, if the supplied PropertyUpdate was editing the date property.  Note 
   * pUpdate contains the date values as timestamp strings, which are parsed into Dates.
   * 
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pUpdate The PropertyUpdate object to apply.
   * @see #validatePropertyUpdate
   */
  @Override
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo,
      PropertyUpdate pUpdate) {
    // A value that is not a Map is not the combined start/end pair, so it is handled as an
    // ordinary single property.
    if (!(pUpdate.getPropertyValue() instanceof Map)) {
      super.applyPropertyUpdate(pEditorInfo, pUpdate);
      return;
    }
    Map updateValues=(Map) pUpdate.getPropertyValue();
    
    // set start date
    String startDateString=(String) updateValues.get(START_DATE);
    Date startDate=null;
    // A missing or empty string clears the date. A non-empty string must follow the
    // Timestamp.valueOf form "yyyy-[m]m-[d]d hh:mm:ss[.f...]"; otherwise IllegalArgumentException
    // propagates to the caller.
    if (startDateString != null && startDateString.length() != 0) {
      Timestamp startTimeStamp=Timestamp.valueOf(startDateString);
      startDate=new Date(startTimeStamp.getTime());
    }
    PropertyUpdate startDatePropertyUpdate=new PropertyUpdate();
    startDatePropertyUpdate.setPropertyName(START_DATE);
    startDatePropertyUpdate.setPropertyValue(startDate);

    // set end date
    String endDateString=(String) updateValues.get(END_DATE);
    Date endDate=null;
    if (endDateString != null && endDateString.length() != 0) {
      Timestamp endTimeStamp=Timestamp.valueOf(endDateString);
      endDate=new Date(endTimeStamp.getTime());
    }
    PropertyUpdate endDatePropertyUpdate=new PropertyUpdate();
    endDatePropertyUpdate.setPropertyName(END_DATE);
    endDatePropertyUpdate.setPropertyValue(endDate);
    // The combined value is split into two ordinary updates, applied start first and then end.
    // Both are always applied, so a key that is absent from the map sets that date to null.
    super.applyPropertyUpdate(pEditorInfo, startDatePropertyUpdate);
    super.applyPropertyUpdate(pEditorInfo, endDatePropertyUpdate);
  }
  
  /**
   * Ensures that end date is not before the start date.  Assumes pUpdate contains
   * values in its propertyValue map as timestamp strings.
   * 
   * @param pEditorInfo The editor context information that stores the current
   *                    state of the editing session.
   * @param pUpdate The information on what the value of the PropertyDescriptor
   *                will be changed to.
   */
  @Override
  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, 
                                     PropertyUpdate pUpdate) {
    
    if (!(pUpdate.getPropertyValue() instanceof Map)) {
      super.validatePropertyUpdate(pEditorInfo, pUpdate);
      return;
    }
    Map updateValues=(Map) pUpdate.getPropertyValue();
    
    // parse start date
    String startDateString=(String) updateValues.get(START_DATE);
    Date startDate=null;
    // Parsing matches applyPropertyUpdate, so validation reads the strings exactly as they will
    // later be applied.
    if (startDateString != null && startDateString.length() != 0) {
      Timestamp startTimeStamp=Timestamp.valueOf(startDateString);
      startDate=new Date(startTimeStamp.getTime());
    }

    // parse end date
    String endDateString=(String) updateValues.get(END_DATE);
    Date endDate=null;
    if (endDateString != null && endDateString.length() != 0) {
      Timestamp endTimeStamp=Timestamp.valueOf(endDateString);
      endDate=new Date(endTimeStamp.getTime());
    }
    
    // ensure that end date is not before start date
    if (startDate != null && endDate != null) {
      if (endDate.before(startDate)) {
        pEditorInfo.getAssetService().addError(
            ResourceUtils.getUserMsgResource("merchandising.promotions.dateError", 
                RESOURCE_NAME, LayeredResourceBundle.getBundle(RESOURCE_NAME, ServletUtil.getUserLocale())));
      }
    }
    
    
  }


}
