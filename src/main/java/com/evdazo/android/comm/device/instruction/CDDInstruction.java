package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Aux device instruction CDD; it is not available in this build yet.
 */
public class CDDInstruction extends AbstractAuxCommInstruction {

	public CDDInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		environment.SetError(1L, "CDD is not available in this build");
	}
}
