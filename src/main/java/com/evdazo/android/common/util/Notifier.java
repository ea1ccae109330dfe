package com.evdazo.android.common.util;

import android.app.PendingIntent;

/**
 * Sink of the status notification shown while the engine runs.
 */
public interface Notifier {

	boolean isEngineApkReadyToInstall();

	void launchInstallEngineActivity(String prompt);

	void refreshEngineInstalledStatus(Boolean installed);

	void refreshNotification(String text, int iconRes);

	void refreshNotification(String text, int iconRes, int notificationId);

	void refreshNotification(String text, int iconRes, PendingIntent contentIntent, int notificationId);

	/**
	 * Holds the registered notifier.
	 */
	class NotifierHolder {
		/**
		 * Null until registerNotifier runs. A later registration replaces the earlier one.
		 */
		private static Notifier instance;

		public static void registerNotifier(Notifier notifier) {
			instance = notifier;
		}

		public static Notifier getInstance() {
			return instance;
		}
	}
}
