/*
 * Nest thermostat with no home/away state of its own: it finds a structure device through
 * getGatewayId and Device.getByConnectServerId, then reads that device's status text and door
 * state. The labels, icon, suggested action and subscribe commands all derive from the structure,
 * and subscribe sends its action to the structure device rather than to the thermostat. Each
 * method repeats the lookup, so a structure that loads later is picked up on the next call. The
 * extended status shows the ambient temperature in Fahrenheit.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.account.DeviceClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;

public class Thermostat extends Device {
    
    @Override
    public String getTypeName() {
        String result = "";
        
        // Empty string when the structure device is not found, which the checks below treat as
        // neither home nor away.
        Device nestHome = Device.getByConnectServerId(getGatewayId());
        
        if (nestHome != null) {
            result = nestHome.getStatusText();
        }
        return result;
    }
    
    @Override
    public int getDefaultStateValue() {
        int result = R.string.Unknown;
        String doorState = getTypeName();
        
        // Returns a string resource id, not a state code; these comparisons ignore case.
        if (doorState.equalsIgnoreCase("home")) {
            result = R.string.NestHome;
        } else if (doorState.equalsIgnoreCase("away") || doorState.equalsIgnoreCase("auto-away")) {
            result = R.string.NestAway;
        }
        return result;
    }
    @Override
    public String getGatewayId() {
        String result = null;
        
        if (!AppServices.getSettingsHelper().usesNewApi()) {
            result = getStringAttribute("structure_id", null);
        }else {
            result = super.getGatewayId();
        }
        
        return result;
    }
    
    @Override
    public boolean isOnline() {
        return true;
    }
    
    public boolean isAtHome() {
        boolean result = false;
        String doorState = getTypeName();
        
        // Case-sensitive, unlike getDefaultStateValue.
        if (doorState.equals("home")) {
            result = true;
        }else{
            result = false;
        }
        
        return result;
    }
    
    public boolean isAway() {
        String doorState = getTypeName();
        return doorState.equals("away") || doorState.equals("auto-away");
    }
    
    @Override
    public String getStatusDetail(int doorState, long lastUpdateTimestamp, boolean snse, HomeTabsActivity activity) {
        // The label is the home/away resource from getDefaultStateValue; doorState and the
        // timestamp are ignored.
        int stateStringRes = getDefaultStateValue();
        return activity.getString(stateStringRes);
    }

    @Override
    public String getSubtitle(Context context) {
        return super.getStringAttribute("name", "Unknown");
    }
    
    @Override
    public void subscribe(final DeviceChangeListener listener, DeviceClient deviceClient) {
        int doorState = getDoorState();
        Device nestHome = Device.getByConnectServerId(getGatewayId());
        String action = null;
        
        
        // Example: structure state 0 (home) sends "away" to the structure, and 1 sends "home"; -1,
        // as when the structure is missing, sends nothing.
        if (doorState == 0 ) {
            action = "away";
            deviceClient.sendDeviceAction(nestHome, action, new ResponseCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    if (listener != null) {
                        listener.onDeviceChanged(response);
                    }
                }
            });
        } else if (doorState == 1 ) {
            action = "home";
            deviceClient.sendDeviceAction(nestHome, action, new ResponseCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    if (listener != null) {
                        listener.onDeviceChanged(response);
                    }
                }
            });
        }
    }
    
    @Override
    public int getIconResource(boolean showTransitioning) {
        // Only exact lowercase "away" or "auto-away" gives the away icon; anything else, including
        // an empty type name, shows home. Each getTypeName call repeats the structure lookup.
        return getTypeName().equals("away") || getTypeName().equals("auto-away") ? R.drawable.thermostat_away : R.drawable.thermostat_home;
    }

    
    @Override
    public String getExtendedStatus(int doorState, long lastUpdateTimestamp, boolean snse, HomeTabsActivity activity) {
        // The Fahrenheit sign is appended even when the attribute is missing, giving "Not Found℉";
        // a value of "68" gives "68℉".
        String tempurature = getStringAttribute("ambient_temperature_f", "Not Found") + "\u2109";
        return tempurature;
    }
    
    @Override
    public String getLocation(Context context) {
        
        String result = null;
        
        // The label offers the opposite state: a thermostat at home shows NestAway.
        if(isAtHome())
            result = context.getString(R.string.NestAway);
        else
            result = context.getString(R.string.NestHome);
        
        return result;
    }
    
    @Override
    public int getDoorState() {
        
        // The state is read directly from the structure device; -1 when it is not found.
        Device nestHome = Device.getByConnectServerId( getGatewayId());
        
        return nestHome != null ? nestHome.getDoorState() : -1;
    }
    
    @Override
    public int getDefaultDesiredState() {
        
        Device nestHome = Device.getByConnectServerId( getGatewayId());
        
        // Home (0) suggests 1 (away); away, unknown or a missing structure suggests 0.
        return nestHome != null && nestHome.getDoorState() == 0 ? 1 : 0;
    }
}
