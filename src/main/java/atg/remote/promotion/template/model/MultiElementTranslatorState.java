package atg.remote.promotion.template.model;

import java.util.HashMap;

/**
 * Object that represents promotion template elements which share translator
 * state data to be marshaled back and forth from the client and server. Each
 * set of elements in a promotion template have states which share the state
 * represented by this object.
 * 
 */
@SuppressWarnings({ "rawtypes" })
public class MultiElementTranslatorState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/MultiElementTranslatorState.java#3 $$Change: 1174377 $";
	private String mPath;
	// These maps are typed as Object, so no key or value type is enforced. Callers must cast, for
	// example to Map, before reading them.
	private Object mOutputNamePlaceholderNameMap;
	private Object mOutputNameValueMap;
	// The ID names the element the translator acts on. Nothing here checks it against the element
	// ID map keys.
	private String mId;
	private Object mElementIDInputNameMap;
	// Unlike the other maps, this field is declared as HashMap, so a Hashtable or other Map cannot
	// be passed to setAttributeMap.
	private HashMap<String, String> mAttributeMap;

	/**
	 * The path to the translation handler for this element state.
	 * 
	 * @param pPath
	 *            Path to the translation handler.
	 */
	public void setPath(String pPath) {
		this.mPath = pPath;
	}

	/**
	 * @return Path to the translation handler.
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * This object will predominantly be a HashMap or Hashtable where keys of
	 * Strings representing the output are the keys and values are Strings
	 * representing the placeholder name from the template.
	 * 
	 * @param pOutputNamePlaceholderNameMap
	 *            The output name placeholder map.
	 */
	public void setOutputNamePlaceholderNameMap(
			Object pOutputNamePlaceholderNameMap) {
		// Only the reference is kept, so the map can still be changed through the caller's copy
		// after it is set.
		this.mOutputNamePlaceholderNameMap = pOutputNamePlaceholderNameMap;
	}

	/**
	 * @return The output name placeholder map.
	 */
	public Object getOutputNamePlaceholderNameMap() {
		return mOutputNamePlaceholderNameMap;
	}

	/**
	 * This object will predominantly be a HashMap or Hashtable where keys of
	 * Strings representing the output are the keys and values are Strings
	 * representing the extracted value for each output.
	 * 
	 * @param pOutputNameValueMap
	 *            The output name value map.
	 */
	public void setOutputNameValueMap(Object pOutputNameValueMap) {
		this.mOutputNameValueMap = pOutputNameValueMap;
	}

	/**
	 * @return The output name value map. This object will predominately be a
	 *         HashMap or Hashtable where keys of Strings representing the
	 *         output are the keys and values are Strings representing the
	 *         extracted value for each output.
	 */
	public Object getOutputNameValueMap() {
		return mOutputNameValueMap;
	}

	/**
	 * @param pId
	 *            The value of ElementID that this translator will act on
	 */
	public void setId(String pId) {
		this.mId = pId;
	}

	/**
	 * @return The value of ElementID that this translator will act on
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @param pElementIDInputNameMap
	 *            A map whose keys are ElementIDs and values are strings which
	 *            represent the names under to which to store the stored value
	 *            map property
	 */
	public void setElementIDInputNameMap(Object pElementIDInputNameMap) {
		this.mElementIDInputNameMap = pElementIDInputNameMap;
	}

	/**
	 * @return A map whose keys are ElementIDs and values are strings which
	 *         represent the names under to which to store the stored value map
	 *         property
	 */
	public Object getElementIDInputNameMap() {
		return mElementIDInputNameMap;
	}

	/**
	 * @param pAttributeMap
	 *            the attribute map
	 */
	public void setAttributeMap(HashMap<String, String> pAttributeMap) {
		this.mAttributeMap = pAttributeMap;
	}

	/**
	 * @return the attributeMap
	 */
	public HashMap<String, String> getAttributeMap() {
		return mAttributeMap;
	}
}
