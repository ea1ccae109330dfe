package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Aux device instruction CDF; it is not available in this build yet.
 */
public class CDFInstruction extends AbstractAuxCommInstruction {

	public CDFInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		environment.SetError(1L, "CDF is not available in this build");
	}
}
