package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.common.util.SmartCollection;

import java.io.IOException;

/**
 * CDD disconnects the aux device of an alias (parameter 1); the device stays known, and the next
 * print or read connects it again.
 */
public class CDDInstruction extends AbstractAuxCommInstruction {

	private final String deviceAlias;

	public CDDInstruction(SmartCollection smartCollection) {
		super(smartCollection);
		deviceAlias = smartCollection.safeGetString(1, "Default");
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		AbstractAux aux = getAux(deviceAlias, environment);
		if (aux == null) {
			return;
		}
		try {
			// Only the connection is dropped; the device stays under its alias, so it can be used
			// again without a new CDO.
			aux.doDisconnect();
		} catch (IOException e) {
			environment.SetError(1L, "Fail to disconnect:" + e.getMessage());
		}
	}
}
