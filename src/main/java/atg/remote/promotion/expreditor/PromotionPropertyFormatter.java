package atg.remote.promotion.expreditor;

import java.util.Locale;

//-------------------------------------------------------------------------

/**
 * This interface defines a means for
 * formatting properties (by setting their display names) and their
 * values.
 */
public interface PromotionPropertyFormatter {
  /**
   * Class version identifier.
   */
  static public final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/expreditor/PromotionPropertyFormatter.java#3 $$Change: 1174377 $"; //$NON-NLS-1$

  //-------------------------------------
  /**
   * This method is used to format the display name of the
   * given property.  It is a one-off call that should not be
   * relied upon to be called multiple times for performance
   * reasons.
   *
   * @param pProp the property to format
   * @param pLocale the locale to a use for the generation of the format
   *
   * @return the appropriately formatted name
   */
  public String formatDisplayName(PromotionProperty pProp, Locale pLocale);

  /**
   * The method is used to format (if necessary) the value of a
   * the given property.  The value is one of the list of all possible
   * values.  It is a one-off call that should not be relied upon to be
   * called multiple times for performance reasons.
   *
   * @param pProperty the property which has the value to format
   * @param pValue the value from the set of possible property values
   * @param pLocale the locale to use for the generation of the format
   *
   * @return the appropriately formatted value
   */
  public String formatPropertyValue(PromotionProperty pProperty,
                                    PromotionProperty.PromotionPropertyValue pValue,
                                    Locale pLocale);

  //-------------------------------------------------------------------------
} // end interface PromotionPropertyFormatter
