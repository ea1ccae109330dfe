package com.evdazo.android.runtimecontroller;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractInstruction;

/**
 * SWP: the tree tells nothing of what it does, so it is not available in this build.
 */
public class SWPInstruction extends AbstractInstruction {

	@Override
	public void execute(Context context, MclEnvironment env) {
		// Always reports error 1; no parameter is read.
		env.SetError(1, "SWP is not available in this build");
	}
}
