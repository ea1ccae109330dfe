// Stand-in for the native engine's date-time service: the device's hour format and the engine's
// date patterns (%Y year, %y two-digit year, %M month, %b month name, %D day, %H hour, %g 12-hour
// hour, %N minute, %S second, %P AM/PM, %LONG% the long date; a '%' that starts no other code
// closes one).
package com.evdazo;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MclDateTimeService {

    private Context context;

    void setContext(Context context) {
        this.context = context;
    }

    /** 2 for a 12-hour clock, 1 for 24 hours. */
    public int GetSystemHourFormat() {
        return context != null && !android.text.format.DateFormat.is24HourFormat(context) ? 2 : 1;
    }

    public String FormatDate(GregorianCalendar date, String mclPattern) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < mclPattern.length()) {
            char c = mclPattern.charAt(i);
            if (c != '%' || i + 1 >= mclPattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            if (mclPattern.startsWith("%LONG%", i)) {
                out.append(DateFormat.getDateInstance(DateFormat.LONG).format(date.getTime()));
                i += 6;
                continue;
            }
            String java;
            switch (mclPattern.charAt(i + 1)) {
                case 'Y': java = "yyyy"; break;
                case 'y': java = "yy"; break;
                case 'M': java = "MM"; break;
                case 'b': java = "MMM"; break;
                case 'D': java = "dd"; break;
                case 'H': java = "HH"; break;
                case 'g': java = "h"; break;
                case 'N': java = "mm"; break;
                case 'S': java = "ss"; break;
                case 'P': java = "a"; break;
                default: java = null;
            }
            if (java == null) {
                out.append(mclPattern.charAt(i + 1));
            } else {
                out.append(new SimpleDateFormat(java, Locale.getDefault()).format(date.getTime()));
            }
            i += 2;
            // a '%' closes the code unless it starts the next one
            if (i < mclPattern.length() && mclPattern.charAt(i) == '%'
                    && (i + 1 >= mclPattern.length() || "YyMbDHgNSPL".indexOf(mclPattern.charAt(i + 1)) < 0)) {
                i++;
            }
        }
        return out.toString();
    }
}
