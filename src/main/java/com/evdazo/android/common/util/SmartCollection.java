package com.evdazo.android.common.util;

import com.evdazo.MclEnvironment;
import com.evdazo.MclFunctionParams;

/**
 * String view of an instruction's parameters: index i is parameter i of the function params.
 */
public class SmartCollection {

	private final MclFunctionParams params;
	private final MclEnvironment environment;

	public SmartCollection(MclFunctionParams params, MclEnvironment environment) {
		this.params = params;
		this.environment = environment;
	}

	public MclFunctionParams getMclFunctionParams() {
		return params;
	}

	public MclEnvironment getMclEnvironment() {
		return environment;
	}

	public int size() {
		// Null params count as no parameters, so the safe getters give their defaults.
		return params == null ? 0 : (int) params.Count();
	}

	public String getString(int index) {
		// Not bounds-checked. Use the safe getters for optional parameters.
		return params.GetParamAsIMclString(index, null);
	}

	public char getChar(int index) {
		// Throws on an empty parameter. safeGetChar gives the default instead.
		return getString(index).charAt(0);
	}

	public Character safeGetChar(int index, Character defaultValue) {
		final String value = safeGetString(index, null);
		// safeGetString never returns an empty string here, so charAt(0) has a character to read.
		return value == null ? defaultValue : Character.valueOf(value.charAt(0));
	}

	/**
	 * @return the parameter, or defaultValue when it is missing or empty.
	 */
	public String safeGetString(int index, String defaultValue) {
		return safeGetString(index, 0, defaultValue);
	}

	/**
	 * @return the parameter when it is longer than minLength, else defaultValue.
	 */
	public String safeGetString(int index, int minLength, String defaultValue) {
		final String value = index < size() ? getString(index) : null;
		// The length must exceed minLength: 0 rejects "", and 2 needs at least 3 characters.
		return value != null && value.length() > minLength ? value : defaultValue;
	}

	public long safeGetLong(int index, long defaultValue) {
		final String value = safeGetString(index, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Decimals such as "12.5" and out-of-range numbers give the default.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Y, YES, TRUE and 1 are true; N, NO, FALSE and 0 are false; anything else gives defaultValue.
	 */
	public boolean safeGetBoolean(int index, Boolean defaultValue) {
		final String value = safeGetString(index, null);
		if (value != null) {
			// Locale.ENGLISH keeps upper-casing the same on every device language.
			switch (value.trim().toUpperCase(java.util.Locale.ENGLISH)) {
				case "Y": case "YES": case "TRUE": case "1":
					return true;
				case "N": case "NO": case "FALSE": case "0":
					return false;
			}
		}
		return defaultValue;
	}

	public boolean getBoolean(int index) {
		return safeGetBoolean(index, Boolean.FALSE);
	}

	/**
	 * @return the parameters from index <code>from</code> on, renumbered from 0.
	 */
	public SmartCollection getSubSmartCollection(int from) {
		// The sub-collection shares this collection's environment.
		return new SmartCollection(new MclFunctionParams(params, from), environment);
	}

	public String print() {
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			// Every item but the first is preceded by ", ", so a, b and c give "[a, b, c]".
			sb.append(i == 0 ? "" : ", ").append(getString(i));
		}
		return sb.append("]").toString();
	}
}
