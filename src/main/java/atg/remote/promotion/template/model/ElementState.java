package atg.remote.promotion.template.model;

import org.w3c.dom.Document;

/**
 * Object that represents promotion template elements state data to be marshaled
 * back and forth from the client and server. Each element in a promotion
 * template has state represented by this object.
 * 
 */
public class ElementState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/ElementState.java#3 $$Change: 1174377 $";
	/**
	 * The DOM document is held by reference, so edits made elsewhere after setElementXML appear
	 * here too.
	 */
	private Document mElementXML;
	private String mTranslatorPath;
	private String mValidatorPath;
	private String mEventHandlerPath;
	/**
	 * The user's value may be any object, so readers must check its type before casting.
	 */
	private Object mValue;
	private String mPlaceholderName;
	private String mElementType;
	private String mElementID;
	private String mItemPropertyName;
	/**
	 * A new element state is disabled until setEnabled(true) is called, because a boolean field
	 * defaults to false.
	 */
	private boolean mEnabled;

	/**
	 * @param pEnabled
	 *            The enabled state of this element xml
	 */
	public void setEnabled(boolean pEnabled) {
		mEnabled = pEnabled;
	}

	/**
	 * @return The enabled/disabled state of this element xml
	 */
	public boolean getEnabled() {
		return mEnabled;
	}

	/**
	 * @param pElementXML
	 *            the elementXML to set
	 */
	public void setElementXML(Document pElementXML) {
		mElementXML = pElementXML;
	}

	/**
	 * @return the elementXML
	 */
	public Document getElementXML() {
		return mElementXML;
	}

	/**
	 * @param pTranslatorPath
	 *            Path to the translation handler for this element.
	 */
	public void setTranslatorPath(String pTranslatorPath) {
		this.mTranslatorPath = pTranslatorPath;
	}

	/**
	 * @return The path to the translation handler for this element state.
	 */
	public String getTranslatorPath() {
		// The translator, validator and event handler paths are plain strings. Nothing here
		// resolves them or checks that they exist, and each is null until set.
		return mTranslatorPath;
	}

	/**
	 * @param pValidatorPath
	 *            Path to the validation handler for this ElementState.
	 */
	public void setValidatorPath(String pValidatorPath) {
		this.mValidatorPath = pValidatorPath;
	}

	/**
	 * @return Path to the validation handler for this element state.
	 */
	public String getValidatorPath() {
		return mValidatorPath;
	}

	/**
	 * @param pEventHandlerPath
	 *            Path to the event handler for this ElementState.
	 */
	public void setEventHandlerPath(String pEventHandlerPath) {
		this.mEventHandlerPath = pEventHandlerPath;
	}

	/**
	 * @return Event handler for this ElementState, if there is one.
	 */
	public String getEventHandlerPath() {
		return mEventHandlerPath;
	}

	/**
	 * This contains the value entered or selected by the end user on this
	 * placeholder that represents that ElementState.
	 * 
	 * @param pValue
	 *            Value object for this ElementState.
	 */
	public void setValue(Object pValue) {
		this.mValue = pValue;
	}

	/**
	 * @return This contains the value entered or selected by the end user on
	 *         this placeholder that represents that ElementState.
	 */
	public Object getValue() {
		return mValue;
	}

	/**
	 * @return The promotion template placeholders that represents the ElementState.
	 */
	public String getPlaceholderName() {
		return mPlaceholderName;
	}

	/**
	 * @param pPlaceholderName
	 *            the name of the promotion template placeholders that
	 *            represents the ElementState
	 */
	public void setPlaceholderName(String pPlaceholderName) {
		this.mPlaceholderName = pPlaceholderName;
	}

	/**
	 * @return The type of ElementState to be defined.
	 */
	public String getElementType() {
		return mElementType;
	}

	/**
	 * @param pElementType
	 *            ElementState type.
	 */
	public void setElementType(String pElementType) {
		this.mElementType = pElementType;
	}

	/**
	 * @return the ID of the element who's ElementState is being represented.
	 */
	public String getElementID() {
		// The element ID, placeholder name and item property name are independent strings with no
		// link enforced between them here.
		return mElementID;
	}

	/**
	 * @param pElementID
	 *            the ID of the the element who's ElementState is being
	 *            represented.
	 */
	public void setElementID(String pElementID) {
		this.mElementID = pElementID;
	}

	/**
	 * @return The property name of the ElementState item. And ElementState item
	 *         is a logical division of the ElementState. A multi select for
	 *         example will have multiple select items
	 */
	public String getItemPropertyName() {
		return mItemPropertyName;
	}

	/**
	 * @param pItemPropertyName
	 *            the property name of the ElementState item. An ElementState
	 *            item is a logical division of the ElementState. A multi select
	 *            for example will have multiple select items
	 */
	public void setItemPropertyName(String pItemPropertyName) {
		this.mItemPropertyName = pItemPropertyName;
	}
}
