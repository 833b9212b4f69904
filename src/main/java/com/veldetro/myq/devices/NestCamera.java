/*
 * Nest camera device that reports online and streaming status, holds a notification rule and keeps
 * a name-sorted list of zones parsed from the device JSON. postLoad refreshes the zones and resets
 * notificationsOn from the rule, while setNotification and setNotificationsOn change that flag
 * between loads. The status label and icon depend only on online and streaming. The gateway id
 * links the camera to another device whose status text serves as the type name.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nest camera, device type 13. Zones and the notifications flag are rebuilt on every
 * postLoad.
 */
public class NestCamera extends Device {

    /**
     * Built lazily by getNotification with default settings, or supplied through setNotification;
     * null until one of these runs.
     */
    private AlertRule notification;
    private List<Zone> zones;
    /**
     * Copy of the rule's enabled state taken at setNotification and postLoad; it can differ from
     * the rule after setNotificationsOn.
     */
    private boolean notificationsOn;


    public NestCamera() {
        this.setDeviceTypeId(13);
        zones = new ArrayList<Zone>();

        Zone zone = new Zone();
        zone.setId("123");
        zone.setName("My Zone");
        zone.setActive(true);
    }
    
    @Override
    public String getTypeName() {
        String result = "";
        
        // Looks up the device registered under the gateway id and reuses its status text; an empty
        // string when no such device is found.
        Device connectDevice = Device.getByConnectServerId(getGatewayId());
        
        if (connectDevice != null) {
            result = connectDevice.getStatusText();
        }
        return result;
    }
    
    @Override
    public int getDefaultStateValue() {
        return R.string.Unknown;
    }
    
    @Override
    public String getGatewayId() {
        String result = null;
        
        // Older API responses carry the structure id, which then serves as the gateway id; the
        // newer API uses the base gateway id.
        if (!AppServices.getSettingsHelper().usesNewApi()) {
            result = getStringAttribute("structure_id", null);
        }else {
            result = super.getGatewayId();
        }
        
        return result;
    }
    
    @Override
    public String getLastStatusTimestamp() {
       return json.optString("updated_date", "");
    }
    
    @Override
    public boolean isOnline() {
       String key = AppServices.getSettingsHelper().usesNewApi() ? "online" : "is_online";
       return getBooleanAttribute(key, false);
    }
    
    @Override
    public void postLoad() {
        // Reset first so that a camera with no rule reads as notifications off.
        notificationsOn = false;
        
        if (notification != null) {
            notificationsOn = notification.isEnabled();
        }
        
        if (json != null) {
            try {
                // Clearing before the read means a missing "zones" array, which makes getJSONArray
                // throw, leaves the list empty instead of keeping old zones.
                zones.clear();
                
                JSONArray zoneArray = json.getJSONArray("zones");
                if (zoneArray != null && zoneArray.length() > 0) {
                    for (int zoneIndex = 0; zoneIndex < zoneArray.length(); zoneIndex++) {
                        // A zone lacking "id" or "name" throws and stops parsing, leaving the
                        // zones added so far unsorted.
                        JSONObject zoneObject = zoneArray.getJSONObject(zoneIndex);
                        Zone zone = new Zone();
                        zone.setId(zoneObject.getString("id"));
                        zone.setName(zoneObject.getString("name"));
                        addZone(zone);
                    }
                    
                    // Sorting is case-sensitive by name: "Zone B" sorts before "alley" because
                    // uppercase letters compare lower.
                    sortZones(zones);
                }
                
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Plain holder for a zone's id, name and active flag; zones parsed in postLoad keep active at
     * false.
     */
    static public class Zone {
        private String id;
        private String name;
        private boolean active;
        
        public String getId() {
            return id;
        }

        

        public void setId(String id) {
            this.id = id;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isActive() {
            return active;
        }


        

    }
    

    public AlertRule getNotification() {
        
        if (notification == null) {
            // Default rule: notify on opened, by push, all day and with no delay.
            notification = new AlertRule(this);
            notification.setDisplayName("Nest Cam Notification");
            notification.setNotifyOpened(true);
            notification.setNotifyPush(true);
            notification.setAllDay(true);
            notification.clearDelay(true);
        }
        
        return notification;
    }

    public boolean isStreaming() {
        return getBooleanAttribute("is_streaming", false);
    }
    
    public boolean isNotificationsOn() {
        return notificationsOn;
    }
    
    @Override
    public String getStatusDetail(int doorState, long lastUpdateTimestamp, boolean snse, HomeTabsActivity activity) {
        
        int stringId = R.string.Unknown;
        
        if (!isOnline()) {
            stringId = R.string.Offline;
        } else if (isStreaming()) {
            stringId = R.string.On;
        } else {
            stringId = R.string.Off;
        }
        
        return activity.getString(stringId);
    }

    @Override
    public String getSubtitle(Context context) {
        return super.getStringAttribute("name", "Unknown");
    }

    public String getAppUrl() {
        // Falls back to the fixed nestmobile scheme when the device gives no app_url.
        return getStringAttribute("app_url", "nestmobile://cameras");
    }

    public String getAppLink() {
        return getAppUrl();
    }

    public void setId(String id) {
        // The id is kept as the connect-server device id rather than a separate field.
        setConnectServerDeviceId(id);
    }
    
    
    public List<Zone> getZones() {
        // Returns the live list, so changes by the caller alter the camera's zones directly.
        return zones;
    }
    
    public void addZone(Zone zone) {
        
        if (zones != null) {
            zones.add(zone);
        }
    }

    public void setNotification(AlertRule notification) {
        this.notification = notification;
        this.notificationsOn = notification.isEnabled();
    }
    
    public void sortZones(List<Zone> zoneList) {
        // Sorts the given list in place, so passing getZones reorders the camera's own list.
        Collections.sort(zoneList, new Comparator<Zone>() {
            public int compare(Zone zone1, Zone zone2) {
                return zone1.getName().compareTo(zone2.getName());
            }
        });
    }
    
    @Override
    public int getIconResource(boolean showTransitioning) {
        int iconResource = -1;
        
        if (!isOnline()) {
            iconResource = R.drawable.nestcam_offline;
        } else if (isStreaming()) {
            iconResource = R.drawable.nestcam_on;
        } else {
            iconResource = R.drawable.nestcam_off;
        }
        
        
        return iconResource;
    }

    @Override
    public String getExtendedStatus(int doorState, long lastUpdateTimestamp, boolean snse, HomeTabsActivity activity) {
        return "";
    }

    @Override
    public String getLocation(Context context) {
        return context.getString(R.string.Camera_ViewLiveFeed);
    }

    public void setNotificationsOn(boolean notificationsOn) {
        this.notificationsOn = notificationsOn;
    }
    
    public Zone findZoneByName(String zoneName) {
        if (zones != null) {
            for (Zone zone : zones) {
                // contentEquals gives exact, case-sensitive matching; the first match wins and
                // null means none.
                if (zone.getName().contentEquals(zoneName)) {
                    return zone;
                }
            }
        }
        
        return null;
    }
    
    public Zone findZoneById(String zoneId) {
        if (zones != null) {
            for (Zone zone : zones) {
                // Same exact, first-match lookup as findZoneByName, keyed on id.
                if (zone.getId().contentEquals(zoneId)) {
                    return zone;
                }
            }
        }
        
        return null;
    }
}
