package com.evdazo.android.comm.auxdevice;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The aux devices opened by the scripts, by alias.
 */
public class AuxRepository {

	private final Map<String, AbstractAux> auxes = new ConcurrentHashMap<>();

	/**
	 * @return the device of the alias, or null when none is opened under it.
	 */
	public AbstractAux getAux(String alias) {
		return alias == null ? null : auxes.get(alias.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Closes every device and forgets them.
	 */
	public void terminate() {
		for (AbstractAux aux : auxes.values()) {
			try {
				aux.safeClose();
			} catch (RuntimeException e) {
				Log.e("MclDroidJava", "Cannot close aux " + aux.getAlias(), e);
			}
		}
		auxes.clear();
	}
}
