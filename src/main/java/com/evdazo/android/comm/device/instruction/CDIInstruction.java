package com.evdazo.android.comm.device.instruction;

import android.content.Context;
import android.util.Log;

import com.evdazo.MclDynamicVariable;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.common.util.SmartCollection;

import java.io.IOException;

/**
 * CDI reads one record from an aux device into a variable: 1. alias, 2. the variable, 3. start
 * sequence, 4. end sequence (neither is stored), 5. maximum length. It waits at most the PIN
 * timeout for the device.
 */
public class CDIInstruction extends AbstractAuxCommInstruction {

	private final String deviceAlias;
	private final MclDynamicVariable variable;
	private final String startSequence;
	private final String endSequence;
	private final int maxLength;
	/**
	 * Not final: it is set from the PIN timeout on each execute, before doRead is handed this
	 * instruction and can read it through getTimeout.
	 */
	private int timeout;

	public CDIInstruction(SmartCollection smartCollection) {
		super(smartCollection);
		deviceAlias = smartCollection.safeGetString(1, "Default");
		variable = smartCollection.getMclFunctionParams().GetParamAsDynamicVariable(2);
		startSequence = smartCollection.safeGetString(3, "");
		endSequence = smartCollection.safeGetString(4, "");
		maxLength = (int) smartCollection.safeGetLong(5, 0);
	}

	@Override
	public void execute(Context context, MclEnvironment environment) {
		AbstractAux aux = getAux(deviceAlias, environment);
		if (aux == null) {
			return;
		}
		if (variable == null) {
			environment.SetError(1L, "Missing variable");
			return;
		}
		timeout = (int) environment.GetPINTimeout();

		startComm(aux, environment);
		try {
			// Connects first only when the device is neither connected nor connecting, so a device
			// dropped by CDD connects again here.
			if (!aux.isConnected() && !aux.isConnecting()) {
				aux.doConnect(timeout);
			}
			aux.doRead(maxLength, this);

			// A message left on the device becomes error 1 and is cleared, so a later instruction
			// does not report it again.
			if (aux.getErrorMessage() != null) {
				environment.SetError(1L, aux.getErrorMessage());
				aux.setErrorMessage(null);
			}
		} catch (IOException e) {
			// A failed connect or read resets the connection before error 1 is set.
			aux.resetConnection();
			environment.SetError(1L, "Fail to read:" + e.getMessage());
			Log.e("MclDroidJava", "Fail to read:" + e.getMessage(), e);
		} finally {
			// Runs even when the read throws, so every startComm is matched by an endComm.
			endComm(environment);
		}
	}

	public String getStartSequence() {
		return startSequence;
	}

	public String getEndSequence() {
		return endSequence;
	}

	public MclDynamicVariable getVariable() {
		return variable;
	}

	public int getTimeout() {
		return timeout;
	}
}
