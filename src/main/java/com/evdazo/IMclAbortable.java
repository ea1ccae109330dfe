package com.evdazo;

/**
 * A running task the engine can abort while an instruction waits (see MclEnvironment.StartPIN).
 */
public interface IMclAbortable {
	/**
	 * @return true if the task was aborted.
	 */
	boolean Abort();
}
