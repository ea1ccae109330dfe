package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Aux device instruction CDC; it is not available in this build yet.
 */
public class CDCInstruction extends AbstractAuxCommInstruction {

	public CDCInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		environment.SetError(1L, "CDC is not available in this build");
	}
}
