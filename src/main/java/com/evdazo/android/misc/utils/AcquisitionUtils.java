package com.evdazo.android.misc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;

/**
 * Screen acquisition helpers of the remote screen: image compression, the scaling of a captured
 * frame and the key codes a browser sends.
 */
public class AcquisitionUtils {

	/**
	 * Fixed quality for compressToByte only; postProcess uses the acquisition's quality instead.
	 */
	private static final int JPEG_QUALITY = 70;

	public static byte[] compressToByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return out.toByteArray();
	}

	/**
	 * Scales a captured frame by the acquisition's scale and encodes it as JPEG at its quality.
	 */
	public static byte[] postProcess(Bitmap bitmap, AcquisitionParameters acquisitionParameters, Context context) {
		Bitmap scaled = bitmap;
		float scale = acquisitionParameters.getScale();
		// A scale of exactly 1 keeps the captured bitmap itself, and 0 or below (as from a ratio
		// of 0) also leaves it unscaled.
		if (scale > 0 && scale != 1f) {
			// Each side is rounded and kept at least 1 pixel, as createScaledBitmap needs a
			// positive size: 1080 x 1920 at 0.5 gives 540 x 960, at 0.0001 gives 1 x 1.
			scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, acquisitionParameters.getQuality(), out);
		return out.toByteArray();
	}

	/**
	 * Maps a browser (JavaScript) key code to an Android key code; 0 when there is none.
	 */
	public static int translateJsKeyToAndroid(int jsKey, boolean holdShift, boolean holdCtrl, boolean holdAlt) {
		// Letters, digits, numpad digits and F1-F12 run in the same order on both sides, so 67
		// ('C') gives KEYCODE_A + 2 and 114 gives KEYCODE_F1 + 2.
		if (jsKey >= 65 && jsKey <= 90) {
			return KeyEvent.KEYCODE_A + (jsKey - 65);
		}
		if (jsKey >= 48 && jsKey <= 57) {
			return KeyEvent.KEYCODE_0 + (jsKey - 48);
		}
		if (jsKey >= 96 && jsKey <= 105) {
			return KeyEvent.KEYCODE_NUMPAD_0 + (jsKey - 96);
		}
		if (jsKey >= 112 && jsKey <= 123) {
			return KeyEvent.KEYCODE_F1 + (jsKey - 112);
		}
		switch (jsKey) {
			case 8: return KeyEvent.KEYCODE_DEL;
			case 9: return KeyEvent.KEYCODE_TAB;
			case 13: return KeyEvent.KEYCODE_ENTER;
			case 16: return KeyEvent.KEYCODE_SHIFT_LEFT;
			case 17: return KeyEvent.KEYCODE_CTRL_LEFT;
			case 18: return KeyEvent.KEYCODE_ALT_LEFT;
			case 27: return KeyEvent.KEYCODE_ESCAPE;
			case 32: return KeyEvent.KEYCODE_SPACE;
			case 33: return KeyEvent.KEYCODE_PAGE_UP;
			case 34: return KeyEvent.KEYCODE_PAGE_DOWN;
			case 35: return KeyEvent.KEYCODE_MOVE_END;
			case 36: return KeyEvent.KEYCODE_MOVE_HOME;
			case 37: return KeyEvent.KEYCODE_DPAD_LEFT;
			case 38: return KeyEvent.KEYCODE_DPAD_UP;
			case 39: return KeyEvent.KEYCODE_DPAD_RIGHT;
			case 40: return KeyEvent.KEYCODE_DPAD_DOWN;
			case 46: return KeyEvent.KEYCODE_FORWARD_DEL;
			case 186: return KeyEvent.KEYCODE_SEMICOLON;
			case 187: return KeyEvent.KEYCODE_EQUALS;
			case 188: return KeyEvent.KEYCODE_COMMA;
			case 189: return KeyEvent.KEYCODE_MINUS;
			case 190: return KeyEvent.KEYCODE_PERIOD;
			case 191: return KeyEvent.KEYCODE_SLASH;
			// 0 is KeyEvent.KEYCODE_UNKNOWN.
			default: return 0;
		}
	}
}
