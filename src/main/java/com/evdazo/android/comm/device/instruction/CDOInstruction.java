package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Aux device instruction CDO; it is not available in this build yet.
 */
public class CDOInstruction extends AbstractAuxCommInstruction {

	public CDOInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		environment.SetError(1L, "CDO is not available in this build");
	}
}
