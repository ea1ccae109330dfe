package com.evdazo.android.runtimecontroller;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.MclVariable;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.intent.Const;

/**
 * ZCC: information on the installed engine (the MCL runtime) into the output variables given.
 */
public class EngineInfoInstructionZCC extends AbstractInstruction {

	public EngineInfoInstructionZCC(SmartCollection oInstructionParams) {
		super(oInstructionParams);
	}

	@Override
	public void execute(Context context, MclEnvironment env) {
		// [$ZCC(Engine information), each parameter an output variable, a literal is skipped
		// 1. Package name of the engine
		// 2. Version name of the engine
		// 3. Architecture of the engine's native libraries
		final String engine = Const.getEnginePackageName();
		set(1, engine);
		set(2, Const.getPackageVersionName(engine));
		set(3, Const.getArchitecture(engine));
	}

	private void set(int index, String value) {
		final MclVariable variable = smartCollection.getMclFunctionParams().GetParamAsIMclVariable(index);
		if (variable != null) {
			variable.Set(value != null ? value : "");
		}
	}
}
