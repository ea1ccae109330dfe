package com.evdazo.android.comm.device.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.comm.auxdevice.InvalidAuxAddress;
import com.evdazo.android.common.util.SmartCollection;

/**
 * CDA gives the aux device of an alias (parameter 1) a new address (parameter 2); the device
 * connects to it on its next use.
 */
public class CDAInstruction extends AbstractAuxCommInstruction {

	/**
	 * The alias defaults to "Default" and the address to an empty string, which is handed to
	 * setAddress as is.
	 */
	private final String deviceAlias;
	private final String address;

	public CDAInstruction(SmartCollection smartCollection) {
		super(smartCollection);
		deviceAlias = smartCollection.safeGetString(1, "Default");
		address = smartCollection.safeGetString(2, "");
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		AbstractAux aux = getAux(deviceAlias, environment);
		// Nothing is done when no device is known under the alias.
		if (aux == null) {
			return;
		}
		try {
			// A rejected address becomes error 1 with the exception's message.
			aux.setAddress(address);
		} catch (InvalidAuxAddress e) {
			environment.SetError(1L, "Invalid device address " + e.getMessage());
		}
	}
}
