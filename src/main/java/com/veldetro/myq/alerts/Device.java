/*
 * Holds one device's state in one of two shapes: a flat JSON object in json, or a map of named
 * attribute records in attributes, each record carrying a Value and an UpdatedTime string. The
 * int, boolean and string attribute readers use json whenever it is set and fall back to
 * attributes only when it is null. Several status checks pick their key and reader by whether the
 * settings helper reports the new API. Type tests compare deviceTypeId against fixed ids, and the
 * static lookups hand off to the device manager held by AppServices. Subclasses override hooks
 * such as getSubtitle, isHidden, getDefaultStateValue and supportsCommands to change the shared
 * logic.
 */
package com.veldetro.myq.alerts;

import android.content.Context;
import android.text.TextUtils;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.account.DeviceClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.devices.CommercialDoor;
import com.veldetro.myq.devices.GarageDoor;
import com.veldetro.myq.devices.Gate;
import com.veldetro.myq.devices.Lamp;
import com.veldetro.myq.devices.MonitoredDoor;
import com.veldetro.myq.devices.Thermostat;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Serializable {
    /**
     * The registry compares this key with the selected account id to filter devices and to drop an
     * account's devices, so a device keeps the default until setAccountIdKey assigns its account.
     */
    protected String accountIdKey = "myq_account_id";
    /**
     * Keyed by attribute display name; each value is a JSON object whose "Value" and "UpdatedTime"
     * strings the getters read, filled by setAttributes or setAttribute.
     */
    private JSONObject attributes;
    protected String description;
    protected String gatewayId;
    protected String info = "";
    private boolean active;
    private int deviceTypeId;
    private String connectServerDeviceId;
    private String name;
    private String serialNumber;
    private int myQDeviceId;
    /**
     * When non-null this object wins over attributes in the int, boolean and string readers, and
     * it is the only source for the online flag and the last-status timestamps.
     */
    protected JSONObject json;
    private String type;

    /**
     * The instanceof checks run in this order and the first match wins, so a device that passes
     * several checks gets the icon of the earliest one; any other device gets the alert drawable.
     */
    public int getIconResource(boolean isActive) {
        if (this instanceof Gate)
            return R.drawable.gate_closed_unknown;
        else if (this instanceof CommercialDoor)
            return R.drawable.cd_unknown;
        else if (this instanceof MonitoredDoor)
            return R.drawable.cd_unknown;
        else if (this instanceof GarageDoor)
            return R.drawable.gdo_unknown;
        else if (this instanceof Lamp)
            return R.drawable.light_unknown;
        else if (this instanceof Thermostat)
            return R.drawable.thermostat_home;

        return R.drawable.vgdo_alert;
    }

    public static Device getByMyQDeviceId(int id){
        return AppServices.getDeviceManager().getDeviceByMyQId(id);
    }

    /**
     * Callers in this file treat a null result as no device registered under that connect-server
     * id.
     */
    public static Device getByConnectServerId(String id){
        return AppServices.getDeviceManager().getDeviceByConnectServerId(id);
    }

    public static Device find(String id){
        return getByConnectServerId(id);
    }

    public static Device findById(String id){
        return getByConnectServerId(id);
    }

    public String getDeviceId() {
        return getConnectServerDeviceId();
    }

    /** The device record a selection takes its id and type from. */
    public Device getDetails() {
        return this;
    }

    public String getAttribute(String name, String defaultValue) {
        return getStringAttribute(name, defaultValue);
    }

    public boolean isNestCamera() {
        return isCamera();
    }

    public boolean isLockConnected() {
        return isGdoLockConnected();
    }

    public boolean isGatewayType() {
        return isGatewayVariant();
    }

    /** Devices that need attention (low battery, work-light error) show alerts. */
    public boolean hasAlerts() {
        return needsAttention();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void subscribe(DeviceChangeListener listener, DeviceClient connection) {
    }

    /**
     * On the new API the flag is written straight into json, so if json is null the put throws and
     * the exception is only printed; on the old API it is stored as the attribute "1" or "0" with
     * the current time, which isMonitorMode reads back.
     */
    public void setMonitorMode(boolean enabled) {
        try {
            if (AppServices.getSettingsHelper().isNewApi())
                json.put("monitor_only_mode", enabled);
            else
                setAttribute("myqmonitormode", Integer.toString(enabled ? 1 : 0));
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Returns the record's UpdatedTime, not its Value, so getDoorStateTimestamp gets when the
     * door-state record was last set. json is not consulted. A missing record or non-numeric time
     * yields the default; a missing UpdatedTime gives parseLong a null, which throws
     * NumberFormatException and also falls back to the default.
     */
    public long getLongAttribute(String name, long defaultValue) {
        if (attributes != null) {
            JSONObject attribute = attributes.optJSONObject(name);
            if (attribute == null)
                return defaultValue;

            try {
                return Long.parseLong(attribute.optString("UpdatedTime", null));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public void setDeviceTypeId(int id) {
        deviceTypeId = id;
    }

    public void setConnectServerDeviceId(String deviceId) {
        connectServerDeviceId = deviceId;
    }

    public static String getSerialNumberById(String deviceId) {
        Device device = getByConnectServerId(deviceId);
        return device != null ? device.getSerialNumber() : "";
    }

    public int getMyQDeviceId() {
        return myQDeviceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public String getStatusText() {
        return "";
    }

    /** Hook run after the device's fields and state are loaded. */
    public void postLoad() {

    }

    /**
     * In the attributes path the Value string is parsed, so a Value of "2" returns 2, while "abc"
     * or a missing Value makes Integer.valueOf throw and the default is returned.
     */
    public int getIntAttribute(String name, int defaultValue) {
        if (json != null) {
            return json.optInt(name, defaultValue);
        }
        if (attributes != null) {
            JSONObject attribute = attributes.optJSONObject(name);
            if (attribute == null)
                return defaultValue;

            try {
                return Integer.valueOf(attribute.optString("Value", null));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean isMonitorMode() {
        if (AppServices.getSettingsHelper().isNewApi()) {
            return getBooleanAttribute("monitor_only_mode", false);
        }
        return getIntAttribute("myqmonitormode", 0) == 1;
    }

    public boolean isHidden() {
        return false;
    }

    public int getDefaultStateValue() {
        return 0;
    }

    public String getTypeName() {
        return "";
    }

    public String getAccountIdKey() {
        return accountIdKey;
    }

    /**
     * Creates the attribute map on first use and overwrites any record with the same name. It
     * never writes to json, so while json is set the readers will not see values stored here.
     */
    public void setAttribute(String name, String value, String time) {
        if (attributes == null)
            attributes = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Value", value);
            jsonObject.put("UpdatedTime", time);
            attributes.put(name, jsonObject);
        } catch (JSONException ignored) {
        }
    }

    public String getSubtitle(Context context) {
        return null;
    }

    public boolean isLowBattery() {
        if (AppServices.getSettingsHelper().isNewApi()) {
            return getBooleanAttribute("dps_low_battery_mode", false);
        }
        return getIntAttribute("dpsbatterystate", 0) == 1;
    }

    /**
     * The default is true on both paths, so a device lacking the attribute counts as allowing
     * unattended close and does not trip needsAttention.
     */
    public boolean isUnattendedCloseAllowed() {
        if (AppServices.getSettingsHelper().isNewApi()) {
            return getBooleanAttribute("is_unattended_close_allowed", true);
        }
        return getIntAttribute("isunattendedcloseallowed", 1) == 1;
    }

    public boolean isGdoLockConnected() {
        return getBooleanAttribute(AppServices.getSettingsHelper().isNewApi() ? "gdo_lock_connected" : "is_gdo_lock_connected",
                false);
    }

    /**
     * Any one condition is enough. For example, a subclass whose supportsCommands returns false
     * always needs attention, whatever its battery or monitor state.
     */
    public boolean needsAttention() {
        return isLowBattery() || !isUnattendedCloseAllowed() || isMonitorMode() || !supportsCommands() || hasWorkLightError();
    }

    public String getDescription() {
        return description;
    }

    public boolean hasWorkLightError() {
        // The build-level check runs first, so when the build does not support work-light errors
        // the attribute is never read and the result is false.
        return BuildEnvironment.DeviceInfo.isWorkLightErrorSupported() && getBooleanAttribute("attached_work_light_error_present", false);
    }

    /**
     * An explicitly set gateway id wins unless it is null or empty; otherwise the "gatewayID"
     * attribute is read, and the result is null when that is absent too.
     */
    public String getGatewayId() {
        if (!TextUtils.isEmpty(gatewayId))
            return gatewayId;
        else
            return getStringAttribute("gatewayID", null);
    }

    /**
     * Only the json form carries this timestamp: with json null, or with an empty timestamp
     * string, the result is 0, which getStatusLabel and formatElapsedSince treat as no time.
     */
    public long getLastUpdatedMillis() {
        if (json != null) {
            String timestamp = getLastStatusTimestamp();
            if (!timestamp.isEmpty()) {
                return MyqUtils.parseUtcTimestamp(timestamp);
            }
        }
        return 0;
    }

    /**
     * Dereferences json without a check, so callers must ensure it is set. An online device
     * reports "last_update" and an offline one "last_status"; a missing key gives the empty
     * string.
     */
    public String getLastStatusTimestamp() {
        String timestampKey = isOnline() ? "last_update" : "last_status";

        return json.optString(timestampKey, "");
    }

    public boolean isOnline() {
        // A missing "online" key, or no json at all, counts as online.
        return json != null ? json.optBoolean("online", true) : true;
    }

    /**
     * Text values are matched loosely in the attributes path: "TRUE" or "On" give true, "0" or
     * "off" give false, and anything else, such as "2", returns the default.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        if (json != null) {
            return json.optBoolean(name, defaultValue);
        }
        if (attributes != null) {
            JSONObject attribute = attributes.optJSONObject(name);
            if (attribute == null)
                return defaultValue;

            try {
                String value = attribute.optString("Value", null);
                if (value == null)
                    return defaultValue;

                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equals("1")) {
                    return true;
                } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off") || value.equals("0")) {
                    return false;
                } else {
                    return defaultValue;
                }
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean isHub() {
        if (!TextUtils.isEmpty(this.type)) {
            // The match is exact and case-sensitive, so "Hub" does not count.
            return type.contentEquals("hub");
        }
        return false;
    }

    public int getDesiredDoorState() {
        return 0;
    }

    public boolean isCamera() {
        return getDeviceTypeId() == 13;
    }

    public boolean isSpecialDevice() {
        return getDeviceTypeId() == 17;
    }

    public boolean isGatewayVariant() {
        return getDeviceTypeId() == 15 || getDeviceTypeId() == 16;
    }

    public String getStatusDetail(int statusResourceId, long stateTimestamp, boolean isPendingDoorState, HomeTabsActivity activity) {
        return "";
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public boolean supportsCommands() {
        return true;
    }

    public String getExtendedStatus(int statusResourceId, long stateTimestamp, boolean showTimeSinceUpdate, HomeTabsActivity activity) {
        return "";
    }

    /**
     * The elapsed time is added for every status except Unknown, and for virtual garage door
     * openers (type 7) even then. Elapsed time is whole seconds: a timestamp 90 s old becomes 90
     * and is formatted as 1 minute. A positive timestamp less than a second old still adds the
     * space but no time.
     */
    protected String getStatusLabel(int statusResourceId, long stateTimestamp, HomeTabsActivity activity) {
        StringBuilder result = new StringBuilder();
        result.append(activity.getString(statusResourceId));
        if (statusResourceId != R.string.Unknown || isVirtualGarageDoorOpener()) {
            long currentTime = System.currentTimeMillis();
            if (stateTimestamp > 0) {
                result.append(" ");
                long elapsed = (currentTime - stateTimestamp) / 1000L;
                if (elapsed > 0) {
                    result.append(formatElapsedTime(elapsed, activity));
                }
            }
        }
        return result.toString();
    }

    public interface DeviceChangeListener {
        void onDeviceChanged(ApiResponse response);
    }

    /**
     * The description field wins when non-empty. Otherwise the subtitle, taken with the
     * application context, serves as the default for the "desc" attribute, and an empty desc falls
     * back to that subtitle; because the base getSubtitle returns null, a base device without
     * either can return null.
     */
    public String getDisplayName(Context context) {
        if (!TextUtils.isEmpty(description))
            return description;
        else {
            String name = getSubtitle(AppServices.getApplication());
            String desc = getStringAttribute("desc", name);
            if (TextUtils.isEmpty(desc)) {
                return name;
            }
            return desc;
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getStringAttribute(String name, String defaultValue) {
        if (json != null) {
            return json.optString(name, defaultValue);
        } else if (attributes != null) {
            JSONObject attribute = attributes.optJSONObject(name);
            if (attribute == null)
                return defaultValue;

            return attribute.optString("Value", defaultValue);
        }
        return defaultValue;
    }

    public String getType() {
        return type;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLocation(Context context) {
        return "";
    }

    public void setAccountIdKey(String id) {
        accountIdKey = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Each call replaces the whole map, so a null array leaves an empty map rather than the old
     * attributes. Entries that are not objects or lack AttributeDisplayName are skipped, a
     * repeated display name keeps the later entry, and the full entry object is stored so its
     * Value and UpdatedTime fields are read later.
     */
    public void setAttributes(JSONArray deviceAttributes) {
        attributes = new JSONObject();
        if (deviceAttributes == null)
            return;
        for (int i = 0, size = deviceAttributes.length(); i < size; i++) {
            try {
                JSONObject attr = deviceAttributes.getJSONObject(i);
                attributes.put(attr.getString("AttributeDisplayName"), attr);
            } catch (JSONException ignored) {
            }
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isLight() {
        return getDeviceTypeId() == 3;
    }

    public int getDoorState() {
        // Both the key and the fallback come from overridable hooks, so subclasses can read a
        // different attribute or assume a different state when it is absent.
        return getIntAttribute(getDoorStateKey(), getDefaultStateValue());
    }

    public String getDesiredDoorStateKey() {
        return "desireddoorstate";
    }

    /**
     * The old-API path returns the UpdatedTime of the door-state record, which the two-argument
     * setAttribute fills with System.currentTimeMillis, so a locally set state is timestamped with
     * the local clock.
     */
    public long getDoorStateTimestamp() {
        if (AppServices.getSettingsHelper().isNewApi()) {
            return getLastUpdatedMillis();
        }
        return getLongAttribute(getDoorStateKey(), 0L);
    }

    public int getDefaultDesiredState() {
        return 0;
    }

    /**
     * Picks the largest unit whose truncated count is non-zero and formats TimeSeparator with that
     * count, then a space and the singular or plural unit string. For example, 7200 s gives hours
     * 2 and the Hours string, 119 s gives minutes 1 and the Minute string, and 90000 s gives days
     * 1 and the Day string.
     */
    public String formatElapsedTime(long elapsed, HomeTabsActivity activity) {
        long days = elapsed / 86400L,
                hours = elapsed / 3600L,
                minutes = elapsed / 60L;

        if (days > 0) {
            if (days == 1) {
                return activity.getString(R.string.TimeSeparator, (int) days) + " " + activity.getString(R.string.Day);
            } else {
                return activity.getString(R.string.TimeSeparator, (int) days) + " " + activity.getString(R.string.Days);
            }
        } else if (hours > 0) {
            if (hours == 1) {
                return activity.getString(R.string.TimeSeparator, (int) hours) + " " + activity.getString(R.string.Hour);
            } else {
                return activity.getString(R.string.TimeSeparator, (int) hours) + " " + activity.getString(R.string.Hours);
            }
        } else if (minutes > 0) {
            if (minutes == 1) {
                return activity.getString(R.string.TimeSeparator, (int) minutes) + " " + activity.getString(R.string.Minute);
            } else {
                return activity.getString(R.string.TimeSeparator, (int) minutes) + " " + activity.getString(R.string.Minutes);
            }
        } else {
            if (elapsed == 1) {
                return activity.getString(R.string.TimeSeparator, (int) elapsed) + " " + activity.getString(R.string.Second);
            } else {
                return activity.getString(R.string.TimeSeparator, (int) elapsed) + " " + activity.getString(R.string.Seconds);
            }
        }
    }

    public boolean isLightOn() {
        return isLight() && getDoorState() == 1;
    }

    public boolean isGate() {
        return getDeviceTypeId() == 5;
    }

    public void setAttribute(String name, String value) {
        // The time is stored as a decimal string of epoch milliseconds, the format
        // getLongAttribute parses back.
        setAttribute(name, value, String.valueOf(System.currentTimeMillis()));
    }

    public boolean isControllableDoor() {
        int doorState = getDoorState();
        // Requires both a door device type and a door state of 1 or 9; any other state makes the
        // door not controllable here.
        return isDoorDevice() && (doorState == 1 || doorState == 9);
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public boolean isDoorDevice() {
        return isGarageDoorOpener() || isGate() || isSpecialDevice() || isCommercialDoorOpener()
                || isVirtualGarageDoorOpener();
    }

    public void setMyQDeviceId(int id) {
        this.myQDeviceId = id;
    }

    public String getDoorStateKey() {
        return "doorstate";
    }

    public boolean isGarageDoorOpener() {
        return getDeviceTypeId() == 2;
    }

    /**
     * States 3, 1 and 9 map to "2"; every other state maps to "9" for a device of type 7 and to
     * "1" otherwise. For example, state 2 on a type 7 device gives "9".
     */
    public String getDesiredCommandValue(int state) {
        if (state == 3 || state == 1 || state == 9) {
            return String.valueOf(2);
        }
        return deviceTypeId == 7 ? String.valueOf(9) : String.valueOf(1);
    }

    public boolean isCommercialDoorOpener() {
        return getDeviceTypeId() == 9;
    }

    public boolean isSensorDevice(){
        return getDeviceTypeId() == 14;
    }

    public boolean isVirtualGarageDoorOpener() {
        return getDeviceTypeId() == 7;
    }

    public String getConnectServerDeviceId() {
        return connectServerDeviceId;
    }

    public boolean isStructure() {
        return getDeviceTypeId() == 10;
    }

    public boolean isThermostat() {
        return getDeviceTypeId() == 11;

    }

    /**
     * Returns the empty string when the time is 0 or negative, or when less than one whole second
     * has passed, including times in the future.
     */
    public String formatElapsedSince(long thenmilli , HomeTabsActivity activity) {
        StringBuilder result = new StringBuilder();
        long currentTime = System.currentTimeMillis();
        if(thenmilli > 0) {
            long elapsed = (currentTime - thenmilli) / 1000L;
            if(elapsed > 0) {
                result.append(formatElapsedTime(elapsed, activity));
            }
        }
        return result.toString();
    }

    /**
     * States 3, 1 and 9 give "0" and every other state gives "1".
     */
    public String getCommandValue(int state) {
        if (state == 3 || state == 1 || state == 9) {
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    public boolean isOtherDeviceType(){
        return deviceTypeId == 10 ||
                deviceTypeId == 11 ||
                deviceTypeId == 13;
    }

    @Override
    public String toString() {
        String name = getDisplayName(AppServices.getApplication());
        if (name == null || name.equals("")) {
            switch (deviceTypeId) {
                case 13:
                    return "Camera";
                case 2:
                    return "Garage Door Opener";
                case 3:
                    return "Light";
                case 1:
                    return "Gateway";
                case 5:
                    return "Gate";
                case 7:
                    return "Virtual Garage Door Opener";
                case 10:
                    return "Structure";
                case 9:
                    return "CDO";
                case 11:
                    return "Thermostat";
            }
        }
        return name;
    }

    /**
     * Compares exact strings, so any unrecognised type, including different capitalisation, gets
     * the garage door history icon; a null argument throws.
     */
    public int getIconForType(String deviceType){
        if(deviceType.equals("garagedooropener")) {
            return R.drawable.hist_gdo_event;
        } else if(deviceType.equals("lamp")) {
            return R.drawable.hist_light_event;
        } else if (deviceType.equals("commercialdooropener")) {
            return R.drawable.hist_cdo_event;
        } else if(deviceType.equals("gate")) {
            return R.drawable.hist_gate_event;
        } else {
            return R.drawable.hist_gdo_event;
        }

    }
}
