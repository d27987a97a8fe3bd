package atg.remote.promotion.template.translators;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;
import atg.ui.commerce.pricing.DescriptionBuilderService;
import atg.ui.commerce.pricing.DescriptionParserService;
import atg.ui.expreditor.dom.DOMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Asset Collector Translator 
 **/
public class AssetCollectorTranslator extends GenericService
  implements ElementTranslator {
  
  public static String CLASS_VERSION =
    "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/translators/AssetCollectorTranslator.java#3 $$Change: 1174377 $";

  // The fake tag used to surround the pmdl set of gift constants
  private static final String FAKE_TAG = "fake";
  /**
   * Keys looked up in mResourceBundle when translateElementValue records an error; the configured
   * bundle must define both.
   */
  private static final String NO_ASSETS_SELECTED = "noAssetsSelected";
  private static final String FAILED_TO_CREATE_ASSET_PMDL = "failedToCreateAssetPMDL";
  
  /**
   * Resource bundle for error messages
   */
  protected String mResourceBundleName = null;

  public String getResourceBundleName() {
    return mResourceBundleName;
  }

  public void setResourceBundleName(String pResourceBundleName) {
    mResourceBundleName = pResourceBundleName;
  }

  /**
   * The attribute in the xml that stores repository path info
   */
  protected String mRepositoryPathAttribute = "repository-path";

  public String getRepositoryPathAttribute() {
    return mRepositoryPathAttribute;
  }

  public void setRepositoryPathAttribute(String pRepositoryPathAttribute) {
    mRepositoryPathAttribute = pRepositoryPathAttribute;
  }

  /**
   * The attribute in the xml that stores item type info
   */
  protected String mItemTypeAttribute = "item-type";

  public String getItemTypeAttribute() {
    return mItemTypeAttribute;
  }

  public void setItemTypeAttribute(String pItemTypeAttribute) {
    mItemTypeAttribute = pItemTypeAttribute;
  }

  /**
   * The string used to reference the browser field value that describes the user selected items
   */
  protected String mDisplayTextKey = "displayText";

  public String getDisplayTextKey() {
    return mDisplayTextKey;
  }

  public void setDisplayTextKey(String pDisplayTextKey) {
    mDisplayTextKey = pDisplayTextKey;
  }

  /**
   * The string used to reference the browser field value that holds the list of selected item ids
   */
  protected String mSelectedItemIdsKey = "selectedItemIds";

  public String getSelectedItemIdsKey() {
    return mSelectedItemIdsKey;
  }

  public void setSelectedItemIdsKey(String pSelectedItemIdsKey) {
    mSelectedItemIdsKey = pSelectedItemIdsKey;
  }

  /**
   * DescriptionBuilderService to create items
   */
  protected DescriptionBuilderService mDescriptionBuilderService;
  
  public DescriptionBuilderService getDescriptionBuilderService() {
    return mDescriptionBuilderService;
  }

  public void setDescriptionBuilderService(DescriptionBuilderService pDescriptionBuilderService) {
    mDescriptionBuilderService = pDescriptionBuilderService;
  }
  
  /**
   * DescriptionParserService to parse items
   */
  protected DescriptionParserService mDescriptionParserService;
  
  public DescriptionParserService getDescriptionParserService() {
    return mDescriptionParserService;
  }

  public void setDescriptionParserService(DescriptionParserService pDescriptionParserService) {
    mDescriptionParserService = pDescriptionParserService;
  }
  
  /**
   * Resource bundle for error messages
   */
  protected ResourceBundle mResourceBundle = null;

  public AssetCollectorTranslator() {

  }

  /**
   * mResourceBundle stays null unless resourceBundleName is set. translateElementValue reads it
   * whenever it records an error, so the name has to be configured for error reporting to work.
   */
  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();
    String bundleName = getResourceBundleName();
    if (bundleName != null) {
      mResourceBundle = LayeredResourceBundle.getBundle(bundleName);
    }
  }


  /**
   * Translate an asset id collection from browser value to pmdl string
   * @param pElementID ATGElement id
   * @param pRawValue the value returned from the form submit
   * @param pElementType ATGElement type
   * @param pElementStateList list of the ATG Elements and states in the system
   * @param pItemPropertyInfo originating item property description
   * @param pErrorMap map to receive any messages created during process
   */
  @Override
  public String translateElementValue(String pElementID,
    Object pRawValue,
    String pElementType,
    List<ElementState> pElementStateList,
    Object pItemPropertyInfo,
    Map<String, List<Object>> pErrorMap) throws TemplateException {
    // Input is a Map holding an Object[] of ids under selectedItemIdsKey. A null value, or a map
    // without that key, yields "" with no error. A value that is not a Map throws
    // TemplateException. Each id is turned into text with toString, so a null entry throws
    // NullPointerException.
    if (isLoggingDebug()) logDebug("translateElementValue()");
    if (pRawValue == null) {
      // We don't generate an error for the empty value
      return "";
    }
    // convert upper level input value into the expected type (a Map and target element id)
    if (!(pRawValue instanceof Map)) {
      throw new TemplateException("pRawValue is not a Map!");
    }
    Map<String, Object> userInput = (Map<String, Object>) pRawValue;
    // Get the fields for the selected items.
    String[] values = null;
    // The resulting pmdl, null if it could not be created
    String pmdl = null;
    // Number of selected ids
    int idCount = 0;
    DescriptionBuilderService dbs = getDescriptionBuilderService();
    // Create a new Document for the asset id PMDL
    Document doc = dbs.createDocument();
    // Parent handed to createStringValueElements. reverseTranslatePlaceholderValue wraps the
    // stored string in the same tag name to parse it again, so the stored value is a run of
    // sibling elements with no root of its own.
    Element fakeParent = doc.createElement(FAKE_TAG);
    if (pRawValue != null) {
      // This has to be an array of ids
      Object[] valueObjs = (Object[])userInput.get(getSelectedItemIdsKey());
      if (valueObjs == null) {
        return "";
      } else {
        values = new String[valueObjs.length];
        for (int ii = 0; ii < values.length; ii++) {
          values[ii] = valueObjs[ii].toString();
        }
      }
      idCount = values.length;
      if (isLoggingDebug()) {
        logDebug("values.length:" + values.length);
        for (Object value : values) {
          logDebug("value:" + value.toString());
        }
      }
      // Turn these values into string-value elements
      List<Element> elements = dbs.createStringValueElements(fakeParent, values);
      // A DOM Document accepts only one document element, so each string-value element replaces
      // the previous one and the document is serialized once per id. The pieces are concatenated:
      // ids {"a", "b"} give the serialized "a" element followed by the serialized "b" element.
      Element oldChild = null;
      // Create a valid DOM Document.
      if (elements != null) {
        // pmdl stays null when createStringValueElements returns null. If any ids were given, that
        // is reported below as failedToCreateAssetPMDL.
        pmdl = "";
        for (Element element : elements) {
          if (oldChild != null) {
            doc.replaceChild(element, oldChild);
          } else {
            doc.appendChild(element);
          }
          oldChild = element;
          // When we finally convert this back to a String, we should have a valid pmdl
          try {
            pmdl = pmdl + dbs.createPMDLString(doc);
          } catch (Exception e) {
            if (isLoggingError()) logError("Failed to create pmdl for asset ids", e);
            // A serialization failure is logged and becomes the failedToCreateAssetPMDL error
            // below.
            pmdl = null;
            break;
          }
        }
      }
    } else {
      if (isLoggingError()) logError("pRawValue is null.");
    }
    // Handle the error cases
    List<Object> errors = new ArrayList<Object>();;
    // An empty id array gives idCount 0 and the noAssetsSelected error, which takes precedence
    // over the creation error.
    if (idCount <= 0) {
      errors.add(mResourceBundle.getString(NO_ASSETS_SELECTED));
    } else if (pmdl == null) {
      errors.add(mResourceBundle.getString(FAILED_TO_CREATE_ASSET_PMDL));
    }
    if (errors.size() > 0) {
      // Errors are keyed by this element's id; Map.put replaces any list already stored for it.
      pErrorMap.put(pElementID, errors);
    }
    if (isLoggingDebug()) logDebug("pmdl:" + pmdl);
    return pmdl;
  }


  /**
   * Translate an asset id pmdl collection to a pretty list of item displaynames
   * @param pElementID ATGElement id
   * @param pPlaceholderValue the string pmdl value that maps to an asset item array property
   * @param pElementStateList list of the ATG Elements and states in the system
   * @param pItemPropertyInfo originating item property description
   * @param pErrorMap map to receive any messages created during process
   */
  @Override
  public Object reverseTranslatePlaceholderValue(String pElementID,
    String pPlaceholderValue,
    List<ElementState> pElementStateList,
    Object pItemPropertyInfo,
    Map<String, List<Object>> pErrorMap) throws TemplateException {
    if (isLoggingDebug()) logDebug("reverseTranslatePlaceholderValue()");
    if (isLoggingDebug()) logDebug("pPlaceholderValue:" + pPlaceholderValue);
    // A null placeholder returns null rather than a map with empty fields.
    if (pPlaceholderValue == null) {
      return null;
    }
    Repository repository = null;
    String itemType = null;

    String displayText = "";
    List<String> selectedItemIdList = new ArrayList<String>();
    try {
      DescriptionParserService dps = getDescriptionParserService();
      // The stored value is a run of sibling string-value elements, so it is wrapped in the fake
      // tag to give it one root. Each child of that root is cast to Element, so every child must
      // be an element node.
      Document doc = dps.createPMDLDocument("<" + FAKE_TAG + ">" + pPlaceholderValue + "</" + FAKE_TAG + ">");
      NodeList stringValueList = doc.getFirstChild().getChildNodes();
      String id = null;

      RepositoryItem item = null;

      // Get the Repository Element from the list
      for (ElementState element : pElementStateList) {
        // Repository and item type come from the element state with the matching id. If none
        // matches, both stay null and the first lookup fails into the catch below.
        if (element.getElementID().equals(pElementID)) {
          Document elementDoc = element.getElementXML();
          Element xmlElement = (Element)elementDoc.getFirstChild();
          repository = getRepository(xmlElement);
          itemType = getItemType(xmlElement);
          break;
        }
      }

      for (int ii = 0; ii < stringValueList.getLength(); ii++) {
        Node stringValueNode = stringValueList.item(ii);
        id = DOMUtils.getElementText((Element)stringValueNode);
        // Resolve the id for each asset
        item = resolveId(id, repository, itemType);
        // assemble the display names for the asset id pmdl
        if (displayText.length() > 0) {
          displayText = displayText + ", ";
        }
        // Display names are joined in id order with ", "; for example "Red Shirt" and "Cap" give
        // "Red Shirt, Cap".
        displayText = displayText + item.getItemDisplayName();
        selectedItemIdList.add(id);
      }
    } catch (Exception e) {
      // Handle the error in the errorMap
      if (isLoggingError()) logError("Failed to parse the asset id pmdl", e);
      // Any failure is recorded under the fixed key nonfatal_translator_error rather than the
      // element id. The map below is still returned, holding the names and ids gathered before the
      // failure.
      List<Object> errorList = new ArrayList<Object>();
      errorList.add(TranslatorUtils.getResourceErrorMessage("nonfatal_translator_error"));
      pErrorMap.put("nonfatal_translator_error", errorList);
    }
    if (isLoggingDebug()) {
      logDebug("displayText:" + displayText);
      logDebug("selectedItemIdList:" + selectedItemIdList);
    }
    // Uses the same keys translateElementValue reads, so the result can be submitted back; the ids
    // go out as a String[].
    Map<String, Object> userInput = new HashMap<String, Object>(2);
    userInput.put(getDisplayTextKey(), displayText);
    userInput.put(getSelectedItemIdsKey(), selectedItemIdList.toArray(new String[0]));
    return userInput;
  }

  /**
   * Resolve the id to the repository item
   *
   * @param pId the item id string
   * @param pRepository the repository
   * @param pItemType the type of item
   * @return RepositoryItem
   * @exception RepositoryException
   */
  protected RepositoryItem resolveId(String pId, Repository pRepository, String pItemType) throws RepositoryException {
    RepositoryItem item = null;
    if (isLoggingDebug()) logDebug("Attempting to resolve item: " + pId);
    // The lookup result is returned as is. If it is null, the caller's getItemDisplayName call
    // throws and lands in the caller's catch block.
    item = pRepository.getItem(pId, pItemType);
    if (isLoggingDebug()) logDebug("Leaving with item:" + item);
    return item;
  }

  /*
   * Get Repository stored in the xml...
   */
  protected Repository getRepository(Element pElement) {
    Repository rep = null;
    //resolve to component instance
    rep = (Repository)ServletUtil.getCurrentRequest().resolveName(pElement.getAttribute(getRepositoryPathAttribute()));
    return rep;
  }  

  /*
   * Get the ItemType from the xml...
   */
  protected String getItemType(Element pElement) {
    String itemType = null;
    itemType = pElement.getAttribute(getItemTypeAttribute());
    return itemType;
  }  
}
