package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Instruction VCR: the program names it and nothing more, so it is not available in this build.
 */
public class VCRInstruction extends AbstractInstruction {

	public VCRInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		// Always sets error 1; the constructor reads no parameter, so the instruction is accepted
		// whatever follows it.
		environment.SetError(1L, "VCR is not available in this build");
	}
}
