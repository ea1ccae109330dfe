package com.evdazo.android.comm.device.instruction;

import com.evdazo.IMclAbortable;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.CommPlugin;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Base of the aux device instructions: while one talks to its device, the engine's abort key
 * aborts the device.
 */
public abstract class AbstractAuxCommInstruction extends AbstractInstruction {

	/**
	 * Kept so endComm stops the same abortable that startComm gave StartPIN.
	 */
	private IMclAbortable abortable;

	protected AbstractAuxCommInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	/**
	 * The environment of the running instruction, whose script variables a device expands.
	 */
	public MclEnvironment getEnvironment() {
		return smartCollection.getMclEnvironment();
	}

	/**
	 * @return the device opened under the alias, or null with the engine error set.
	 */
	protected AbstractAux getAux(String alias, MclEnvironment environment) {
		AbstractAux aux = CommPlugin.getInstance().getAuxRepository().getAux(alias);
		if (aux == null) {
			environment.SetError(1L, "Unknown device");
		}
		return aux;
	}

	protected void startComm(final AbstractAux aux, MclEnvironment environment) {
		// Clears an abort left from an earlier instruction, which would otherwise stop this one at
		// once.
		aux.aborted.set(false);
		abortable = new IMclAbortable() {
			@Override
			public boolean Abort() {
				aux.abort();
				// a read waiting for the device gives up at once
				aux.wakeup();
				return true;
			}
		};
		environment.StartPIN(abortable);
	}

	protected void endComm(MclEnvironment environment) {
		// endComm without startComm, or called twice, does nothing.
		if (abortable != null) {
			environment.StopPIN(abortable);
			abortable = null;
		}
	}
}
