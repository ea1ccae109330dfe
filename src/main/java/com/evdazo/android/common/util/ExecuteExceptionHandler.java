package com.evdazo.android.common.util;

import com.evdazo.MclEnvironment;
import com.evdazo.MclFunctionParams;
import com.evdazo.MclSyntaxError;

/**
 * Takes the place of {@link AbstractMclPlugin#onExecuteException} for one execution: it reports
 * what an instruction threw to the engine.
 */
public interface ExecuteExceptionHandler {
	/**
	 * The instruction is null when building it threw; instructionFinish still runs after this
	 * returns.
	 */
	void handleException(Throwable t, AbstractInstruction instruction, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment);
}
