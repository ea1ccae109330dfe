package com.evdazo.android.common.util;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.MclEventCallback;
import com.evdazo.MclEventParameters;
import com.evdazo.MclFunctionParams;
import com.evdazo.MclSyntaxError;

/**
 * Base of the plugins that register script instructions with the engine. Each handler builds its
 * instruction through {@link #execute} which runs it and reports what it throws as the engine
 * error.
 */
public abstract class AbstractMclPlugin {

	protected Context currentContext;

	public AbstractMclPlugin(Context context) {
		currentContext = context;
	}

	/**
	 * @return true if the plugin is registered only for an Activity context.
	 */
	public boolean isForegroundOnly() {
		return false;
	}

	/**
	 * Registers the plugin's instructions, variables and triggers with the engine.
	 */
	public abstract void performRegistration();

	/**
	 * Later instructions run with this context.
	 */
	public void init(Context context) {
		currentContext = context;
	}

	public void terminate() {
	}

	public boolean handleHotKey(KeyEvent event) {
		return false;
	}

	public void onBeforeLaunchProject(Context context) {
	}

	public boolean fireEvent(MclEventBase eventTag, MclEventParameters evtParams, String methodCall, MclEventCallback callback) {
		return false;
	}

	/**
	 * Reports an instruction failure to the engine: an {@link InstructionException} with its own
	 * code, anything else with code 1.
	 */
	public void onExecuteException(Throwable t, AbstractInstruction instruction, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment) {
		Log.e("MclDroidJava", "Error while executing " + (instruction == null ? "instruction" : instruction.getClass().getSimpleName()), t);
		// Anything other than an InstructionException reports code 1.
		final long code = t instanceof InstructionException ? ((InstructionException) t).getErrorCode() : 1;
		// Falls back to toString so the engine always gets text.
		environment.SetError(code, t.getMessage() != null ? t.getMessage() : t.toString());
	}

	protected void execute(InstructionInstantiator instantiator, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment) {
		execute(instantiator, params, syntaxError, environment, null);
	}

	/**
	 * Builds the instruction and runs it between instructionStart and instructionFinish; a
	 * throwable goes to the handler, or to onExecuteException when there is none.
	 */
	protected void execute(InstructionInstantiator instantiator, MclFunctionParams params, MclSyntaxError syntaxError, MclEnvironment environment, ExecuteExceptionHandler handler) {
		// Stays null when createInstruction throws, and the handler receives that null.
		AbstractInstruction instruction = null;
		// Paired with instructionFinish in finally, so the finish runs even when the instruction
		// throws.
		MclEngineProxyHelper.instructionStart();
		try {
			instruction = instantiator.createInstruction(new SmartCollection(params, environment));
			instruction.execute(currentContext, environment);
		} catch (Throwable t) {
			if (handler != null) {
				handler.handleException(t, instruction, params, syntaxError, environment);
			} else {
				onExecuteException(t, instruction, params, syntaxError, environment);
			}
		} finally {
			MclEngineProxyHelper.instructionFinish();
		}
	}
}
