package atg.remote.promotion.template.model;

/**
 * This class is used to return Content for elements like drop-down lists(select
 * lists), multi-select lists, data-grids, Datagrids etc. It is used mostly by
 * callback methods.
 * 
 * <p>
 * It also serves as the parent class of DataGridState, which is used to return
 * content to the client for a datagrid to be rendered.
 * 
 */
public class ContentState {
	public static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/ContentState.java#3 $$Change: 1174377 $";
	/** Holds the data content to be marshalled to the client. */
	private Object mData;

	/** Takes a generic object and sets it into the "data" property. */
	public void setData(Object pData) {
		// Only the reference is stored, so later changes to the passed object show through
		// getData.
		this.mData = pData;
	}

	/** Returns the content of the Content object. */
	public Object getData() {
		return mData;
	}


}
