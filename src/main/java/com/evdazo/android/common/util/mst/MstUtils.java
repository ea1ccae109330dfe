package com.evdazo.android.common.util.mst;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evdazo.android.common.util.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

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
		// A null cursor means no such provider. Try-with-resources skips closing it and closes any
		// cursor it does get.
		try (Cursor cursor = context.getContentResolver().query(CONTENT_PROVIDER_URI, new String[]{"value"}, "name=?", new String[]{name}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first matching row is read, so duplicate names are ignored.
				return cursor.getString(0);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w("MclDroidJava", "MST provider not readable: " + e.getMessage());
		}
		return null;
	}

	/**
	 * @param value MST_EMP_LAST_CONTACT, a UTC time stamp yyyyMMddHHmmss
	 * @return the time of the last contact in milliseconds since the epoch
	 */
	public static long lastContact(String value) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// Parsed as UTC, so the device time zone does not shift the result.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(value).getTime();
	}

	/**
	 * @return the platform link icon: grey without any contact, else green up to 15 minutes after
	 * the last contact, orange up to an hour, red after that
	 */
	public static int getPlatformIcon(long minutesSinceLastContact, boolean noContact) {
		// Checked first, so minutesSinceLastContact is ignored without any contact.
		if (noContact) {
			return R.drawable.platform_unknown;
		}
		// The bounds are inclusive: 15 minutes is still ok, 60 is late, and 61 is lost.
		if (minutesSinceLastContact <= 15) {
			return R.drawable.platform_ok;
		}
		return minutesSinceLastContact <= 60 ? R.drawable.platform_late : R.drawable.platform_lost;
	}
}
