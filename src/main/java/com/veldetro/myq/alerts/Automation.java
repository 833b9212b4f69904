/*
 * Models one scheduled automation rule: a name, enabled and alert flags, a time zone, seven
 * weekday flags, a start time in seconds and a list of target device states. It converts the rule
 * to and from two JSON layouts. readJson and toJson use capitalized keys, identify devices by
 * numeric MyQDeviceId and use a single schedule holding all days. readLegacyJson and toLegacyJson
 * use lowercase keys, serial numbers and one schedule per day. Device states are held as
 * upper-cased localized strings and mapped back to fixed keys on write. The constructor and
 * several conversions call AppServices, so its services must be available first.
 */
package com.veldetro.myq.alerts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.adapter.MapSpinnerAdapter;
import com.veldetro.myq.logging.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Automation implements Serializable {

    /**
     * Wire state keys. Position i must match position i of getLocalizedStates, since both
     * conversions translate by index.
     */
    private final static String[] stateKeys = {"open", "close", "turnon", "turnoff", "home", "away"};

    private String id;
    private String name;
    private boolean enabled;
    private boolean emailAlert;
    private boolean pushNotify;
    private String timeZone;
    /**
     * Index 0 is the day shown as "M" in dayNames and index 6 the one shown as "Su"; formatDays
     * and the JSON writers rely on that order.
     */
    private boolean[] daysOfWeek;
    private String label;
    /**
     * Seconds into the day, as parsed by MyqUtils.parseTimeOfDaySeconds and turned back into text
     * by formatHoursMinutes.
     */
    private int      startTime;
    private List<DeviceState> deviceStates;
    /**
     * Taken from the account manager at construction and overridden by setAccountId; none of the
     * JSON methods here writes it.
     */
    private String accountId;

    public Automation() {
        // New automations start with every day selected, though the label stays empty until
        // setDaysOfWeek or a read updates it.
        initialize(true);
    }

    /**
     * timeZone is not set here, so it stays null until set or read, and the JSON writers then fall
     * back to the account's time zone.
     */
    private void initialize(boolean state) {
        this.id = "";
        this.name = "";
        this.startTime = 0;
        this.pushNotify = false;
        this.emailAlert = false;
        this.enabled = true;
        this.label = "";
        deviceStates = new ArrayList<>();
        daysOfWeek = new boolean[7];
        this.accountId = AppServices.getAccountManager().getAccountId();
        setAllDays(state);
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    private void setAllDays(boolean dayState) {
        for( int i = 0; i < 7; i++ ) {
            daysOfWeek[i] = dayState;
        }
    }

    /**
     * Keeps at most one state per serial number. A case-insensitive match is removed and the new
     * state appended, so replacing a device moves it to the end of the list.
     */
    public void addDeviceState(DeviceState deviceState) {
        DeviceState existing = findDeviceState(deviceState.getSerialNumber());
        if(existing != null) {
            deviceStates.remove(existing);
        }
        deviceStates.add(deviceState);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Looks up the resources on every call, so the strings come from the app's current resources.
     */
    private String[] getLocalizedStates() {
        Resources appResources = AppServices.getApplication().getApplicationContext().getResources();
        return new String[] {appResources.getString(R.string.To_Open),
        appResources.getString(R.string.To_Close),
        appResources.getString(R.string.To_On),
        appResources.getString(R.string.To_Off),
        appResources.getString(R.string.NestHome),
        appResources.getString(R.string.NestAway)};
    }
    
    /**
     * Reverses toLocalizedState. equalsIgnoreCase lets the upper-cased stored text match the
     * resource string, e.g. the upper-cased To_Close string maps back to index 1, "close". Text
     * that matches nothing yields an empty key.
     */
    private String toStateKey(String localizedKey) {
        String stateKey = "";
        String[] localized = getLocalizedStates();
        for( int i = 0; i < localized.length; i++) {
            if( localized[i].equalsIgnoreCase(localizedKey)) {
                stateKey = stateKeys[i];
                break;
            }
        }
        return stateKey;
    }

    /**
     * A key that matches nothing gives an empty string; a match is upper-cased with the default
     * locale for display.
     */
    private String toLocalizedState(String stateKey) {
        String localized = "";
        String[] localizedStates = getLocalizedStates();
        for(int i = 0; i < stateKeys.length; i++ ) {
            if(stateKeys[i].equalsIgnoreCase(stateKey)) {
                localized = localizedStates[i].toUpperCase(Locale.getDefault());
                break;
            }
        }
        return localized;
    }

    /**
     * Clears the day flags first so that only days listed in schedules end up set. Alert flags are
     * only switched on, and device states are appended to the current list. A JSONException is
     * logged and ends parsing, leaving the fields read before it in place.
     */
    public void readLegacyJson(JSONObject automation) {

        setAllDays(false);

        try {
            // Locale.US keeps the lower-casing fixed; in a Turkish default locale "I" would not
            // lower to "i" and the key would not match.
            this.id = automation.getString("Id".toLowerCase(Locale.US));
            this.name = automation.getString("Name".toLowerCase(Locale.US));
            this.enabled = automation.getBoolean("is_enabled");
            this.timeZone = automation.getString("timezone");
            JSONArray notifications = automation.getJSONArray("notification_types");
            for( int i = 0; i < notifications.length(); i++) {
                String notification = notifications.getString(i);
                if(notification.equalsIgnoreCase("email")) {
                    this.emailAlert = true;
                } else if(notification.equalsIgnoreCase("push_notification")) {
                    this.pushNotify = true;
                }
            }
            JSONArray jsonDeviceStates = automation.getJSONArray("device_states");
            for( int i = 0; i < jsonDeviceStates.length(); i++ ){
                JSONObject jsonDeviceState = (JSONObject) jsonDeviceStates.get(i);
                DeviceState deviceState = new DeviceState();
                deviceState.setSerialNumber(jsonDeviceState.getString("serial_number"));
                deviceState.setState(toLocalizedState(jsonDeviceState.getString("State".toLowerCase(Locale.US))));
                deviceStates.add(deviceState);
                // A device missing from the device manager surfaces as a NullPointerException and
                // is ignored, leaving the state's name empty.
                try {
                    Device device = AppServices.getDeviceManager().getBySerialNumber(deviceState.getSerialNumber());
                    Context context = AppServices.getApplication().getApplicationContext();
                    deviceState.setName(device.getDisplayName(context));
                } catch( NullPointerException ignored) { }
            }

            JSONArray schedules = automation.getJSONArray("Schedules".toLowerCase(Locale.US));
            if(schedules.length() > 0) {
                // Every schedule entry writes startTime, so the last entry's start_time wins. Each
                // entry's day, when recognized, switches on one flag.
                for( int i = 0; i < schedules.length(); i++) {
                    JSONObject schedule = (JSONObject) schedules.get(i);
                    String timeString = schedule.getString("start_time");
                    this.startTime = MyqUtils.parseTimeOfDaySeconds(timeString);

                    int daysOfWeekIndex = MyqUtils.indexOfWeekday(schedule.getString("day"));
                    if( daysOfWeekIndex > -1 ) {
                        daysOfWeek[daysOfWeekIndex] = true;
                    }
                }
                // The label is refreshed only when schedules is non-empty; otherwise it keeps its
                // earlier value.
                String label = formatDays(daysOfWeek);
                setLabel(label);
            }

        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

    }

    /**
     * Joins the short names of the set days with ", ", e.g.
     * {true,false,true,false,false,false,true} gives "M, W, Su". No set days gives an empty
     * string.
     */
    public static String formatDays(boolean[] daysOfWeek) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < daysOfWeek.length; i++ ) {
            if( daysOfWeek[i]) {
                if( sb.length() == 0) {
                    sb.append(dayNames[i]);
                } else {
                    sb.append(", ").append(dayNames[i]);
                }
            }
        }
        return sb.toString();
    }

    private static final String[] dayNames = {"M", "T", "W", "Th", "F", "Sa", "Su"};

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the caller's array itself, so later changes to that array alter this automation. The
     * label is recomputed.
     */
    public void setDaysOfWeek(boolean[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
        String label = formatDays(this.daysOfWeek);
        setLabel(label);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getName() {
        return this.name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Works like readLegacyJson on the capitalized layout. Each device is identified by
     * MyQDeviceId, and its name and serial number come from the device manager.
     */
    public void readJson(JSONObject automation) {

        setAllDays(false);

        try {
            this.id = automation.getString("Id");
            this.name = automation.getString("Name");
            this.enabled = automation.getBoolean("Enabled");
            this.emailAlert = automation.getBoolean("EmailAlert");
            this.pushNotify = automation.getBoolean("PushNotify");
            this.timeZone = automation.getString("TimeZoneId");
            JSONArray jsonDeviceStates = automation.getJSONArray("DeviceStates");
            for( int i = 0; i < jsonDeviceStates.length(); i++ ){
                JSONObject jsonDeviceState = (JSONObject) jsonDeviceStates.get(i);
                DeviceState deviceState = new DeviceState();
                deviceState.setDeviceId(jsonDeviceState.getInt("MyQDeviceId"));
                deviceState.setState(toLocalizedState(jsonDeviceState.getString("State")));
                deviceStates.add(deviceState);
                // If the device is not known, the NullPointerException is swallowed and the state
                // keeps an empty name and a null serial number.
                try {
                    Device device = AppServices.getDeviceManager().getByMyQDeviceId(deviceState.getDeviceId());
                    deviceState.setName(device.getDisplayName(AppServices.getApplication().getApplicationContext()));
                    deviceState.setSerialNumber(device.getConnectServerDeviceId());
                } catch( NullPointerException ignored) { }
            }

            JSONArray schedules = automation.getJSONArray("Schedules");
            if(schedules.length() > 0) {
                // Only the first schedule is read. It supplies the days and the start time, and
                // its Enabled overrides the top-level Enabled read above.
                JSONObject schedule = (JSONObject) schedules.get(0);
                JSONArray jsonDaysOfWeek = schedule.getJSONArray("DaysOfWeek");
                for( int i = 0; i < jsonDaysOfWeek.length(); i++) {
                    int daysOfWeekIndex = MyqUtils.indexOfWeekday((String) jsonDaysOfWeek.get(i));
                    if( daysOfWeekIndex > -1 ) {
                        daysOfWeek[daysOfWeekIndex] = true;
                    }
                }
                String label = formatDays(daysOfWeek);
                setLabel(label);
                String timeString = schedule.getString("TimeOfDay");
                this.startTime = MyqUtils.parseTimeOfDaySeconds(timeString);
                this.enabled = schedule.getBoolean("Enabled");
            }

        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

    }

    public void setPushNotify(boolean pushNotify) {
        this.pushNotify = pushNotify;
    }

    public int getStartTime() {
        return this.startTime;
    }

    /**
     * Writes into the caller's object and returns it. The Id is left out while empty, so an
     * unsaved automation carries no id. TimeZoneId is sent as an integer. The stored time zone, or
     * the account's with its DST suffix stripped, must therefore be numeric text, or
     * Integer.parseInt throws NumberFormatException.
     */
    public JSONObject toJson(JSONObject notification) throws JSONException {

        if(!TextUtils.isEmpty(this.id)) {
            notification.put("Id", id);
        }
        notification.put("Name", name);
        notification.put("Enabled", enabled);
        notification.put("EmailAlert", emailAlert);
        notification.put("PushNotify", pushNotify);
        if(TextUtils.isEmpty(this.timeZone)) {
            String tzStrip = AppServices.getAccountManager().getAccountInfo().getTimeZoneId();
            notification.put("TimeZoneId", Integer.parseInt(MapSpinnerAdapter.stripDstSuffix(tzStrip)));
        } else {
            notification.put("TimeZoneId", Integer.parseInt(this.timeZone));
        }
        JSONArray jsonDeviceStates = new JSONArray();
        for( DeviceState deviceState : deviceStates) {
            JSONObject jsonDeviceState = new JSONObject();
            // The state goes back to its fixed key, and the device id is sent as a string.
            jsonDeviceState.put("State", toStateKey(deviceState.getState()));
            jsonDeviceState.put("MyQDeviceId", String.valueOf(deviceState.getDeviceId()));
            jsonDeviceStates.put(jsonDeviceState);
        }
        notification.put("DeviceStates", jsonDeviceStates);
        // A single schedule carries every selected day, the start time as hours and minutes, and
        // the same enabled flag as the top level.
        JSONArray schedules = new JSONArray();
        JSONObject schedule = new JSONObject();
        JSONArray daysOfWeekJson = new JSONArray();
        for( int i = 0; i < daysOfWeek.length; i++) {
            if(daysOfWeek[i]) {
                String dayString = MyqUtils.getWeekdayName(i);
                daysOfWeekJson.put(dayString);
            }
        }
        schedule.put("DaysOfWeek", daysOfWeekJson);
        String timeOfDay = MyqUtils.formatHoursMinutes(startTime);
        schedule.put("TimeOfDay", timeOfDay);
        schedule.put("Enabled", enabled);
        schedules.put(schedule);
        notification.put("Schedules", schedules);
        return notification;
    }

    public void setTimeZone(String timeZoneValue) {
        this.timeZone = timeZoneValue;
    }

    public void setEmailAlert(boolean emailAlert) {
        this.emailAlert = emailAlert;
    }

    /**
     * Mirrors readLegacyJson. Enabled alerts become entries of notification_types, and the time
     * zone is sent as text without stripping. Devices are identified by serial number, and each
     * selected day gets its own schedule with the same start_time. No selected days gives an empty
     * schedules array.
     */
    public JSONObject toLegacyJson(JSONObject notification) throws JSONException {

        if(!TextUtils.isEmpty(this.id)) {
            notification.put("Id".toLowerCase(Locale.US), id);
        }
        notification.put("Name".toLowerCase(Locale.US), name);
        notification.put("is_enabled", enabled);
        JSONArray notificationTypes = new JSONArray();
        if(this.emailAlert) {
            notificationTypes.put("email");
        }
        if( this.pushNotify) {
            notificationTypes.put("push_notification");
        }
        notification.put("notification_types", notificationTypes);
        if(TextUtils.isEmpty(this.timeZone)) {
            String tzStrip = AppServices.getAccountManager().getAccountInfo().getTimeZoneId();
            notification.put("timezone", tzStrip);
        } else {
            notification.put("timezone", this.timeZone);
        }
        JSONArray jsonDeviceStates = new JSONArray();
        for( DeviceState deviceState : deviceStates) {
            JSONObject jsonDeviceState = new JSONObject();
            jsonDeviceState.put("State".toLowerCase(Locale.US), toStateKey(deviceState.getState()));
            jsonDeviceState.put("serial_number", deviceState.getSerialNumber());
            jsonDeviceStates.put(jsonDeviceState);
        }
        notification.put("device_states", jsonDeviceStates);
        JSONArray schedules = new JSONArray();
        String timeOfDay = MyqUtils.formatHoursMinutes(startTime);
        for( int i = 0; i < daysOfWeek.length; i++) {
            if( daysOfWeek[i]) {
                JSONObject schedule = new JSONObject();
                schedule.put("start_time", timeOfDay);
                String dayOfWeek = MyqUtils.getWeekdayName(i);
                schedule.put("day", dayOfWeek);
                schedules.put(schedule);
            }
        }
        notification.put("Schedules".toLowerCase(Locale.US), schedules);
        return notification;
    }

    public boolean isPushNotify() {
        return pushNotify;
    }

    /**
     * Matches serial numbers case-sensitively through contentEquals.
     */
    public boolean hasDeviceState(String serialNumber) {
        boolean has = false;
        for( DeviceState state : deviceStates) {
            if(state.getSerialNumber().contentEquals(serialNumber)) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Returns the first state whose serial number equals the argument ignoring case, or null when
     * none does.
     */
    public DeviceState findDeviceState(String serialNumber) {
        DeviceState deviceState = null;
        for( DeviceState state : deviceStates ) {
            if( state.getSerialNumber().equalsIgnoreCase(serialNumber)) {
                deviceState = state;
                break;
            }
        }
        return deviceState;
    }

    public boolean isEmailAlert() {
        return emailAlert;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Does nothing when no state has that serial number.
     */
    public void removeDeviceState(String serialNumber) {
        DeviceState deviceState = findDeviceState(serialNumber);
        if(deviceState != null) {
           deviceStates.remove(deviceState);
        }
    }

    public String getId() {
        return id;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Returns the internal array rather than a copy, so a caller's changes act on this automation.
     */
    public boolean[] getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
     * The live list is returned, so adding or removing through it skips the serial-number check in
     * addDeviceState.
     */
    public List<DeviceState> getDeviceStates() {
        return deviceStates;
    }

    /**
     * One device target of the automation: its numeric id, serial number, display name and
     * localized state string.
     */
    public static class DeviceState implements Serializable, Cloneable {

        private String serialNumber;
        private int deviceId = 0;
        private String name = "";
        private String state = "";

        public int getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(int deviceId) {
            this.deviceId = deviceId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        /**
         * Builds a new instance field by field rather than through Object.clone, so no
         * CloneNotSupportedException can arise.
         */
        @Override
        public Object clone() {
            DeviceState clone = new DeviceState();
            clone.setDeviceId(deviceId);
            clone.setName(this.name);
            clone.setState(this.state);
            clone.setSerialNumber(this.serialNumber);
            return clone;
        }

        /**
         * Two states are equal when id, serial number, name and state all match. A null serial
         * number on the other side makes them unequal.
         */
        @Override
        public boolean equals(Object obj) {

            boolean equals = false;

            if( !(obj instanceof DeviceState)) {
                return false;
            }

            if( obj == this ) {
                equals = true;
            } else {
                final DeviceState rhs = (DeviceState) obj;
                equals = rhs.deviceId ==  this.deviceId &&
                        rhs.getSerialNumber() != null && rhs.getSerialNumber().equals(this.serialNumber) &&
                        this.name.equals(rhs.name) && this.state.equals(rhs.state);
            }

            return equals;
        }

        /**
         * Hashes the joined serial, state and name, leaving out deviceId; equal objects still get
         * equal hashes. A null serial joins as the text "null".
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(this.serialNumber + this.state + this.name);
        }
    }

}
