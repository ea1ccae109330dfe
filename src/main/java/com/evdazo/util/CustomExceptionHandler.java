package com.evdazo.util;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the handler that was installed before, past any
 * earlier CustomExceptionHandler (one is installed at each interpreter start).
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler
			? ((CustomExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).previous : Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e("MclDroidJava", "Uncaught exception in " + thread.getName(), throwable);
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
