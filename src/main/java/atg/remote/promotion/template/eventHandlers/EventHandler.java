package atg.remote.promotion.template.eventHandlers;

import atg.remote.promotion.template.model.ElementState;
import atg.remote.promotion.template.model.ElementStates;

/**
 * Event Handler interface for triggered events.
 * 
 */
public interface EventHandler {

	/**
	 * Interface fields are implicitly public, static and final. Every implementing class inherits
	 * this constant, and a class that declares its own CLASS_VERSION hides it.
	 */
	static String CLASS_VERSION = "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/promotion/template/eventHandlers/EventHandler.java#3 $$Change: 1174377 $";

	/**
	 * This method contains the logic to process an event which is triggered by
	 * the onTrigger attribute of an element.
	 * 
	 * @param pElementState
	 *            The ElementState object that holds information about the element
	 *            that the onTrigger event is for.
	 * @param pEventData
	 *            The event data is a generic object if there is data associated
	 *            with the passed in event.
	 * @return An ElementStates object which holds an ArrayList of
	 *         ElementStates object. There maybe one or more ElementStates objects
	 *         returned to hold the state information of the affected elements by
	 *         the triggered event.
	 * 
	 * @throws Exception
	 */
	ElementStates processEvent(ElementState pElementState, Object pEventData)
			throws Exception;

	/**
	 *This method contains the logic to process an event which is triggered by
	 * the contextIDs attribute of an element.
	 * 
	 * @param pElementState
	 *            The ElementState object that holds information about the element
	 *            that that is initialized to perform a certain function or state.
	 * @return An ElementStates object which holds an ArrayList of
	 *         ElementStates object. There maybe one or more ElementStates objects
	 *         returned to hold the state information of the affected elements by
	 *         the triggered event.
	 * @throws Exception
	 */
	ElementStates processContextIds(ElementState pElementState)
			throws Exception;
}
