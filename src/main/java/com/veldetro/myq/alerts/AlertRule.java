/*
 * Holds one notification rule for a device and converts it to and from two JSON shapes. The legacy
 * shape uses action-state strings, times in 100 ns ticks and a day-letter string. The newer shape
 * uses event names, a per-day schedule and delivery type names. Constructors call initDefaults
 * first so every field starts set, then copy identity fields from a device when one is given. The
 * from*Json methods overwrite state in place and look up the Device by the stored serial to fill
 * type and camera zones, skipping that part when no device matches. The days array and the
 * daysOfWeek string encode the same schedule separately and agree only where a method copies one
 * into the other.
 */
package com.veldetro.myq.alerts;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.logging.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertRule implements Serializable {

    /**
     * -1 marks a rule without a server id; toLegacyJson omits RuleId unless the value is zero or
     * more.
     */
    private int ruleId;
    private String displayName;
    private String deviceDesc;
    private String deviceName;
    private String deviceSerial;
    private int deviceType;
    private int deviceId;
    private boolean notifyOpened;
    private boolean notifyClosed;
    private boolean notifyStopped;
    /**
     * fromLegacyJson sets this to null when DurationSeconds is missing, and getDelayMinutes
     * reports that null as 0.
     */
    private Integer delayMinutes; // null or 0 means no delay
    private boolean allDay;
    /**
     * Seconds since midnight. The default end is 86399, the last second of the day. The legacy
     * all-day end is 86400, and the notification format's all-day end is 86340 (23:59).
     */
    private int startSeconds;
    private int endSeconds;
    /**
     * One letter per day in the order M T W R F S U; setDaysOfWeek lowercases unselected days, and
     * parseDaysOfWeek, which matches uppercase only, reads those as off.
     */
    private String daysOfWeek;
    private boolean notifyEmail;
    private boolean notifyPush;
    private boolean enabled;
    /**
     * parseDaysOfWeek fills index i from the i-th letter of MTWRFSU; toNotificationJson and
     * isEveryDay read this array rather than daysOfWeek.
     */
    private boolean[] days;
    /**
     * Sent as the target of the single DeviceActions entry in toLegacyJson; -1 after initDefaults.
     */
    private int actionDeviceId;
    private String attributeValue;
    /**
     * Filled by fromNotificationJson; toNotificationJson does not write it back into the payload.
     */
    private String alertId;

    public AlertRule()
    {
        initDefaults();
    }

    /**
     * deviceName receives the device's serial number and deviceSerial its connect-server id, which
     * is the key every later Device lookup uses; a null device leaves the empty defaults.
     */
    public AlertRule(Device device)
    {
        initDefaults();
        if (device != null) {
            this.deviceDesc = device.getStringAttribute("desc", "Light");
            this.deviceName = device.getSerialNumber();
            this.deviceSerial = device.getConnectServerDeviceId();
            this.deviceType = device.getDeviceTypeId();
            this.deviceId = device.getMyQDeviceId();
        }
    }

    public AlertRule(String deviceDesc, String deviceName, String deviceSerial, int deviceId, int deviceType)
    {
        initDefaults();
        this.deviceDesc = deviceDesc;
        this.deviceName = deviceName;
        this.deviceSerial = deviceSerial;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    /**
     * Produces an enabled, all-day, every-day rule with no events and no delivery channels; days
     * must be allocated before fillDays, which writes into the existing array.
     */
    private void initDefaults()
    {
        ruleId = -1;
        displayName = "";
        deviceDesc = "";
        deviceName = "";
        deviceSerial = "";
        deviceType = 0;
        deviceId = 0;
        notifyOpened = false;
        notifyClosed = false;
        notifyStopped = false;
        delayMinutes = 0;
        allDay = true;
        startSeconds = 0;
        endSeconds = 86399;
        daysOfWeek = "MTWRFSU";
        notifyEmail = false;
        notifyPush = false;
        enabled = true;
        actionDeviceId = -1;
        attributeValue = "";
        alertId = "";
        days = new boolean[7];
        fillDays(true);
    }

    /**
     * Builds the legacy ActionStates string with one term per selected event, joined by '|', in
     * the order closed, opened, stopped. A rule of type other than 3 and 7 with closed and stopped
     * gives '== 2|== 3'; with nothing selected the result is empty.
     */
    private String buildActionStates()
    {
        StringBuilder sb = new StringBuilder();
        // The separator starts empty so the first term written gets no leading '|'.
        String c = "";

        if (notifyClosed) {
            sb.append(deviceType == 3 ?
                    "== 0" : // Lamp off
                    "== 2");

            c = "|";
        }

        if (notifyOpened) {
            sb.append(c);
            sb.append(deviceType == 7 ?
                    "== 9" :    // Any light on
                    "== 1");    // Door open
            c = "|";
        }

        if (notifyStopped) {
            sb.append(c);
            sb.append("== 3"); // Action: stop
        }

        return sb.toString();
    }

    /**
     * Event names depend on the device kind, so with no device matching deviceSerial the array is
     * empty even if flags are set. An opened flag on a device that is not a light, door, sensor or
     * camera adds nothing.
     */
    private JSONArray buildNotificationEvents() {
        JSONArray toReturn = new JSONArray();
        Device device = Device.getByConnectServerId(this.deviceSerial);
        if (device == null) return toReturn;

        if (notifyOpened) {
            if (device.isLight()) {
                toReturn.put("on");
            } else if (device.isDoorDevice()) {
                toReturn.put("open");
            } else if (device.isSensorDevice() || device.isCamera()) {
                toReturn.put("motion_detected");
            }
        }

        if (notifyClosed) {
            // Every non-light device, sensors and cameras included, reports 'closed'.
            toReturn.put(device.isLight() ? "off" : "closed");
        }

        if (notifyStopped) {
            toReturn.put("stopped");
        }

        return toReturn;
    }

    private void fillDays(boolean val) {
        for (int i = 0; i < 7; i++) {
            days[i] = val;
        }
    }

    /**
     * Builds the newer notification payload, the reverse of fromNotificationJson: event names,
     * details with serial, delay, optional camera zones and schedule, then delivery types.
     */
    public JSONObject toNotificationJson() throws JSONException {
        JSONObject toReturn = new JSONObject();
        toReturn.put("display_name", this.displayName);
        toReturn.put("is_enabled", this.enabled);
        toReturn.put("notification_events", this.buildNotificationEvents());

        JSONObject detailsObject = new JSONObject();
        detailsObject.put("device_serial_number", this.deviceSerial);
        detailsObject.put("notification_delay_minutes",
                this.getDelayMinutes());
        Device device = Device.getByConnectServerId(this.deviceSerial);
        // Only cameras get a zone list; it holds the ids of active zones, and a null zone list
        // still produces an empty array.
        if (device != null && device.isCamera()) {
            NestCamera nestCam = (NestCamera)device;
            JSONArray zonesJson = new JSONArray();
            List<NestCamera.Zone> zones = nestCam.getZones();
            if (zones != null) {
                for (NestCamera.Zone zone : zones) {
                    if (zone.isActive()) {
                        zonesJson.put(zone.getId());
                    }
                }
            }
            detailsObject.put("nest_zones", zonesJson);
        }

        String startTime;
        String endTime;
        // fillDays mutates this rule, so after an all-day export days stays all true. All seven
        // entries then go out as 00:00 to 23:59.
        if (this.allDay) {
            startTime = "00:00";
            endTime = "23:59";
            this.fillDays(true);
        } else {
            startTime = MyqUtils.formatHoursMinutes(this.startSeconds);
            endTime = MyqUtils.formatHoursMinutes(this.endSeconds);
        }
        JSONArray scheduleArray = new JSONArray();
        // Only days set to true produce an entry, so a timed rule with no days selected sends an
        // empty schedule.
        for (int i = 0; i < this.days.length; i ++) {
            if (this.days[i]) {
                JSONObject dayRange = new JSONObject();
                dayRange.put("start_time", startTime);
                dayRange.put("end_time", endTime);
                dayRange.put("day", MyqUtils.getWeekdayName(i));
                scheduleArray.put(dayRange);
            }
        }

        detailsObject.put("schedule", scheduleArray);
        toReturn.put("details", detailsObject);

        JSONArray typesList = new JSONArray();
        if (this.notifyPush) {
            typesList.put("push_notification");
        }
        if (this.notifyEmail) {
            typesList.put("Email");
        }
        toReturn.put("notification_types", typesList);

        return toReturn;
    }

    /**
     * A NullPointerException, such as from no device matching the serial, is caught and turned
     * into an empty label.
     */
    public String getDeviceLabel() {
        try {
            Device device = Device.getByConnectServerId(this.getDeviceSerial());
            return device.getDisplayName(AppServices.getApplication());
        }
        catch (NullPointerException ex) {
            return "";
        }
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDelayMinutes(Integer delayMinutes) {
        this.delayMinutes = delayMinutes;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Reads a legacy rule in place. Each field group has its own try, so a missing key only sets
     * that group to a fallback and the parse goes on. days is cleared first and later replaced
     * from the DaysOfWeek string.
     */
    public void fromLegacyJson(JSONObject jsonObject) {
        fillDays(false);
        try {
            this.ruleId = jsonObject.getInt("RuleId");
            this.displayName = jsonObject.getString("DisplayName");
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.ruleId = -1;
            this.displayName = "";
        }

        // A missing device id key builds a placeholder device of type 3 so the identity fields
        // still get values. A lookup that yields null leaves the identity fields as they were.
        Device device = null;
        try {
            device = AppServices.getDeviceManager().
                    getByMyQDeviceId(jsonObject.getInt("MyQDeviceId"));
        } catch (JSONException ex) {
            device = new Device();
            device.setSerialNumber("Device name unavailable");
            device.setName("Lamp");
            device.setDeviceTypeId(3);
        }
        if (device != null) {
            this.deviceDesc = device.getStringAttribute("desc", "Light");
            this.deviceName = device.getSerialNumber();
            this.deviceSerial = device.getConnectServerDeviceId();
            this.deviceType = device.getDeviceTypeId();
            this.deviceId = device.getMyQDeviceId();
        }

        try {
            String actionStates = jsonObject.getString("ActionStates");
            // Matching is by digit anywhere in the string, mirroring the codes buildActionStates
            // writes. For example '== 2|== 3' sets closed and stopped.
            this.notifyOpened = actionStates.contains("1") || actionStates.contains("9");
            this.notifyClosed = actionStates.contains("0") || actionStates.contains("2");
            this.notifyStopped = actionStates.contains("3");
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.notifyOpened = false;
            this.notifyClosed = false;
        }

        try {
            int durationSeconds = jsonObject.getInt("DurationSeconds");
            // Integer division keeps whole minutes: 150 seconds become 2, and anything under 60
            // becomes 0.
            this.delayMinutes = durationSeconds == 0 ? 0 : durationSeconds / 60;
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.delayMinutes = null;
        }

        // Ticks are 100 ns units
        try {
            // Dividing by 10,000,000 turns ticks into seconds: 360,000,000,000 ticks give 36000
            // seconds (10:00).
            this.startSeconds = (int)(jsonObject.getLong("FromTimeTicks") / 10000000L);
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.startSeconds = 0;
        }

        try {
            this.endSeconds = (int)(jsonObject.getLong("ToTimeTicks") / 10000000L);
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.endSeconds = 0;
        }

        try {
            this.daysOfWeek = jsonObject.getString("DaysOfWeek");
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.daysOfWeek = "MTWRFSU";
        }
        this.days = this.parseDaysOfWeek();

        // Legacy all-day means 0 to 86400 seconds on all seven days; endSeconds is then lowered to
        // 86399 to match the initDefaults value.
        this.allDay = this.startSeconds == 0 &&
                this.endSeconds == 86400 &&
                this.daysOfWeek.equals("MTWRFSU");

        if (this.allDay) {
            this.endSeconds -= 1;
        }

        try {
            JSONArray actionsArray = jsonObject.getJSONArray("Actions");
            for (int i = 0; i < actionsArray.length(); i++) {
                // Unknown action names are ignored, and the flags are only ever set true here, so
                // values already on the object stay set.
                String action = (String)actionsArray.get(i);
                if (action.equals("Alert")) this.notifyPush = true;
                else if (action.equals("Email")) this.notifyEmail = true;

            }
        }
        catch (JSONException ex) {
            Log.d("Alert", ex.getLocalizedMessage());
            this.notifyEmail = false;
            this.notifyPush = false;
        }

    }

    /**
     * Only a true argument resets the delay to 0; false leaves it unchanged.
     */
    public void clearDelay(boolean b) {
        if (b) this.delayMinutes = 0;
    }

    /**
     * Writes only the string; the days array is not touched. days needs at least seven entries:
     * {true,false,true,true,true,false,false} gives 'MtWRFsu'.
     */
    public void setDaysOfWeek(boolean[] days) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i ++) {
            char c = "MTWRFSU".charAt(i);
            if (!days[i]) c = Character.toLowerCase(c);
            sb.append(c);
        }
        this.daysOfWeek = sb.toString();
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setStartSeconds(int startSeconds) {
        this.startSeconds = startSeconds;
    }

    public void setAlertId(String id) {
        this.alertId = id;
    }

    /**
     * Reads the newer format in place inside one try, so the first missing key stops the parse.
     * The stack trace is logged, and fields read so far keep their new values. Events match
     * case-insensitively, with motion_detected folded into the opened flag as
     * buildNotificationEvents does.
     */
    public void fromNotificationJson(JSONObject jsonObject) {
        fillDays(false);
        try {
            this.alertId = jsonObject.getString("id");
            this.displayName = jsonObject.getString("display_name");
            this.enabled = jsonObject.getBoolean("is_enabled");
            JSONArray events = jsonObject.getJSONArray("notification_events");
            for (int i = 0; i < events.length(); i++) {
                String event = events.getString(i);
                if (event.equalsIgnoreCase("open") || event.equalsIgnoreCase("on")
                        || event.equalsIgnoreCase("motion_detected")) {
                    this.notifyOpened = true;
                }
                if (event.equalsIgnoreCase("closed") || event.equalsIgnoreCase("off")) {
                    this.notifyClosed = true;
                }
                if (event.equalsIgnoreCase("stopped")) {
                    this.notifyStopped = true;
                }
            }

            JSONArray notificationTypes = jsonObject.getJSONArray("notification_types");
            for (int i = 0; i < notificationTypes.length(); i++) {
                String notification = notificationTypes.getString(i);
                if (notification.equalsIgnoreCase("push_notification")) {
                    this.notifyPush = true;
                }
                if (notification.equalsIgnoreCase("Email")) {
                    this.notifyEmail = true;
                }
            }

            JSONObject details = jsonObject.getJSONObject("details");
            this.delayMinutes = details.getInt("notification_delay_minutes");
            this.deviceSerial = details.getString("device_serial_number");
            // The device lookup supplies deviceType; for cameras it also sets notifications to
            // match enabled and marks each listed zone active. Zones not listed are not switched
            // off here.
            Device device = Device.getByConnectServerId(deviceSerial);
            if (device != null) {
                this.setDeviceType(device.getDeviceTypeId());
                if (device.isCamera()) {
                    NestCamera camera = (NestCamera)device;
                    camera.setNotificationsOn(enabled);
                    JSONArray cameraZones = details.getJSONArray("nest_zones");
                    for (int i = 0; i < cameraZones.length(); i ++) {
                        NestCamera.Zone cameraZone = new NestCamera.Zone();
                        cameraZone.setId(cameraZones.getString(i));
                        cameraZone.setActive(true);
                        camera.findZoneById(cameraZone.getId()).setActive(true);
                    }
                }
            }
            // Each entry overwrites startSeconds and endSeconds, so the last entry's times win
            // while only the day flags accumulate; a day name with index -1 is skipped.
            JSONArray schedule = details.getJSONArray("schedule");
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject dayRange = schedule.getJSONObject(i);
                String start = dayRange.getString("start_time");
                String end = dayRange.getString("end_time");
                String day = dayRange.getString("day");

                startSeconds = MyqUtils.parseTimeOfDaySeconds(start);
                endSeconds = MyqUtils.parseTimeOfDaySeconds(end);
                int dayIndex = MyqUtils.indexOfWeekday(day);
                if (dayIndex > -1) {
                    this.days[dayIndex] = true;
                }
            }
            // All-day is recognised as 0 to 86340 seconds (23:59, the end toNotificationJson
            // writes) on every day.
            this.allDay = false;
            if (startSeconds == 0 &&
                    endSeconds == 86340 &&
                    isEveryDay()) {
                this.allDay = true;
            }
        } catch (Exception ex) {
            AppLog.log(AppLog.LogLevel.ERROR, Log.getStackTraceString(ex));
        }
    }

    public void setAllDay(boolean b) {
        this.allDay = b;
    }

    public void setDays(boolean[] d) {
        this.days = d;
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public void setEndSeconds(int endSeconds) {
        this.endSeconds = endSeconds;
    }

    public void setNotifyOpened(boolean b) {
        this.notifyOpened = b;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public void setRuleId(int i) {
        this.ruleId = i;
    }

    public void setNotifyClosed(boolean b) {
        this.notifyClosed = b;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setNotifyStopped(boolean b) {
        this.notifyStopped = b;
    }

    /**
     * Turns on opened, closed and push for a rule named Default with no delay; stopped, email and
     * the schedule keep their values.
     */
    public void setDefaults() {
        this.delayMinutes = 0;
        this.enabled = true;
        this.notifyOpened = true;
        this.notifyClosed = true;
        this.notifyPush = true;
        this.displayName = "Default";
    }

    public void setNotifyEmail(boolean b) {
        this.notifyEmail = b;
    }

    /**
     * Builds the legacy payload, the reverse of fromLegacyJson. A device type without a listed
     * attribute id falls back to 56 and logs a debug line.
     */
    public JSONObject toLegacyJson() throws JSONException {

        JSONObject toReturn = new JSONObject();
        if (ruleId >= 0) toReturn.put("RuleId", ruleId);
        toReturn.put("DisplayName", this.displayName);
        toReturn.put("MyQDeviceId", this.deviceId);
        // State attribute id by device type
        if (this.deviceType == 3) {
            toReturn.put("MyQDeviceTypeAttributeId", 8);
        } else if (this.deviceType == 2) {
            toReturn.put("MyQDeviceTypeAttributeId", 56);
        } else if (this.deviceType == 5) {
            toReturn.put("MyQDeviceTypeAttributeId", 66);
        } else if (this.deviceType == 7) {
            toReturn.put("MyQDeviceTypeAttributeId", 118);
        } else if (this.deviceType == 9) {
            toReturn.put("MyQDeviceTypeAttributeId", 154);
        } else if (this.deviceType == 17) {
            toReturn.put("MyQDeviceTypeAttributeId", 322);
        } else {
            Log.d("Alert", "Can't find MyQDeviceTypeAttributeId");
            toReturn.put("MyQDeviceTypeAttributeId", 56);
        }

        toReturn.put("ActionStates", this.buildActionStates());
        // A null delay counts as 0 through getDelayMinutes.
        toReturn.put("DurationSeconds", getDelayMinutes() * 60);
        String days = "MTWRFSU";
        // All-day sends 0 to 864,000,000,000 ticks (86400 s times 10,000,000) and all seven
        // letters, ignoring the stored times and daysOfWeek. Otherwise daysOfWeek is sent as
        // stored, lowercase letters included.
        if (allDay) {
            toReturn.put("FromTimeTicks", 0);
            toReturn.put("ToTimeTicks", 864000000000L);
        }
        else {
            // The long multiplier keeps the product out of int range trouble: 86399 s gives
            // 863,990,000,000 ticks.
            toReturn.put("FromTimeTicks", startSeconds * 10000000L);
            toReturn.put("ToTimeTicks", endSeconds * 10000000L);
            days = this.getDaysOfWeek();
        }
        toReturn.put("DaysOfWeek", days);

        // Exactly one device action entry is sent, built from actionDeviceId and attributeValue.
        JSONObject deviceAction = new JSONObject();
        deviceAction.put("AttributValue", this.attributeValue);
        deviceAction.put("MyQDeviceTypeAttributeId", 170);
        deviceAction.put("MyQDeviceId", this.actionDeviceId);
        JSONArray deviceActions = new JSONArray();
        deviceActions.put(deviceAction);
        toReturn.put("DeviceActions", deviceActions);

        JSONArray actions = new JSONArray();
        if (notifyPush) {
            actions.put("Alert");
        }
        if (notifyEmail) {
            actions.put("Email");
        }
        toReturn.put("Actions", actions);

        return toReturn;
    }

    public void setNotifyPush(boolean b) {
        this.notifyPush = b;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    /**
     * Treats null and 0 alike, consistent with getDelayMinutes.
     */
    public boolean isNoDelay() {
        return this.delayMinutes == null || this.delayMinutes == 0;
    }

    public int getDelayMinutes() {
        if (this.delayMinutes == null) {
            return 0;
        }
        else {
            return this.delayMinutes.intValue();
        }
    }

    public boolean isAllDay() {
        return allDay;
    }

    public int getStartSeconds() {
        return startSeconds;
    }

    public int getEndSeconds() {
        return endSeconds;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
     * Marks day i when the uppercase i-th letter of MTWRFSU appears anywhere in daysOfWeek. Order
     * in the string doesn't matter: 'MtWRFsu' gives true at indexes 0, 2, 3 and 4.
     */
    public boolean[] parseDaysOfWeek() {
        boolean[] toReturn = new boolean[7];
        for (int i = 0; i < 7; i++) {
            toReturn[i] = this.daysOfWeek.contains("MTWRFSU".subSequence(i, i + 1));
        }
        return toReturn;
    }

    /**
     * Reads the daysOfWeek string, not the days array, so it can disagree with getDays until the
     * two are synced.
     */
    public boolean hasAnyDay() {
        boolean[] dayArray = parseDaysOfWeek();
        for (int i = 0; i < dayArray.length; i ++) {
            if (dayArray[i]) return true;
        }
        return false;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRuleId() {
        return ruleId;
    }

    public boolean isNotifyOpened() {
        return notifyOpened;
    }

    public boolean isNotifyClosed() {
        return notifyClosed;
    }

    public boolean isNotifyStopped() {
        return notifyStopped;
    }

    public boolean isNotifyEmail() {
        return notifyEmail;
    }

    public boolean isNotifyPush() {
        return notifyPush;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the live array, so writes by the caller change this rule.
     */
    public boolean[] getDays() {
        return days;
    }

    public boolean isEveryDay()
    {
        boolean toReturn = true;
        for (int i = 0; i < 7; i ++) {
            if (!this.days[i]) {
                toReturn = false;
                break;
            }
        }
        return toReturn;
    }

    public String getAlertId() {
        return alertId;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * getCategory, getName and getRuleName expose the device label, the serial and the display
     * name under generic names.
     */
    public String getCategory() {
        return getDeviceLabel();
    }

    public String getName() {
        return getDeviceSerial();
    }

    public String getRuleName() {
        return getDisplayName();
    }
}
