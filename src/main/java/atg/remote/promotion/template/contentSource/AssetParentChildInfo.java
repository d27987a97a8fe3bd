/*
 * Builds a content state whose data maps each sub type of one or more base asset types to the base
 * type it came from. The key is the sub type's repository path and item type joined by a colon.
 * getContentWithObjectParam reads the base types from a list of additional parameters, as a comma
 * separated string in a DataItem named "assetBaseTypes". It expands each token into its sub types
 * through ServiceUtils and collects the map. The plain getContent form returns null, so callers
 * need the parameter form.
 */
package atg.remote.promotion.template.contentSource;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.remote.promotion.template.model.Constants;
import atg.remote.promotion.template.model.ContentState;
import atg.remote.promotion.template.model.DataItem;
import atg.repository.RepositoryException;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.ServletUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class AssetParentChildInfo extends GenericService
  implements ContentSource, Constants
{
  public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/AssetParentChildInfo.java#3 $$Change: 1174377 $";

  public static final String ASSET_BASE_TYPES = "assetBaseTypes";
  protected String mResourceBundleName = "atg.remote.promotion.template.Resources";

  public String getResourceBundleName() {
    return this.mResourceBundleName;
  }

  public void setResourceBundleName(String pResourceBundleName)
  {
    this.mResourceBundleName = pResourceBundleName;
  }

  protected ResourceBundle mResourceBundle = null;

  public ResourceBundle getResourceBundle() {
    return this.mResourceBundle;
  }

  public void setResourceBundle(ResourceBundle pResourceBundle)
  {
    this.mResourceBundle = pResourceBundle;
  }

  /**
   * The field initialiser that sets the bundle name runs before this body, so the default name is
   * already in place here; the bundle is loaded once, for the user locale current at construction,
   * and changing the name later does not reload it.
   */
  public AssetParentChildInfo()
  {
    String resourceBundleName = getResourceBundleName();
    if (resourceBundleName != null)
      this.mResourceBundle = LayeredResourceBundle.getBundle(resourceBundleName, ServletUtil.getUserLocale());
  }

  public ContentState getContent(String pElementID, String pElementType, String pPromoType)
    throws TemplateException
  {
    return null;
  }

  public ContentState getContentWithObjectParam(String pElementID, String pElementType, String pPromoType, Object pAdditionalParams)
    throws TemplateException
  {
    if (isLoggingDebug()) {
      StringBuilder sb = new StringBuilder("Entered getContentWithObjectParam(): ");
      sb.append("[pElementID=").append(pElementID).append("]");
      sb.append("[pElementType=").append(pElementType).append("]");
      sb.append("[pPromoType=").append(pPromoType).append("]");
      sb.append("[pAdditionalParams=").append(pAdditionalParams).append("]");
      logDebug(sb.toString());
    }
    // A null parameter object yields null rather than an empty content state.
    if (pAdditionalParams == null) {
      return null;
    }
    String assetTypes = null;
    String[] assetTokens = null;
    // The parameters are treated as a List; entries that are null or not DataItems are logged as
    // warnings and skipped.
    for (int i = 0; i < ((List)pAdditionalParams).size(); i++) {
      Object nextParam = ((List)pAdditionalParams).get(i);
      if ((nextParam == null) || (!(nextParam instanceof DataItem))) {
        StringBuilder sb = new StringBuilder(this.mResourceBundle.getString("contentSource.error.parameterTypeError"));
        sb.append(nextParam);
        if (!isLoggingWarning()) continue;
        logWarning(sb.toString());
      }
      else
      {
        DataItem param = (DataItem)nextParam;if (param == null) {
          continue;
        }
        // Only the first DataItem named assetBaseTypes with a String value is used, since the loop
        // breaks there; one whose value is null or not a String is warned about and scanning goes
        // on, so a later valid entry can still be taken.
        if (param.getName().equals("assetBaseTypes")) {
          if ((param.getValue() != null) && ((param.getValue() instanceof String))) {
            assetTypes = (String)param.getValue();
            // Example: "a, b" splits into "a" and " b"; each token is trimmed below, both for the
            // lookup and for the value stored in the map.
            assetTokens = assetTypes.split(",");
            break;
          }
          StringBuffer sb = new StringBuffer(this.mResourceBundle.getString("contentSource.error.unexpectedValue"));
          sb.append("assetBaseTypes");
          if (isLoggingWarning())
            logWarning(sb.toString());
        }
      }
    }
    ContentState contentState = new ContentState();
    // maps "repositoryPath:itemType" of every sub type to its base asset type
    Map assetPathsMap = new HashMap();
    try
    {
      // With no usable assetBaseTypes entry the tokens stay null and the returned state carries an
      // empty map.
      if (null != assetTokens)
        for (int i = 0; i < assetTokens.length; i++) {
          String assetType = assetTokens[i];
          List assetSubTypes = ServiceUtils.getSubTypeNamesForFullType(assetType.trim(), true);

          for (Iterator iterator = assetSubTypes.iterator(); iterator.hasNext(); ) {
            TypeDescriptor assetTypeDescriptor = (TypeDescriptor)iterator.next();

            String path = new StringBuilder().append(assetTypeDescriptor.getRepositoryPath()).append(":").append(assetTypeDescriptor.getItemType()).toString();
            // If two base types share a sub type, the later token overwrites the earlier one for
            // that key.
            assetPathsMap.put(path, assetType.trim());
          }
        }
    }
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError(re);
      }
      // Repository failures are logged and rethrown as a TemplateException that carries only the
      // message text.
      throw new TemplateException(re.getMessage());
    }

    contentState.setData(assetPathsMap);

    return contentState;
  }
}
