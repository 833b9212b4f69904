/*
 * Turns one history entry from either of two JSON shapes into fields, then builds its display
 * text, icon and day label. The constructor reads capitalised keys such as Type and StartTime,
 * while loadFromJson reads snake_case keys such as event_type and event_at. Both paths call reset
 * first, so nothing from an earlier load carries over. Type checks on type and deviceType decide
 * which keys are read and pick the case in describeStatus and getIconResId. buildDescription
 * stores its text in description, which getSummary and getDescription read later.
 */
package com.veldetro.myq.alerts;

import android.content.Context;
import android.util.Log;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.format.TimeFormatter;
import com.veldetro.myq.logging.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryEvent {

    /**
     * Type names, compared without regard to case in the is… checks and lowercased for the
     * knownTypes lookup.
     */
    private static String nestCameraType = "nestcamera";
    private static String ruleType = "rule";
    private static String sceneType = "scene";
    private static String accountUserLinkedType = "accountuserlinked";

    /**
     * Key names for the snake_case shape that loadFromJson reads.
     */
    private static String idKey = "id";
    private static String deviceStateKey = "device_state";
    private static String cameraStateKey = "camera_state";
    private static String deviceTypeKey = "device_type";
    private static String deviceIdKey = "device_id";
    private static String placeKey = "place";
    private static String eventAtKey = "event_at";
    private static String eventByKey = "event_by";
    private static String deviceNameKey = "device_name";
    private static String eventTypeKey = "event_type";
    private static String sceneNameKey = "scene_name";
    private static String appUrlKey = "app_url";
    private static String animatedImageUrlKey = "animated_image_url";
    private static String activityZoneIdsKey = "activity_zone_ids";
    private static String myqDeviceStateChangeType = "myq_device_statechange";
    private static String sceneTriggeredType = "scene_triggered";
    private static String nestDeviceStateChangeType = "nest_device_statechange";

    private String appUrl = "";
    private String animatedImageUrl = "";
    private String ruleId = "";
    private String sceneName = "";
    /**
     * Zones of a Nest camera that reported motion, filled only by loadFromJson and then put in the
     * camera's order; describeStatus turns them into the message text.
     */
    private List<NestCamera.Zone> motionZones;
    private String accountUserId = "";
    private String deviceState = "";
    private String deviceType = "";
    private String place = "";
    private String eventBy = "";
    private Calendar eventTime;
    private String description;
    private String deviceIdText;
    private String deviceId;
    private String type;
    private String deviceName;
    /**
     * The set holds lowercase literals, and isKnownType lowercases type before the lookup, so any
     * case of these four names counts as known.
     */
    private Set<String> knownTypes = new HashSet<String>(
            Arrays.asList(ruleType, nestCameraType, sceneType, accountUserLinkedType));
    private JSONObject cameraState;
    /**
     * Raw text of is_video_url_expired; isVideoUrlExpired uses Boolean.valueOf, so only "true" in
     * any case gives true and a missing or empty value gives false.
     */
    private String videoUrlExpired;

    public HistoryEvent()
    {

    }

    /**
     * Type is the only key this path requires; if it is missing, the JSONException is printed and
     * the object keeps the reset defaults, including an empty type. deviceType is never set here,
     * so the camera and scene checks match on type alone.
     */
    public HistoryEvent(JSONObject obj) {

        reset();

        try {
            type = obj.getString("Type");
            if (isScene()) {
                eventTime = parseEventTime(obj.optString("EventAt", ""));
                sceneName = obj.optString("SceneName", "");
            } else {
                eventTime = parseEventTime(obj.optString("StartTime", ""));
                description = obj.optString("Description", "");
                // The default "0" keeps the integer parse from failing on a missing key; deviceId
                // stays empty unless the lookup yields a device.
                deviceIdText = obj.optString("DeviceId", "0");
                Device device = null;
                try {
                    device = Device.getByMyQDeviceId(Integer.parseInt(deviceIdText));
                } catch (NumberFormatException e) {
                    // A DeviceId that is no number (a JSON null reads as "null") names no device.
                }
                if (device != null)
                    deviceId = device.getConnectServerDeviceId();

                deviceName = obj.optString("DeviceName", "");
                ruleId = obj.optString("RuleId", "");
                if (this.isNestCamera()) {
                    appUrl = obj.optString("AppUrl", "");
                    animatedImageUrl = obj.optString("AnimatedImageUrl", "");
                } else if (isAccountUserLinked()) {
                    accountUserId = obj.optString("AccountUserId", "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses in Locale.US and the device's default time zone, starting from the current time. If
     * the parse fails, for example on an empty string, the stack trace is printed and the current
     * time comes back. DateFormat.parse stops after the seconds field, so any trailing text such
     * as a fraction or a zone suffix is ignored.
     */
    public static Calendar parseEventTime(final String timeStampText) {
        String timeStamp = timeStampText;
        Calendar eventTime;
        eventTime = Calendar.getInstance();

        final Pattern p = Pattern.compile("\\....");
        final Matcher m = p.matcher(timeStampText);
        if (m.matches()) {
            timeStamp = timeStampText.substring(0, m.regionStart() - 1);
        }

        final DateFormat eventAtFormat14 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try{
            eventTime.setTime(eventAtFormat14.parse(timeStamp));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return eventTime;
    }

    /**
     * Moves the current time back one day, then compares both day of year and year. On the first
     * day of a year the shifted calendar falls in the previous year, and the year check still
     * matches it.
     */
    public static boolean isYesterday(Calendar calDate) {
        Calendar calNow = Calendar.getInstance();
        calNow.add(Calendar.DATE, -1);

        return calNow.get(Calendar.DAY_OF_YEAR) == calDate.get(Calendar.DAY_OF_YEAR) &&
                calNow.get(Calendar.YEAR) == calDate.get(Calendar.YEAR);
    }

    public static boolean isToday(Calendar calDate)
    {
        Calendar calNow = Calendar.getInstance();

        return calNow.get(Calendar.DAY_OF_YEAR) == calDate.get(Calendar.DAY_OF_YEAR) &&
                calNow.get(Calendar.YEAR) == calDate.get(Calendar.YEAR);
    }

    /**
     * Builds the message for each device type and returns "" for types or states with no message.
     * The lamp and door cases choose a format string and fall through to the String.format at the
     * end. The camera cases return directly.
     */
    private String describeStatus(Context c) {
        String format;
        Object[] args;
        switch (deviceType) {
            case "lamp":
                if (deviceState.equalsIgnoreCase("on")) {
                    format = c.getString(R.string.light_turned_on);
                    args = new Object[]{deviceName};
                } else if (deviceState.equalsIgnoreCase("off")) {
                    format = c.getString(R.string.light_turned_off);
                    args = new Object[]{deviceName};
                } else {
                    return "";
                }

                break;
            case "nestthermostat":
                return "";
            case "gate":
            case "commercialdooropener":
            case "wifigaragedooropener":
            case "virtualgaragedooropener":
            case "garagedooropener":
                if (deviceState.equalsIgnoreCase("open")) {
                    format = c.getString(R.string.gdo_was_opened);
                    args = new Object[]{deviceName};
                } else if (deviceState.equalsIgnoreCase("closed")) {
                    format = c.getString(R.string.gdo_was_closed);
                    args = new Object[]{deviceName};
                } else {
                    return "";
                }

                break;
            case "nestcamera":
                Object[] arguments;
                // With no zones matched, the message names the camera itself.
                if (this.motionZones.isEmpty()) {
                    arguments = new Object[]{this.deviceName};
                } else {
                    String names = "";

                    // Joins the zone names as "a, b and c"
                    for (int i = 0; i < this.motionZones.size(); ++i) {
                        NestCamera.Zone zone = this.motionZones.get(i);
                        if (zone != null) {
                            if (i == 0) {
                                names = zone.getName();
                            } else if (i == this.motionZones.size() - 1) {
                                names = String.format("%s %s %s", names, c.getString(R.string.and), zone.getName());
                            } else {
                                names = String.format("%s, %s", names, zone.getName());
                            }
                        }
                    }

                    // A single zone goes into the singular message in place of the device name;
                    // two or more use the plural message.
                    if (this.motionZones.size() == 1) {

                        arguments = new Object[]{names};
                    } else {
                        return c.getString(R.string.cams_have_detected_motion, names);
                    }
                }

                return c.getString(R.string.cam_has_detected_motion, arguments);
            case "myq_camera_statechange":
                // The equals checks are case-sensitive. Exactly "offline" or "online" gives
                // "<name> <state>"; any other state gives "<name> Video Event".
                return !deviceState.equals("offline") && !deviceState.equals("online") ?
                        this.getDeviceName() + " Video Event" :
                        this.getDeviceName() + " " + deviceState;
            default:
                return "";
        }

        // Reached only from the lamp and door branches, each of which sets both format and args
        // before its break.
        return String.format(format, args);
    }

    /**
     * Puts every parsed field back to an empty string and the clock back to now. It gives
     * motionZones a new list, so zones from an earlier load do not pile up.
     */
    private void reset() {
        ruleId = "";
        sceneName = "";
        deviceState = "";
        deviceType = "";
        place = "";
        eventBy = "";
        eventTime = Calendar.getInstance();
        accountUserId = "";
        description = "";
        deviceIdText = "";
        deviceId = "";
        type = "";
        deviceName = "";
        appUrl = "";
        animatedImageUrl = "";
        ruleId = "";
        sceneName = "";
        motionZones = new ArrayList<>();
    }

    /**
     * Calls TimeFormatter.formatDate; getDayLabel uses this as the label for events older than
     * yesterday.
     */
    public String formatTime(Context context) {
        return TimeFormatter.formatDate(context, eventTime);
    }


    public Calendar getEventTime() {
        return eventTime;
    }

    /**
     * event_type is required. Camera state changes read a flat set of keys and return early, so
     * id, event_by and the shared event_at read below are skipped for them. Scenes read only
     * scene_name before the shared reads. All other types require device_id, device_type, place
     * and device_name.
     */
    public void loadFromJson(JSONObject obj) {

        reset();

        try {
            type = obj.getString(eventTypeKey);
            // Matches on type here, since deviceType is still empty at this point.
            if (isCameraStateChange()) {
                ruleId = obj.optString("id");
                deviceId = obj.optString("device_id");
                videoUrlExpired = obj.optString("is_video_url_expired", "");
                eventTime = parseEventTime(obj.optString("event_at", ""));
                // Copying type into deviceType makes describeStatus and getIconResId reach their
                // "myq_camera_statechange" cases.
                deviceType = type;
                deviceName = obj.optString("device_name", "");
                deviceState = obj.optString(deviceStateKey);
                return;
            } else if (isScene()) {
                sceneName = obj.optString(sceneNameKey, "");
            } else {
                deviceId = obj.getString(deviceIdKey);
                // Lowercased so that the lowercase case labels in describeStatus and getIconResId
                // match.
                deviceType = obj.getString(deviceTypeKey).toLowerCase(Locale.US);
                place = obj.getString(placeKey);
                deviceName = obj.getString(deviceNameKey);
                // Can now match on deviceType as well as type, because deviceType was just set.
                if (isNestCamera()) {
                    cameraState = obj.getJSONObject(cameraStateKey);
                    appUrl = cameraState.optString(appUrlKey, "");
                    animatedImageUrl = cameraState.optString(animatedImageUrlKey, "");
                    // activity_zone_ids is required for cameras. Each id is looked up by name on
                    // the camera, and ids with no matching zone are skipped.
                    JSONArray activeZoneIdsArray = cameraState.getJSONArray(activityZoneIdsKey);
                    if (activeZoneIdsArray.length() > 0) {
                        NestCamera camera = (NestCamera) Device.getByConnectServerId(deviceId);
                        if (camera != null) {
                            for (int zoneIdx = 0; zoneIdx < activeZoneIdsArray.length(); ++zoneIdx) {
                                NestCamera.Zone zone = camera.findZoneByName(activeZoneIdsArray.getString(zoneIdx));
                                if (zone != null) {
                                    motionZones.add(zone);
                                }
                            }

                            camera.sortZones(motionZones);
                        }
                    }
                } else {
                    deviceState = obj.optString(deviceStateKey);
                }
            }

            // For every event that reaches this point, ruleId is replaced by the "id" key.
            ruleId = obj.getString(idKey);
            eventTime = parseEventTime(obj.optString(eventAtKey, ""));
            eventBy = obj.getString(eventByKey);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Gives the localised "Today" or "Yesterday" label first; older events fall back to
     * formatTime.
     */
    public String getDayLabel(Context context) {
        if (isToday(eventTime)) {
            return context.getString(R.string.Today);
        }

        if (isYesterday(eventTime)) {
            return context.getString(R.string.Yesterday);
        }
        return formatTime(context);
    }

    public String getDeviceIdText() {
        return deviceIdText;
    }

    public String formatDate(Context context) {
        return TimeFormatter.formatTime(context, eventTime);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Reads the stored description. For events from loadFromJson that stays empty until
     * buildDescription has run, so call that first.
     */
    public String getSummary(Context context) {
        if (isScene()) {
            return String.format("%s - %s %s", formatDate(context), sceneName, context.getString(R.string.Was_triggered));
        }

        return formatDate(context) + " - " + description;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Only the non-scene text is stored in description; the scene text is rebuilt on each call and
     * not kept.
     */
    public String buildDescription(Context context) {
        if (isScene()) {
            return String.format("%s %s", sceneName, context.getString(R.string.Was_triggered));
        }

        this.description = describeStatus(context);
        return this.description;
    }


    public String getAppUrl() {
        return appUrl;
    }


    public String getAnimatedImageUrl() {
        return animatedImageUrl;
    }

    public String getDeviceState() {
        return this.deviceState;
    }

    public boolean isKnownType() {
        return knownTypes.contains(type.toLowerCase(Locale.US));
    }


    /**
     * Checks both fields because the constructor sets only type, while loadFromJson also sets
     * deviceType.
     */
    public boolean isNestCamera() {
        return type.equalsIgnoreCase(nestCameraType) ||
                (deviceType != null && deviceType.equalsIgnoreCase(nestCameraType));
    }

    public boolean isCameraStateChange() {
        return type.equalsIgnoreCase("myq_camera_statechange") ||
                (deviceType != null && deviceType.equalsIgnoreCase("myq_camera_statechange"));
    }

    public boolean isVideoUrlExpired() { return Boolean.valueOf(videoUrlExpired); }

    /**
     * Accepts both "scene" and "scene_triggered", without regard to case.
     */
    public boolean isScene() {
        return type.equalsIgnoreCase(sceneType) || type.equalsIgnoreCase(sceneTriggeredType);
    }

    public boolean isAccountUserLinked() {
        return type.equalsIgnoreCase(accountUserLinkedType);
    }

    /**
     * The scene test is exact and case-sensitive through contentEquals. A deviceType with no case,
     * including the empty one left by the constructor, keeps the garage door icon.
     */
    public int getIconResId() {
        int image = R.drawable.hist_gdo_event;
        boolean sceneEvent = this.type.contentEquals(sceneTriggeredType);

        if (sceneEvent) {
            image = R.drawable.hist_schedule_event;
        } else {
            switch (deviceType) {
                case "gate":
                    image = R.drawable.hist_gate_event;
                    break;
                case "commercialdooropener":
                    image = R.drawable.hist_cdo_event;
                    break;
                case "garagedooropener":
                case "virtualgaragedooropener":
                case "wifigaragedooropener":
                    image = R.drawable.hist_gdo_event;
                    break;
                case "nestcamera":
                    image = R.drawable.hist_cam_event;
                    break;
                case "nestthermostat":
                    image = R.drawable.hist_therm_event;
                    break;
                case "lamp":
                    image = R.drawable.hist_light_event;
                    break;
                case "myq_camera_statechange": {
                    image = R.drawable.motion_event_icon;
                    break;
                }
            }
        }

        return image;
    }

    public String getRuleId() {
        return ruleId;
    }

}
