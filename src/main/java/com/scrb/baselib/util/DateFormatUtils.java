/*
 * Formats a date as a four-digit year, month and day joined by hyphens, using a fresh formatter on
 * every call.
 */
package com.scrb.baselib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatUtils {
    private DateFormatUtils() {
    }

    public static String date2String(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
