package com.evdazo.remotescreen;

import android.content.Context;
import android.util.Log;

/**
 * Injects the remote screen's input events into the current activity. An event is a text
 * "KEY:&lt;js key&gt;[:shift:ctrl:alt]", "CLICK:&lt;x&gt;:&lt;y&gt;", "SWIPE:&lt;x&gt;:&lt;y&gt;:&lt;dx&gt;:&lt;dy&gt;" or
 * "BUTTON:&lt;name&gt;".
 */
public class EventInjector {

	private final Context context;

	public EventInjector(Context context) {
		this.context = context;
	}

	public void handleEvent(String event) {
		final String[] parts = event.trim().split(":");
		try {
			switch (parts[0].toUpperCase()) {
				case "KEY":
					ScreenshotUtils.dispatchKey(Integer.parseInt(parts[1]), flag(parts, 2), flag(parts, 3), flag(parts, 4));
					break;
				case "CLICK":
					ScreenshotUtils.dispatchClick(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					break;
				case "SWIPE":
					ScreenshotUtils.dispatchSwipe(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
					break;
				case "BUTTON":
					ScreenshotUtils.dispatchButtonAction(parts[1]);
					break;
				default:
					Log.w("MclDroidJava", "Unknown remote event " + event);
			}
		} catch (RuntimeException e) {
			Log.w("MclDroidJava", "Bad remote event " + event, e);
		}
	}

	private static boolean flag(String[] parts, int index) {
		return parts.length > index && ("1".equals(parts[index]) || "true".equalsIgnoreCase(parts[index]));
	}
}
