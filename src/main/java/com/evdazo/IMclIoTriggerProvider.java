package com.evdazo;

/**
 * A source of IO trigger events, registered with the engine under its prefix.
 */
public interface IMclIoTriggerProvider {
	boolean Setup(long id, String name, String config);

	void OnInterpreterDetach(long id);

	/**
	 * A listener started here is stopped by StopListener with that same listener.
	 */
	boolean StartListener(String setting, IMclIoTriggerListener listener);

	boolean StopListener(IMclIoTriggerListener listener);
}
