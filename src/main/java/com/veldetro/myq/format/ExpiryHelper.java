/*
 * Turns a UTC timestamp such as 2030-01-15T08:30:00.000 into either an Expired text or an Expires
 * text carrying a localized date. It also tests whether such a timestamp lies in the past. Both
 * paths parse with the same pattern in UTC and compare the result with the current time.
 */
package com.veldetro.myq.format;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpiryHelper {

    public static String getExpiryMessage(Context context, String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date expires;
        long expiration = 0;
        String date = "";
        try {
            expires = sdf.parse(timestamp);
            expiration = expires.getTime();

            Calendar cal = Calendar.getInstance();
            cal.setTime(expires);
            date = TimeFormatter.formatDate(context, cal);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A timestamp that fails to parse leaves expiration at 0, which is always in the past, so
        // the result is the Expired text.
        if (System.currentTimeMillis() > expiration) {
            return context.getString(R.string.Expired);
        } else {
            return context.getString(R.string.Expires, date);
        }

    }

    public static boolean isExpired(String timestamp) {
        long expiration = parseTimestamp(timestamp);
        return System.currentTimeMillis() > expiration;
    }

    /**
     * Returns epoch milliseconds, or 0 when parsing fails, which isExpired then reports as
     * expired.
     */
    private static long parseTimestamp(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long expiration = 0;
        try {
            Date expires = sdf.parse(timestamp);
            expiration = expires.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expiration;
    }

}
