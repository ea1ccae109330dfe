package com.evdazo.android.common.util;

/**
 * Holds the project context of the running MCL application.
 */
public class MclContext {

	/**
	 * Static, so there is one project context at a time. Until it is set, the getters below give
	 * null or false.
	 */
	private static MclProjectContext context;

	public static void setContext(MclProjectContext projectContext) {
		context = projectContext;
	}

	public static MclProjectContext getContext() {
		return context;
	}

	public static String getAppName() {
		return context == null ? null : context.getAppName();
	}

	public static boolean isForceLogoffOnExit() {
		return context != null && context.isForceLogoffOnExit();
	}
}
