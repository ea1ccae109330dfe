package com.evdazo.android.runtimecontroller;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;

/**
 * SKG: the tree tells nothing of what it does, so it is not available in this build.
 */
public class SKGInstruction extends AbstractInstruction {

	public SKGInstruction(SmartCollection oInstructionParams) {
		super(oInstructionParams);
	}

	@Override
	public void execute(Context context, MclEnvironment env) {
		// Always reports error 1 and ignores every parameter; the constructor only hands them to
		// the base class.
		env.SetError(1, "SKG is not available in this build");
	}
}
