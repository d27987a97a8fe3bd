package atg.remote.promotion.template.model;

import java.util.ArrayList;

/**
 * The ElementStates class encapsulates what ever the server is sending to the
 * client concerning ElementState in the promotion template.
 * 
 */
public class ElementStates {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/ElementStates.java#3 $$Change: 1174377 $";
	private String mTemplateID;
	/**
	 * Both lists are raw ArrayLists, so element types are not checked at compile time. Readers
	 * cast each entry and get a ClassCastException on an unexpected type.
	 */
	private ArrayList mElementStateList;
	/**
	 * Errors and warnings are typed as Object, so any marshallable value fits. All fields stay
	 * null until set, and a null must be handled by the reader.
	 */
	private Object mErrors;
	private Object mWarnings;
	private Object mItemPropertyInfo;
	private ArrayList mMultiElementTranslatorStateList;

	/**
	 * This is the identifier that is used to represent the promotion template.
	 * 
	 * @param pTemplateID
	 *            String that represents the promotion temple ID.
	 */
	public void setTemplateID(String pTemplateID) {
		this.mTemplateID = pTemplateID;
	}

	/**
	 * @return The ID that represents the promotion template being returned by
	 *         the service.
	 */
	public String getTemplateID() {
		return mTemplateID;
	}

	/**
	 * User defined elements in the promotion can have different states the can
	 * hold values. Those states can be placed in this ArrayList.
	 * 
	 * @param pElementStateList
	 *            ArrayList that contains the values of user defined elements in
	 *            the promotion
	 */
	public void setElementStateList(ArrayList pElementStateList) {
		// The list is stored by reference, not copied, so later additions by the caller are sent
		// too.
		this.mElementStateList = pElementStateList;
	}

	/**
	 * @return the user defined promotional elements in the promotion
	 */
	public ArrayList getElementStateList() {
		return mElementStateList;
	}

	/**
	 * @return the errors returned
	 */
	public Object getErrors() {
		return mErrors;
	}

	/**
	 * @param pErrors
	 *            Object that holds the errors to be sent to the client
	 */
	public void setErrors(Object pErrors) {
		this.mErrors = pErrors;
	}

	/**
	 * @return The warning or list of warnings to be sent to the client.
	 */
	public Object getWarnings() {
		return mWarnings;
	}

	/**
	 * @param pWarnings
	 *            Object that holds the warnings to be sent to the client
	 */
	public void setWarnings(Object pWarnings) {
		this.mWarnings = pWarnings;
	}

	/**
	 * @param pItemPropertyInfo
	 *            the itemPropertyInfo to set
	 */
	public void setItemPropertyInfo(Object pItemPropertyInfo) {
		this.mItemPropertyInfo = pItemPropertyInfo;
	}

	/**
	 * @return the itemPropertyInfo
	 */
	public Object getItemPropertyInfo() {
		return mItemPropertyInfo;
	}

	/**
	 * @param pMultiElementTranslatorStateList
	 *            - List of MultiElementTranslatorState objects
	 */
	public void setMultiElementTranslatorStateList(
			ArrayList pMultiElementTranslatorStateList) {
		this.mMultiElementTranslatorStateList = pMultiElementTranslatorStateList;
	}

	/**
	 * @return list of MultiElementTranslatorState objects
	 */
	public ArrayList getMultiElementTranslatorStateList() {
		return mMultiElementTranslatorStateList;
	}
}
