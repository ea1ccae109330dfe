package com.evdazo.gui;

import android.graphics.Typeface;
import android.util.Log;

import com.evdazo.android.MclAndroidApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts bundled in the assets, loaded once each.
 */
public class FontLibrary {

	public static final String TAHOMA = "fonts/tahoma.ttf";

	private static final Map<String, Typeface> typefaces = new HashMap<>();

	public static synchronized Typeface getTypeface(String font) {
		Typeface typeface = typefaces.get(font);
		if (typeface == null) {
			try {
				// A font missing from the assets falls back to Typeface.DEFAULT. The fallback is
				// cached too, so each bad name is logged only once.
				typeface = Typeface.createFromAsset(MclAndroidApplication.getAppContext().getAssets(), font);
			} catch (RuntimeException e) {
				Log.e("MclDroidJava", "Font not found: " + font, e);
				typeface = Typeface.DEFAULT;
			}
			typefaces.put(font, typeface);
		}
		return typeface;
	}
}
