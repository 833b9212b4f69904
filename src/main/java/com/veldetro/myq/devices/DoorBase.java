/*
 * Shared behavior for door-like devices. getDoorState turns the JSON door_state text into a
 * numeric code, and the label, icon, suggested action and the command sent by subscribe are all
 * derived from that code. getDefaultDesiredState picks close (2) or open (1) from the current
 * code, and both subscribe and getLocation read it, so the offered action and the sent action
 * agree. Subclasses override the subtitle and icons but inherit the state parsing and the command.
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

import java.util.Locale;

public class DoorBase extends Device {
	
	// States: 1 open, 2 closed, 3 stopped, 4 opening, 5 closing, 8 moving, 9 open, 10 offline
	public int getStateStringRes(int doorState, boolean showTransitioning)
    {
        int result = R.string.Unknown;
        switch (doorState) 
        {
        case 1:
        case 9:
            result = R.string.Open;
            if (showTransitioning)
            {
                result = R.string.Closing;
            }
            break;
        case 2:
            result = R.string.Closed;
            if (showTransitioning)
            {
                result = R.string.Opening;
            }
            break;
        case 3:
            result = R.string.Stopped;
            if (showTransitioning)
            {
                result = R.string.Closing;
            }
            break;
        case 4:
            result = R.string.Opening;
            break;
        case 5:
            result = R.string.Closing;
            break;
        case 6:
            result = R.string.PosilockDown;
            break;
        case 7:
            result = R.string.AutoReverse;
            break;
        case 8:
            result = R.string.Moving;
            break;
        case 10:
            result = R.string.Offline;
            break;
        default:
            result = R.string.Unknown;
        }
        
        return result;
    }
	
	@Override
	public String getStatusDetail(int doorState, long lastUpdateTimestamp, boolean showTransitioning, HomeTabsActivity activity )
    {
        int stateStringRes = getStateStringRes(doorState, showTransitioning);
        
        // When elapsed time is shown it goes in getExtendedStatus, so the detail is the bare
        // state; otherwise the timestamp is passed to getStatusLabel together with the state.
        if (AppServices.getSettingsHelper().isElapsedTimeShown()) {
            return activity.getString(stateStringRes);
            
        }else {
            return super.getStatusLabel(stateStringRes, lastUpdateTimestamp, activity);
        }
    }
	
	@Override
	public void subscribe(final DeviceChangeListener listener, DeviceClient deviceClient) {
	    String action = "open";
	    
	    // The action follows the default desired state: 2 sends "close", anything else sends
	    // "open". The listener, when present, gets the raw response; nothing here checks it for
	    // success.
	    if (getDefaultDesiredState() == 1) {
	        action = "open";
	    }    else{
            action = "close";
        }
	    
        deviceClient.sendDeviceAction(this, action, new ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                if (listener != null) {
                    listener.onDeviceChanged(response);
                }
            }
        });
	}
	
	@Override
	public int getIconResource(boolean showTransitioning)
    {
        int result = R.drawable.gdo_unknown;
        int doorState = getDoorState();
        
        // A door that cannot take commands shows the unknown icon whatever its state; codes 8, -1
        // and any other unlisted code also end up unknown.
        if (doorState == 0 || !supportsCommands())
        {
            result = R.drawable.gdo_unknown;
        }
        else if (doorState == 2)
        {
            result = R.drawable.gdo_closed;
            if (showTransitioning)
            {
                result = R.drawable.gdo_opening;
            }
        }
        else if (doorState == 1 || doorState == 9)
        {
            result = R.drawable.gdo_open;
            if (showTransitioning)
            {
                result = R.drawable.gdo_closing;
            }
        }
        else if (doorState == 5)
        {
            result = R.drawable.gdo_closing;
        }
        else if (doorState == 4)
        {
            result = R.drawable.gdo_opening;
        }
        else if (doorState == 3)
        {
            result = R.drawable.gdo_partial;
            if (showTransitioning)
            {
                result = R.drawable.gdo_closing;
            }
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
    public String getLocation(Context context) {
        
        String result = null;
        
        // The label names the action that subscribe would send, not the current state.
        if(getDefaultDesiredState() == 2)
            result = context.getString(R.string.Close_Door);
        else
            result = context.getString(R.string.Open_Door);
        
        return result;
    }
    
    @Override
    public int getDoorState(){
    int result = -1;
        
        if (json != null) {
            // Lowercasing with Locale.US keeps the matching independent of the device language.
            // Text outside the six listed values leaves -1, and this path never yields 9 or 10.
            // Without JSON the base class supplies the code.
            String doorState = json.optString("door_state", "unknown").toLowerCase(Locale.US);
            
            switch(doorState) {
            
                case "open":
                    result = 1;
                    break;
                case "opening":
                    result = 4;
                    break;
                case "closing":
                    result = 5;
                    break;
                case "closed":
                    result = 2;
                    break;
                case "stopped":
                    result = 3;
                    break;
                case "moving":
                    result = 8;
                    break;
                    
            
            }
            
        } else {
            result = super.getDoorState();
        }
        
        return result;
    }
    
    @Override
    public int getDefaultDesiredState() {
        // Example: "stopped" parses to 3, so the suggestion is 2 (close); "closed" gives 2 and
        // "opening" gives 4, both suggesting 1 (open), as does -1 for unrecognized text.
        int doorState = getDoorState();
        int result = 1;
        
        switch(doorState) {
        case 1:
        case 3:
        case 5:
        case 9:
            result = 2;
            break;
        }
        
        return result;
    }
}
