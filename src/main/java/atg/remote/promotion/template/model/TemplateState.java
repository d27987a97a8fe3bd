package atg.remote.promotion.template.model;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------
//----------------------------------------------------------------------
public class TemplateState
{
    //-------------------------------------
    public static String CLASS_VERSION =
        "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/TemplateState.java#3 $$Change: 1174377 $";

    //----------------------------------------------------------------------
    /**
     * A simple string to display what template is in progress.
     */
    private String mTemplateUIDescription = new String();

    /**
     * The field starts as an empty string rather than null, but this setter accepts null.
     */
    public void setTemplateUIDescription(String iTemplateUIDescription) { mTemplateUIDescription = iTemplateUIDescription; }
    public String getTemplateUIDescription() { return mTemplateUIDescription; }
    
    //----------------------------------------------------------------------
	/**
     * A list of the keys in the additionalInfo hashmap belonging to this template.
     * The front end will use these to retrieve the correct info to display.
     */
    private List<String> mAdditionalInfoKeys = new  ArrayList<String>();

    /**
     * Keys and values are held in two independent lists. Nothing here keeps them the same length,
     * so callers that pair them by index must set both together.
     */
    public void setAdditionalInfoKeys(List<String> pInfoKeys) { mAdditionalInfoKeys = pInfoKeys; }
    public List<String> getAdditionalInfoKeys() { return mAdditionalInfoKeys; }

    //----------------------------------------------------------------------
	/**
     * A list of the additional info values in this template.
     */
    private List<String> mAdditionalInfoValues = new  ArrayList<String>();

    /**
     * This replaces the default empty list outright and accepts null, so a later get can return
     * null.
     */
    public void setAdditionalInfoValues(List<String> pInfoValues) { mAdditionalInfoValues = pInfoValues; }
    public List<String> getAdditionalInfoValues() { return mAdditionalInfoValues; }
}
