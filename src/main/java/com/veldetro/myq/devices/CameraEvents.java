/*
 * Camera-events device with device type 14 that reports online status instead of a door position.
 * The status label and the icon both follow isOnline, and the extended status shows the time
 * elapsed since lastUpdateTimestamp.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;

public class CameraEvents extends Device {

    public CameraEvents() {
        this.setDeviceTypeId(14);
    }
    
    @Override
    public String getGatewayId() {
        // The serial number doubles as the gateway id, so this device stands as its own gateway.
        return getSerialNumber();
    }
    
    @Override
    public String getLastStatusTimestamp() {
        return json.optString("online_change_time", "");
    }
    
    @Override
    public boolean isOnline() {
        // The two API versions name the online flag differently; a missing flag reads as offline.
        String key = AppServices.getSettingsHelper().usesNewApi() ? "online" : "is_online";
        return getBooleanAttribute(key, false);
    }
    
    @Override
    public String getStatusDetail(int doorState, long lastUpdateTimestamp, boolean snse, HomeTabsActivity activity) {
        
        int stringId = R.string.Unknown;
        
        if (!isOnline()) {
            stringId = R.string.Offline;
        } else {
            stringId = R.string.Online;
        }
        
        return activity.getString(stringId);
    }
    
    /* (non-Javadoc)
     * @see com.veldetro.myq.alerts.Device#getIconResource(boolean)
     */
    @Override
    public int getIconResource(boolean showTransitioning) {
        
        if (isOnline()) {
            return R.drawable.drop_camera_on;
        }
        
        return R.drawable.drop_camera_offline;
    }

    /* (non-Javadoc)
     * @see com.veldetro.myq.alerts.Device#getLocation(android.content.Context)
     */
    @Override
    public String getLocation(Context context) {
        // A fixed literal rather than a string resource, so it is not localized.
        return "Camera Events";
    }

    @Override
    public String getExtendedStatus(int doorState, long lastUpdateTimestamp, boolean snse, HomeTabsActivity activity) {
        return formatElapsedSince(lastUpdateTimestamp, activity);
    }
}
