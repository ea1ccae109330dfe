package com.evdazo.android.comm.auxdevice;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The aux devices opened by the scripts, by alias.
 */
public class AuxRepository {

	/**
	 * Keys are aliases upper-cased in the English locale, so lookups ignore case whatever the
	 * device locale.
	 */
	private final Map<String, AbstractAux> auxes = new ConcurrentHashMap<>();

	/**
	 * @return the device of the alias, or null when none is opened under it.
	 */
	public AbstractAux getAux(String alias) {
		return alias == null ? null : auxes.get(alias.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Makes the device of a type (a socket or a Bluetooth serial link) and keeps it under the
	 * alias, in place of one held before.
	 *
	 * @return the device, or null for a type this build has no device for.
	 */
	public AbstractAux create(String alias, AbstractAux.AUX_TYPE type, String address, String charset) throws InvalidAuxAddress {
		final AbstractAux aux;
		switch (type) {
			case SOCKET:
				aux = new SocketAux(address, charset);
				break;
			case BTVCOMM:
				aux = new BluetoothAux(address, charset);
				break;
			default:
				return null;
		}
		aux.setAlias(alias);
		// A device held under the same alias is closed, so its connection is not left open.
		AbstractAux previous = auxes.put(alias.toUpperCase(Locale.ENGLISH), aux);
		if (previous != null)
			previous.safeClose();
		return aux;
	}

	/**
	 * Forgets the device of the alias.
	 */
	public void remove(String alias) {
		// Only forgets the alias; the device itself is not closed here.
		auxes.remove(alias.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Closes every device and forgets them.
	 */
	public void terminate() {
		for (AbstractAux aux : auxes.values()) {
			// A close that throws is logged, so the remaining devices still get closed.
			try {
				aux.safeClose();
			} catch (RuntimeException e) {
				Log.e("MclDroidJava", "Cannot close aux " + aux.getAlias(), e);
			}
		}
		auxes.clear();
	}
}
