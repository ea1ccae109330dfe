package com.evdazo.android.common.util.mst;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Reads the mobility-platform (MST) values that the platform's app publishes in its content
 * provider: one row per variable, with the columns name and value.
 */
public class MstUtils {

	public static final Uri CONTENT_PROVIDER_URI = Uri.parse("content://com.evdazo.android.mst.provider/variables");

	/**
	 * @return the variable's value, or null when the provider or the variable is missing.
	 */
	public static String getMstVariableFromContentProvider(Context context, String name) {
		try (Cursor cursor = context.getContentResolver().query(CONTENT_PROVIDER_URI, new String[]{"value"}, "name=?", new String[]{name}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w("MclDroidJava", "MST provider not readable: " + e.getMessage());
		}
		return null;
	}
}
