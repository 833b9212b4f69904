/*
 * Static helpers for the app's screens. They parse and format times of day and UTC timestamps,
 * pick the list entry that matches the device time zone, and choose the language, language label
 * and region code from the device locale. Others look up weekday names, truncate display text or
 * take its initials, and check role-based navigation. The only shared state is the weekday name
 * table; several helpers read the application, settings or account manager through AppServices or
 * the default build environment.
 */
package com.veldetro.android.liftmaster.myq;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;

import com.veldetro.api.ApiConstants;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.DeviceOption;
import com.veldetro.myq.alerts.HistoryEvent;
import com.veldetro.myq.format.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyqUtils {

    /**
     * Monday is index 0 and Sunday 6, the order indexOfWeekday() and getWeekdayName() use; this
     * differs from the Calendar day constants.
     */
    public static final String[] weekdayNames = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * Seconds after midnight from "HH:mm": "07:30" gives 7*3600 + 30*60 = 27000. Parts after the
     * second are ignored, text without a colon gives 0, and non-numeric parts throw
     * NumberFormatException.
     */
    public static int parseTimeOfDaySeconds(final String timeOfDay) {

        final String [] hoursAndMins = timeOfDay.split(":");

        int seconds = 0;

        if(hoursAndMins.length >= 2) {
            seconds = Integer.parseInt(hoursAndMins[0]) * 60 * 60;
            seconds += Integer.parseInt(hoursAndMins[1]) * 60;
        }

        return seconds;
    }

    /**
     * Picks the entry for the device zone in tiers. An entry with the device's raw offset whose
     * name contains the city part of the zone ID returns at once, and so does an entry with
     * another offset but the same ID. Otherwise the result is the first entry whose offset and
     * daylight-saving use both match, else the last offset match, else 0.
     */
    public static int findTimeZoneIndex(final ArrayList<DeviceOption> timeZoneEntries) {

        int firstFound = 0;
        boolean found = false;
        final Calendar cal = new GregorianCalendar();
        final TimeZone tz = cal.getTimeZone();
        
        // Calculate the number of minutes that the device and GMT are off
        final long offsetMins = TimeUnit.SECONDS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS) / 60;

        for(int x=0; x< timeZoneEntries.size(); x++) {

            final DeviceOption entry = timeZoneEntries.get(x);

            if(entry.getOffsetMinutes() == offsetMins) {
                // Remember the latest offset match until one also matches daylight time
                if(!found) {
                    firstFound = x;
                }

                final String timeZoneText = TimeZone.getDefault().getDisplayName();
                final String deviceTimeZoneId = TimeZone.getDefault().getID();
                final String gmtOffset = timeZoneText.split(" ")[0];
                final String[] timeZones = deviceTimeZoneId.split("/");

                if(tz.useDaylightTime() == entry.usesDaylightTime()) {
                    // We have a hit
                    found = true;
                }
                // A zone ID such as "America/Chicago" gives "Chicago" to search for in the entry
                // name. IDs without a slash skip this test, and for IDs with more parts only the
                // second is used.
                if(timeZones.length > 1) {
                    final String deviceTimeZone = timeZones[1];
                    final int deviceTzIndex = entry.getName().indexOf(deviceTimeZone);
                    if (deviceTzIndex >= 0) {
                        // We have a match
                        // So we return our position
                        return x;
                    }
                }
            } else {
                // Fall back to matching the time zone ID directly
                if(tz.getID().equalsIgnoreCase(entry.getTimeZoneId())) {
                    return x;
                }
            }
        }

        return firstFound;
    }

    public static String getDeviceLanguage() {

        String deviceLanguage = Locale.getDefault().getLanguage();
        final List supportedLanguages = Arrays.asList(ApiConstants.languages);
        // Any device language missing from ApiConstants.languages falls back to that list's first
        // entry.
        if(!supportedLanguages.contains(deviceLanguage)) {
            deviceLanguage = (String)supportedLanguages.get(0);
        }

        return deviceLanguage;
    }

    public static String getLocalizedWeekday(final int minutesOfDay) {
        // Negative values give an empty string; 0 and up go to TimeFormatter.formatMinutesOfDay.
        return minutesOfDay > -1 ? TimeFormatter.formatMinutesOfDay(AppServices.getApplication(), minutesOfDay) : "";
    }

    public static String getRelativeDateLabel(final Context context, final Calendar calendar) {

        final String label;

       if(HistoryEvent.isToday(calendar)) {
           label = context.getString(R.string.Today);
       } else if(HistoryEvent.isYesterday(calendar)) {
           label = context.getString(R.string.Yesterday);
       } else {
           label = TimeFormatter.formatDate(context, calendar);
       }

       return label;
    }

    /**
     * Null or empty input gives null, and a string within the length comes back whole. A longer
     * one keeps length - 3 characters plus "...", so "Garage Door" at 8 gives "Garag..."; for such
     * strings the length must be at least 3.
     */
    public static String truncateWithEllipsis(final String str, final int length) {

        String retval = null;

        if(!TextUtils.isEmpty(str)) {
            if(length >= str.length()) {
                retval = str.substring(0, str.length());
            } else if(str.length() > length) {
                retval = str.substring(0, length - 3) + "...";
            }
        }

        return retval;
    }

    public static void updateMenuItemVisibility(final MenuItem menuItem) {
        if(menuItem != null) {
            menuItem.setVisible(AppServices.getAccountManager().hasMenuAccess());
        }
    }

    public static boolean isAppInForeground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1);
        return !services.isEmpty() && !services.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    public static boolean isNavigationAllowed(final NavigationActivity activity, final AccountMember accountMember) {
        final String rootFragment = activity.getCurrentFragmentTag();

        // A places-only member may be on the places fragment only. A management-restricted member
        // may be anywhere except the device and user management fragments. With no member, or any
        // other role, navigation is allowed.
        if(accountMember != null) {
            if(accountMember.getRole().isPlacesOnly()) {
                if(rootFragment.contentEquals("places")) {
                    return true;
                } else {
                    return false;
                }
            } else if(accountMember.getRole().isManagementRestricted()) {
                if(rootFragment.contentEquals("manage_devices") || rootFragment.contentEquals("manage_users")) {
                    return false;
                }
            }
        }

        return true;
    }

    public static int indexOfWeekday(final String weekdayName) {

        for(int x = 0; x < weekdayNames.length; x++) {
            // Case-insensitive; the result is -1 when the name is not in weekdayNames.
            if(weekdayName.equalsIgnoreCase(weekdayNames[x])) {
                return x;
            }
        }

        return -1;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** Input seconds and get formatted hh:mm */
    public static String formatHoursMinutes(final int timeSeconds) {

        // Whole hours and leftover minutes, dropping seconds: 27000 gives "07:30". Hours are not
        // wrapped, so 90000 gives "25:00", and Locale.US keeps the digits ASCII.
        final int hours = (timeSeconds / 60) / 60;
        final int minutes = (timeSeconds / 60) - (hours * 60);
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    public static int getRegionCode() {
        // Locale country NZ maps to 4, AU or an Australasian build environment to 3, and
        // everything else to 1, the same region default AppSettings.load() uses.
        final String country = AppServices.getApplication().getResources().getConfiguration().locale.getCountry();

        if (country.equalsIgnoreCase("NZ")) {
            return 4;
        } else if (country.equalsIgnoreCase("AU") || BuildEnvironment.defaultEnvironment.isAustralasia()) {
            return 3;
        }

        return 1;
    }

    public static String getWeekdayName(final int i) {
        String retval = "";

        // Indexes of 7 or more give an empty string.
        if(i < weekdayNames.length) {
            retval = weekdayNames[i];
        }

        return retval;
    }

    public static String quote(final String str) {
        return "\"" + str + "\"";
    }

    /**
     * Backwards compatibility support for enableV5 false. If enableV5 false, remap replaced strings to valid label.
     */
    public static int remapLegacyLabel(final int label) {

        int newLabel = label;

        // With v5 off, hub and device wording is swapped for the older place and gateway strings.
        // With v5 on, or for any other id, the id comes back unchanged.
        if(!AppServices.getSettingsHelper().isEnableV5()) {

            if(label == R.string.Hubs || label == R.string.Devices) {
                newLabel = R.string.PlacesTabBarLabel;
            } else if(label == R.string.Device_Management) {
                newLabel = R.string.ManagePlacesNavLabel;
            } else if(label == R.string.Hub_Name) {
                newLabel = R.string.Place_Name;
            } else if(label == R.string.Add_a_Hub || label == R.string.Add_New_Hub) {
                newLabel = R.string.AddNewGatewayNavLabel;
            } else if(label == R.string.RemoveHubConfirmMessage) {
                newLabel = R.string.RemoveGatewayConfirmMessage;
            } else if(label == R.string.Hub_Info) {
                newLabel = R.string.GatewayInfoNavLabel;
            }
        }

        return newLabel;
    }

    public static long parseUtcTimestamp(final String utcTimestamp) {
        // Reads "yyyy-MM-dd'T'HH:mm:ss" as UTC to epoch milliseconds. parse(String) ignores
        // trailing text such as fractions or a zone suffix, and unparseable text prints a stack
        // trace and gives 0.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long timestamp = 0L;

        try {
            timestamp = sdf.parse(utcTimestamp).getTime();
        } catch (final ParseException ple) {
            ple.printStackTrace();
        }

        return timestamp;
    }

    public static boolean isAustralasianRegion() {
        final int region = MyqUtils.getRegionCode();
        // 3 and 4 are the NZ-or-AU codes from getRegionCode(), which already checks the build
        // environment too.
        return (region == 3 || region == 4 || BuildEnvironment.defaultEnvironment.isAustralasia());
    }

    public static String getInitials(final String displayName) {
        String initials = "";

        if(!TextUtils.isEmpty(displayName)) {
            // Takes the first letter of the first and last space-separated words: "Front Door
            // Keypad" gives "FK", and a single word gives one letter.
            final String[] nameSplit = displayName.trim().split(" ");

            if(nameSplit.length > 0 && !nameSplit[0].isEmpty()) {
                initials += nameSplit[0].charAt(0);
            }

            if(nameSplit.length > 1 && !nameSplit[nameSplit.length - 1].isEmpty()) {
                initials += nameSplit[nameSplit.length - 1].charAt(0);
            }
        }

        return initials;
    }

    public static int getLanguageResId(final String language) {

        // English is the fallback for null and for any code other than es, de, fr or nl.
        int languageResId = R.string.en;

        if(language != null && !language.equals("en")) {
            if(language.equals("es")) {
                languageResId = R.string.es;
            } else if(language.equals("de")) {
                languageResId = R.string.de;
            } else if(language.equals("fr")) {
                languageResId = R.string.fr;
            } else if(language.equals("nl")) {
                languageResId = R.string.nl;
            }
        }

        return languageResId;
    }

    public static String getDefaultLanguage() {
        return getDeviceLanguage();
    }

    public static String getDefaultTimeZoneId() {
        return getTimeZoneId();
    }

    public static int getSelectedIndex(final ArrayList<DeviceOption> timeZoneEntries) {
        return findTimeZoneIndex(timeZoneEntries);
    }

    /** Display name of a language code, e.g. "de". */
    public static String getLanguageName(final String language) {
        return AppServices.getApplication().getString(getLanguageResId(language));
    }

    public static boolean isDemoMode() {
        return BuildEnvironment.isDemoEnvironment();
    }
}
