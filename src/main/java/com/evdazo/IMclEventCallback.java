package com.evdazo;

/**
 * Told by the engine when the script has handled an IO trigger event.
 */
public interface IMclEventCallback {
	/**
	 * @param handled true when the script's handler ran for the event.
	 */
	void OnEventDone(boolean handled);
}
