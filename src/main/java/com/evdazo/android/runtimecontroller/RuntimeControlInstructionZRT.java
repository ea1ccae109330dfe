package com.evdazo.android.runtimecontroller;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.MclVariable;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;

/**
 * ZRT: runtime control of the App-Launcher. Puts into its output variable whether the
 * App-Launcher's UI is started; when the launcher cannot be reached the plugin writes "!" there.
 */
public class RuntimeControlInstructionZRT extends AbstractInstruction {

	private final String applicationToControl;

	public RuntimeControlInstructionZRT(SmartCollection oInstructionParams) {
		super(oInstructionParams);
		// [$ZRT(Runtime control)
		// 1. Application to control: "APL" is the App-Launcher itself
		this.applicationToControl = oInstructionParams.safeGetString(1, "");
		// 4. Output: "Y" when the App-Launcher's UI is started, "N" when not
	}

	public String getApplicationToControl() {
		return applicationToControl;
	}

	@Override
	public void execute(Context context, MclEnvironment env) {
		// Parameter 4 is the output. When it is not a variable, nothing is written.
		final MclVariable state = smartCollection.getMclFunctionParams().GetParamAsIMclVariable(4);
		if (state != null) {
			state.Set(RuntimeControllerPlugin.getInstance().isAppLauncherUIStarted() ? "Y" : "N");
		}
	}
}
