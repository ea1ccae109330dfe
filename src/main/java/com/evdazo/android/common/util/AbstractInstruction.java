package com.evdazo.android.common.util;

import android.content.Context;

import com.evdazo.MclEnvironment;

/**
 * Base of every script instruction a plugin runs.
 */
public abstract class AbstractInstruction {

	/**
	 * Null when the no-argument constructor was used.
	 */
	protected SmartCollection smartCollection;

	protected AbstractInstruction() {
	}

	protected AbstractInstruction(SmartCollection smartCollection) {
		this.smartCollection = smartCollection;
	}

	/**
	 * Runs the instruction; failures are thrown and reported to the engine by the plugin.
	 */
	public abstract void execute(Context context, MclEnvironment environment);
}
