package com.evdazo.util;

import android.content.Context;
import android.util.Log;

import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.rpc.IBackgroundEngineProvider;
import com.evdazo.intent.Const;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: MCL date patterns and the device clock.
 */
public class DateUtil {

	/**
	 * Builds a formatter from an MCL date pattern: %Y year, %y two-digit year, %M month, %b month
	 * name, %D day, %H hour, %g 12-hour hour, %N minute, %S second, %P AM/PM; a '%' may close a
	 * code ("%H%:%N"); any other character is kept as it is.
	 */
	public static DateFormat buildDateFormatFromMclMDFPattern(String mclPattern) {
		StringBuilder java = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < mclPattern.length()) {
			char c = mclPattern.charAt(i);
			String code = null;
			if (c == '%' && i + 1 < mclPattern.length()) {
				switch (mclPattern.charAt(i + 1)) {
					case 'Y': code = "yyyy"; break;
					case 'y': code = "yy"; break;
					case 'M': code = "MM"; break;
					case 'b': code = "MMM"; break;
					case 'D': code = "dd"; break;
					case 'H': code = "HH"; break;
					case 'g': code = "h"; break;
					case 'N': code = "mm"; break;
					case 'S': code = "ss"; break;
					case 'P': code = "a"; break;
					default: break;
				}
			}
			if (code == null) {
				literal.append(c);
				i++;
				continue;
			}
			appendLiteral(java, literal);
			java.append(code);
			i += 2;
			if (i < mclPattern.length() && mclPattern.charAt(i) == '%') {
				i++;
			}
		}
		appendLiteral(java, literal);
		return new SimpleDateFormat(java.toString(), Locale.getDefault());
	}

	private static void appendLiteral(StringBuilder java, StringBuilder literal) {
		if (literal.length() > 0) {
			java.append('\'').append(literal.toString().replace("'", "''")).append('\'');
			literal.setLength(0);
		}
	}

	/**
	 * Sets the device clock: the engine app hands the call to the agent's background engine,
	 * which has the permission; the agent sets it through its app manager.
	 */
	public static void SetDeviceDateTime(Context context, Date date) {
		if (Const.isEngineContext() && IBackgroundEngineProvider.getIBackgroundEngine(context) != null) {
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				if (IBackgroundEngineProvider.getIBackgroundEngine(context).setDeviceDateTime(utc.format(date))) {
					return;
				}
			} catch (Exception e) {
				Log.e("MclDroidJava", "Remote setDeviceDateTime failed", e);
			}
		}
		AbstractAppManager.getManager().setDeviceTime(date);
	}
}
