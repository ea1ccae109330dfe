package com.evdazo.util;

import android.util.Log;

/**
 * The audit log: one line per event, giving its module, level, category, code and details
 * (JSON members such as {@code "Action":"..."}).
 */
public enum EventLogger {
	MAIN;

	/**
	 * @param level "E", "W", "I" or "D"; anything else logs as verbose.
	 */
	public void log(String module, String level, String category, String code, String details) {
		int priority;
		switch (level) {
			case "E":
				priority = Log.ERROR;
				break;
			case "W":
				priority = Log.WARN;
				break;
			case "I":
				priority = Log.INFO;
				break;
			case "D":
				priority = Log.DEBUG;
				break;
			default:
				priority = Log.VERBOSE;
				break;
		}
		Log.println(priority, "MclDroidJava", "{\"Module\":\"" + module + "\",\"Category\":\"" + category
				+ "\",\"Code\":\"" + code + "\"," + details + "}");
	}
}
