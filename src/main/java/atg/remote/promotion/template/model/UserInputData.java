package atg.remote.promotion.template.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Data that collects input from the associate so that it can be packaged up and
 * sent to a pricing calculator.
 */
public class UserInputData {
	/** CLASS_VERSION */
	public static final String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/model/UserInputData.java#3 $$Change: 1174377 $";

	/**
	 * List of data that was input in the template that can be grouped (see {@link DataItemListHolder}).
	 */
	private List<DataItemListHolder> mUserInput;

	/** Flat list of supporting data items */
	private List<DataItem> mSupportingData;

	/**
	 * Gets user input data.
	 *
	 * @return User input data
	 */
	public List<DataItemListHolder> getUserInput() {
	    // The list is created lazily, so callers always get a non-null list they can add to, even
	    // after setUserInput(null).
	    if (mUserInput == null) {
	        mUserInput = new ArrayList<DataItemListHolder>();
	    }
		return mUserInput;
	}

	/**
	 * Sets user input data.
	 *
	 * @param userInput User input data
	 */
	public void setUserInput(List<DataItemListHolder> userInput) {
		// Null is accepted. The next getUserInput() call replaces it with a fresh empty list.
		this.mUserInput = userInput;
	}

	/**
	 * Gets the supporting data.
	 *
	 * @return List of DataItem with supporting data
	 */
	public List<DataItem> getSupportingData() {
	    if (mSupportingData == null) {
	        mSupportingData = new ArrayList<DataItem>();
	    }
		return mSupportingData;
	}

	/**
	 * Sets the supporting data.
	 *
	 * @param gridDefinition List of DataItem with supporting data or null
	 */
	public void setSupportingData(List<DataItem> gridDefinition) {
		// Null is accepted. The next getSupportingData() call replaces it with a fresh empty list.
		this.mSupportingData = gridDefinition;
	}

	@Override
	public String toString() {
	    final String TAB = "    ";

	    String retValue = "";

	    // This reads the fields directly rather than through the getters, so an unset list prints
	    // as "null" and printing never creates an empty one.
	    retValue = "UserInputData ( "
	        + super.toString()  + TAB
	        + "mUserInput = " + this.mUserInput + TAB
	        + "mSupportingData = " + this.mSupportingData + TAB
	        + " )";

	    return retValue;
	}
}
