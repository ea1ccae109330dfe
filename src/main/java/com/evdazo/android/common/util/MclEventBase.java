package com.evdazo.android.common.util;

/**
 * The kind of a script event handed to the plugins.
 */
public class MclEventBase {

	/**
	 * Fixed at construction.
	 */
	private final String name;

	public MclEventBase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
