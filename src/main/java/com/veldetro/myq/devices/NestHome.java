/*
 * Nest structure device with a home/away state, read from the JSON "state" field or, without JSON,
 * from the "away" attribute. getDoorState encodes it as 0 for home and 1 for away or auto-away,
 * and subscribe sends the action for the opposite state, so each call toggles the structure. The
 * command value methods use the same 0/1 code, inverted.
 */
package com.veldetro.myq.devices;

import android.content.Context;
import android.text.TextUtils;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.account.DeviceClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.myq.alerts.Device;

public class NestHome extends Device {
    
    
    @Override
    public String getStatusText() {
        
        String result = "";
        
        if (json != null) {
            // A missing value defaults to "home" on both paths.
            result = json.optString("state", "home");
        } else {
            result = getStringAttribute("away", "home");
        }
        
        return result;
    }

    public String getHomeAwayState() {
        
        String result = super.getStringAttribute("away", null);
        
        if (result.equals("away") || result.equals("auto-away")) {
            result = "home";
        }else {
            result = "away";
        }
        
        return result;
    }
    
    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.NestHome);
    }
    
    @Override
    public void subscribe(final DeviceChangeListener listener, DeviceClient deviceClient) {
        int doorState = getDoorState();
        String action = null;
        
        
        // Example: state "auto-away" gives 1, so "home" is sent; an unrecognized state (-1) sends
        // nothing and the listener is never called.
        if (doorState == 0 ) {
            action = "away";
            deviceClient.sendDeviceAction(this, action, new ResponseCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    if (listener != null) {
                        listener.onDeviceChanged(response);
                    }
                }
            });
        } else if (doorState == 1 ) {
            action = "home";
            deviceClient.sendDeviceAction(this, action, new ResponseCallback() {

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
    public String getDisplayName(Context context) {
        String result = "";
        
        // A non-empty description wins over the device's own name attribute, which falls back to
        // "Unknown".
        if (!TextUtils.isEmpty(description)) {
            result = description;
        }else {
            result = super.getStringAttribute("name", "Unknown");
        }
        
        return result;
    }

    
    @Override
    public String getCommandValue(int desiredDoorState) {
        // Inverts the code: 0 (home) gives "1", and any other value, including -1, gives "0".
        return String.valueOf( desiredDoorState == 0 ? 1 : 0 );
    }
    
    @Override
    public String getDesiredCommandValue(int doorState) {
        return String.valueOf( doorState == 0 ? 1 : 0 );
    }
    
    @Override
    public int getDefaultStateValue()
    {
        return 2;
    }
    
    @Override
    public String getDoorStateKey() {
        // The current and desired states share the same "away" attribute.
        return "away";
    }
    
    @Override
    public String getDesiredDoorStateKey() {
        return "away";
    }
    
    // 0 home, 1 away or auto-away, -1 otherwise
    @Override
    public int getDoorState()
    {
        int result = -1;
        String doorState = "home";
        
        if (json != null) {
            doorState = json.optString("state", "home");
        } else {
            doorState = getStringAttribute("away", "home");
        }
        
        // Case-insensitive, so "Away" also counts as 1; any other text yields -1.
        if( doorState.equalsIgnoreCase("home") )
        {
            result = 0;
        }
        else if( doorState.equalsIgnoreCase("away") || doorState.equalsIgnoreCase("auto-away") )
        {
            result = 1;
        }
        
        return result;
    }
}
