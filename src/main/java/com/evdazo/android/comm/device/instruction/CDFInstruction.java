package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.common.util.SmartCollection;

import java.io.IOException;

/**
 * CDF flushes the aux device of an alias (parameter 1): the bytes that a read kept after its
 * record are dropped.
 */
public class CDFInstruction extends AbstractAuxCommInstruction {

	private final String deviceAlias;

	public CDFInstruction(SmartCollection smartCollection) {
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
			// Unlike a failed read, a failed flush leaves the connection as it is and only sets
			// error 1.
			aux.doFlush();
		} catch (IOException e) {
			environment.SetError(1L, "Fail to flush:" + e.getMessage());
		}
	}
}
