/*
 * Shared keys and values for the promotion template code; interface fields are implicitly public
 * static final, and classes such as SwitchableDiscountViewInfo implement this interface to use
 * them unqualified.
 */
package atg.remote.promotion.template.model;

/**
 * Holds static constant values.
 * 
 */
public interface Constants {
	static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/Constants.java#3 $$Change: 1174377 $";

	// Element properties
	final String DISPLAY_NAME = "displayName";
	final String VALUE_NAME = "valueName";

	// Miscellenous
	final String FREE_NAME = "free";
	final String DISCOUNT_TYPE_SELECT = "-Select-";
	final String FIXED_PRICE = "fixedPrice";
	final String DATA = "data";
	final String DISCOUNT_TYPE_FREE = "free";
	final String PMDL_RULE_PROPERTY_NAME = "pmdlRule";
	final String PMDL_VERSION_PROPERTY_NAME = "pmdlVersion";
	/**
	 * PromotionTemplateStateFactory.createPropertiesState stores this number, boxed as an Integer,
	 * under PMDL_VERSION_PROPERTY_NAME in the promotion properties map.
	 */
	final int PMDL_VERSION_NUMBER = 2;
	final String SELECTED = "selected";
	final String ITEM_TYPE_PROPERTY_NAME = "itemType";
	final String GROUP_DISCOUNT = "groupDiscount";

}
