package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.CommPlugin;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.common.util.SmartCollection;

/**
 * CDC closes the aux device of an alias (parameter 1) and forgets it.
 */
public class CDCInstruction extends AbstractAuxCommInstruction {

	private final String deviceAlias;

	public CDCInstruction(SmartCollection smartCollection) {
		super(smartCollection);
		deviceAlias = smartCollection.safeGetString(1, "Default");
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		AbstractAux aux = getAux(deviceAlias, environment);
		if (aux == null) {
			return;
		}
		// The alias is removed before close, so it is forgotten even when close returns false and
		// error 1 is set.
		CommPlugin.getInstance().getAuxRepository().remove(deviceAlias);
		if (!aux.close()) {
			environment.SetError(1L, "Fail to close " + deviceAlias);
		}
	}
}
