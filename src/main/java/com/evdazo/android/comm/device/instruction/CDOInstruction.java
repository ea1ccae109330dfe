package com.evdazo.android.comm.device.instruction;

import android.content.Context;
import android.util.Log;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.CommPlugin;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.comm.auxdevice.InvalidAuxAddress;
import com.evdazo.android.common.util.SmartCollection;

import java.io.IOException;
import java.util.Locale;

/**
 * CDO opens an aux device: 1. alias, 2. type (SOCKET or BTVCOMM), 3. address ("host:port", or
 * "MAC[;PIN]"), 4. charset. The device is kept under its alias and connected within the PIN
 * timeout.
 */
public class CDOInstruction extends AbstractAuxCommInstruction {

	private final String deviceAlias;
	private final String type;
	private final String address;
	private final String charset;

	public CDOInstruction(SmartCollection smartCollection) {
		super(smartCollection);
		deviceAlias = smartCollection.safeGetString(1, "Default");
		type = smartCollection.safeGetString(2, "");
		address = smartCollection.safeGetString(3, "");
		// No default charset: null is handed to the repository when parameter 4 is missing.
		charset = smartCollection.safeGetString(4, null);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		final AbstractAux.AUX_TYPE auxType;
		try {
			// Any case is accepted; Locale.ENGLISH keeps the uppercasing independent of the device
			// language. An empty or unknown type throws here and becomes error 1.
			auxType = AbstractAux.AUX_TYPE.valueOf(type.toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			environment.SetError(1L, "Unknown device type " + type);
			return;
		}
		final AbstractAux aux;
		try {
			aux = CommPlugin.getInstance().getAuxRepository().create(deviceAlias, auxType, address, charset);
		} catch (InvalidAuxAddress e) {
			environment.SetError(1L, "Invalid device address " + e.getMessage());
			return;
		}
		// A null device means the type exists but this build offers nothing for it.
		if (aux == null) {
			environment.SetError(1L, "Device type " + auxType + " is not available in this build");
			return;
		}

		startComm(aux, environment);
		try {
			// A failed connect sets error 1 but does not undo the create above.
			aux.doConnect((int) environment.GetPINTimeout());
		} catch (IOException e) {
			environment.SetError(1L, "Fail to open:" + e.getMessage());
			Log.e("MclDroidJava", "Fail to open " + deviceAlias, e);
		} finally {
			endComm(environment);
		}
	}
}
