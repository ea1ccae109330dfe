package com.evdazo.android.common.util;

/**
 * Builds the instruction a plugin handler runs, from the instruction's parameters.
 */
public interface InstructionInstantiator {
	/**
	 * The parameters arrive as strings by index, starting at 0.
	 */
	AbstractInstruction createInstruction(SmartCollection parameters);
}
