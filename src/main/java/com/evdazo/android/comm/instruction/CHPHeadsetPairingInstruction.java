package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Headset pairing CHP; it is not available in this build yet.
 */
public class CHPHeadsetPairingInstruction extends AbstractInstruction {

	public CHPHeadsetPairingInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		environment.SetError(1L, "CHP is not available in this build");
	}
}
