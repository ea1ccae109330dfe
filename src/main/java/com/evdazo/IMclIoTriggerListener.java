package com.evdazo;

/**
 * The engine's receiver of IO trigger events ("PREFIX:event").
 */
public interface IMclIoTriggerListener {
	/**
	 * event comes as "PREFIX:event"; callback learns whether the script handled it.
	 */
	boolean OnIoTrigger(String event, MclVariantVectorMutable params, IMclEventCallback callback);

	boolean areSame(IMclIoTriggerListener listener);
}
