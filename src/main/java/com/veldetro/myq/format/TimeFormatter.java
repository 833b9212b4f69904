/*
 * Formats times and dates for display with the platform DateUtils, in the device's locale and time
 * zone.
 */
package com.veldetro.myq.format;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

public class TimeFormatter {

    /**
     * The argument counts seconds, truncated to whole minutes. For example, 27000 gives 450
     * minutes, i.e. 7 h 30 min, which is set on today's date and shown as a time such as 7:30 AM.
     */
    public static String formatMinutesOfDay(Context context, int secondsOfDay) {
        Calendar cal = Calendar.getInstance();

        int minutes = secondsOfDay / 60;
        int hours = (int) Math.floor(minutes / 60.0);
        minutes -= (hours * 60);

        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);

        return formatTime(context, cal);
    }

    public static String formatTime(Context context, Calendar cal) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        String ret = DateUtils.formatDateTime(context, cal.getTimeInMillis(), flags);
        return ret;
    }

    public static String formatDate(Context context, Calendar cal) {
        // A date with year and abbreviated month, without time.
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text
                .format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
        String ret = DateUtils.formatDateTime(context, cal.getTimeInMillis(), flags);
        return ret;
    }
}
