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
     * Turns an MCL date pattern into a date format: %Y year, %y two-digit year, %M month, %b month
     * name, %D day, %H hour (0-23), %g hour (1-12), %N minutes, %S seconds, %P AM/PM; a '%' right
     * after a field that starts no other field closes it; any other character is kept as it is.
     * "%Y%M%D%H%N%S" gives "yyyyMMddHHmmss", "%g%:%N %P" gives "h:mm a".
     */
    public static DateFormat buildDateFormatFromMclMDFPattern(String mclPattern) {
        final StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < mclPattern.length(); i++) {
            final char c = mclPattern.charAt(i);
            final String field = c == '%' && i + 1 < mclPattern.length() ? field(mclPattern.charAt(i + 1)) : null;
            if (field != null) {
                pattern.append(field);
                i++;
                if (i + 1 < mclPattern.length() && mclPattern.charAt(i + 1) == '%'
                        && (i + 2 >= mclPattern.length() || field(mclPattern.charAt(i + 2)) == null)) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '\'') {
                pattern.append('\'').append(c == '\'' ? "''" : String.valueOf(c)).append('\'');
            } else {
                pattern.append(c);
            }
        }
        return new SimpleDateFormat(pattern.toString());
    }

    private static String field(char c) {
        switch (c) {
            case 'Y': return "yyyy";
            case 'y': return "yy";
            case 'M': return "MM";
            case 'b': return "MMM";
            case 'D': return "dd";
            case 'H': return "HH";
            case 'g': return "h";
            case 'N': return "mm";
            case 'S': return "ss";
            case 'P': return "a";
            default: return null;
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
