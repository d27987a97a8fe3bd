/*
 * Defines the contract for components that supply a content state to a promotion template element,
 * given its element id, element type and promotion type; the second method adds a free-form
 * parameter object whose expected shape each implementation defines.
 */
package atg.remote.promotion.template.contentSource;

import atg.remote.promotion.template.model.ContentState;
import atg.repository.editingtemplate.TemplateException;

public abstract interface ContentSource
{
  public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/contentSource/ContentSource.java#3 $$Change: 1174377 $";

  public abstract ContentState getContent(String pElementID, String pElementType, String pPromoType)
    throws TemplateException;

  public abstract ContentState getContentWithObjectParam(String pElementID, String pElementType, String pPromoType, Object pAdditionalParams)
    throws TemplateException;
}
