/*
 * Mutable holder pairing an untyped template-list value with a raw list of template resources;
 * neither field has a default, so each getter returns null until its setter is called.
 */
package atg.remote.promotion.template.model;

import java.util.ArrayList;

//----------------------------------------------------------------------
//----------------------------------------------------------------------
public class TemplateListState
{
    //-------------------------------------
    public static String CLASS_VERSION =
        "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/TemplateListState.java#3 $$Change: 1174377 $";

    //----------------------------------------------------------------------
    /**
     * Template list information.
     */
    private Object mTemplateListInfo;

    public void setTemplateListInfo(Object iTemplateListInfo) { mTemplateListInfo = iTemplateListInfo; }
    public Object getTemplateListInfo() { return mTemplateListInfo; }

    //----------------------------------------------------------------------
    // List of template resources.
    //
    private ArrayList mTemplateResourceList;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through either side; the raw type lets elements of any class in.
     */
    public void setTemplateResourceList(ArrayList iTemplateResourceList) { mTemplateResourceList = iTemplateResourceList; }
    public ArrayList getTemplateResourceList() { return mTemplateResourceList; }
}
