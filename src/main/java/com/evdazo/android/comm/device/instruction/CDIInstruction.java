package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Aux device instruction CDI; it is not available in this build yet.
 */
public class CDIInstruction extends AbstractAuxCommInstruction {

	public CDIInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		environment.SetError(1L, "CDI is not available in this build");
	}
}
