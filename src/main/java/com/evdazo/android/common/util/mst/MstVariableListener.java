package com.evdazo.android.common.util.mst;

/**
 * Told when a mobility-platform value changes.
 */
public interface MstVariableListener {
	/**
	 * Called with the variable's name and its new value.
	 */
	void onVariableUpdated(String name, String value);
}
