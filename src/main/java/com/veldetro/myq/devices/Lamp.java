/*
 * Lamp device whose on/off state is read from "lamp_state" and encoded as 1 for on, 0 for off and
 * -1 when unknown. subscribe toggles the lamp by sending the action for the opposite state, and
 * getDefaultDesiredState and getLocation offer that opposite state as the suggested action.
 * Labels, icons and status text follow the same code, and the settings flag decides whether
 * elapsed time appears in the extended status or inside the status label.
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

public class Lamp extends Device {

    // States: 0 off, 1 on, 10 offline
    public int getStateStringRes(int doorState, boolean showTransitioning)
    {
        int result = R.string.Unknown;
        // showTransitioning has no effect on the lamp label.
        switch (doorState) 
        {
        case 0:
            result = R.string.PinOff;
            break;
        case 1:
            result = R.string.PinOn;
            break;
        case 10:
        {
            result = R.string.Offline;
            break;
        }
        default:
            result = R.string.Unknown;
            break;
        }
        
        return result;
    }
    
    @Override
    public void subscribe(final DeviceChangeListener listener, DeviceClient deviceClient) {
        // Example: lamp_state "On" gives 1, so "turnoff" is sent; an unknown state (-1) sends
        // nothing and the listener is never called.
        int lampState = getDoorState();
        String action;
        
        if (lampState == 1) {

            action = "turnoff";
            deviceClient.sendDeviceAction(this, action, new ResponseCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    if (listener != null) {
                        listener.onDeviceChanged(response);
                    }
                }
            });

        } else if (lampState == 0) {
            
            action = "turnon";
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
    public String getStatusDetail(int doorState, long lastUpdateTimestamp, boolean showTransitioning, HomeTabsActivity activity) {
        
        
        
        int stateStringRes = getStateStringRes(doorState, showTransitioning);
        
        // With elapsed time shown it moves to getExtendedStatus and the detail is just on/off;
        // otherwise the timestamp goes to getStatusLabel.
        if (AppServices.getSettingsHelper().isElapsedTimeShown()) {
            return activity.getString(stateStringRes);
            
        }else {
            return super.getStatusLabel(stateStringRes, lastUpdateTimestamp, activity);
        }
        
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.Lamp);
    }

    @Override
    public int getIconResource(boolean showTransitioning) {
        int result = -1;
        
        // Any code other than 0 or 1, including -1 for unrecognized text, shows the unknown bulb.
        switch (getDoorState())
        {
        case 1:
            result = R.drawable.light_on;
            break;
        case 0:
            result = R.drawable.light_off;
            break;
        default:
            result = R.drawable.light_unknown;
            break;
        }
        
        if (result == 0)
        {
        	result = super.getIconResource(showTransitioning);
        }
        
        return result;
    }

    
    @Override
    public String getExtendedStatus(int doorState, long lastUpdateTimestamp, boolean showTransitioning, HomeTabsActivity activity) {
        
        String result = "";
        
        if (AppServices.getSettingsHelper().isElapsedTimeShown()) {
            result = formatElapsedSince( lastUpdateTimestamp, activity);
        }
        
        return result;
    }
    
    @Override
    public String getCommandValue(int desiredDoorState) {
        return desiredDoorState == 1 ? String.valueOf(0) : String.valueOf(1);
    }
    
    @Override
    public String getLocation(Context context) {
        
        String result = null;
        
        // The default desired state is the opposite of the current one, so an off or unknown lamp
        // offers Turn_On and an on lamp offers Turn_Off.
        if(getDefaultDesiredState() == 1)
            result = context.getString(R.string.Turn_On);
        else
            result = context.getString(R.string.Turn_Off);
        
        return result;
    }
    
    @Override
    public String getDesiredCommandValue(int doorState) {
        // Command text for the opposite of the current state: on (1) gives "0", off or unknown
        // gives "1".
        return doorState == 1 ? String.valueOf(0) : String.valueOf(1);
    }
    
    @Override
    public int getDefaultStateValue() {
        return -1;
    }
    
    @Override
    public String getDoorStateKey() {
        // Attribute name of the current light state, used in place of a door-state key.
        return "lightstate";
    }
    
    @Override
    public String getDesiredDoorStateKey() {
        return "desiredlightstate";
    }
    
    @Override
    public int getDoorState()
    {
        int result = -1;
        if (this.json != null)
        {
            // Matching ignores case, so "ON" or "off" also parse; any other text or a missing key
            // leaves -1.
            String lampState = this.json.optString("lamp_state", "unknown");
            
            if (lampState.equalsIgnoreCase("On")) {
                result = 1;
            }else if(lampState.equalsIgnoreCase("Off")){
                result = 0;
            }
        } else 
        {
            result = super.getDoorState();
        }
        
        return result;
    }
    
    @Override
    public int getDefaultDesiredState() {
        
        int result = 1;
        
        // Only an on lamp suggests 0; off and unknown both suggest 1.
        if (getDoorState() == 1) {
            result = 0;
        }
        
        return result;
    }
}
