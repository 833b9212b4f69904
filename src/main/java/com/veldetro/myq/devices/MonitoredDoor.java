/*
 * Door tracked through sensors that may be monitor-only. supportsCommands decides whether the door
 * counts as controllable, and when it says no, getStatusDetail shows Unknown with the sensor
 * timestamp while the inherited DoorBase icon shows unknown.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;

public class MonitoredDoor extends DoorBase {
	
	@Override
    public boolean isMonitorMode() { 
		boolean result = false;
		// Under the new API the monitor_only_mode flag decides and the myqmonitormode result is
		// discarded; both default to monitor mode when missing.
		if(1==getIntAttribute("myqmonitormode",1)){
			result = true; 
		}
		else{
			result= false;
    	}
		
		if (AppServices.getSettingsHelper().usesNewApi()) {
		    return getBooleanAttribute("monitor_only_mode", true);
        }
		
        return result;
    }
	
	@Override
    public String getStatusDetail(int doorState, long lastUpdateTimestamp, boolean showTransitioning, HomeTabsActivity activity )
    {
	    String result = "";
        
	    if (!supportsCommands()) {
            int stateStringRes = R.string.Unknown;
            // The label takes its time from the dpsnocommstate attribute instead of
            // lastUpdateTimestamp.
            long timestamp = super.getLongAttribute("dpsnocommstate", 0L);
            result =  super.getStatusLabel(stateStringRes, timestamp, activity);
        }else {
            result = super.getStatusDetail(doorState, lastUpdateTimestamp, showTransitioning, activity);
        }
        
        return result;
    }

	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.GarageDoor);
	}
	
	@Override
    public boolean supportsCommands() {
	    boolean result;
	    String key;
	    
	    if (AppServices.getSettingsHelper().usesNewApi()) {
            result = !getBooleanAttribute("sensor_comm_error", false);
            key = "number_of_learned_dps_devices";
        } else {
            result = getIntAttribute("dpsnocommstate", 0) == 0;
            key = "numdpsdevices";
        }
	    
        // Commands are supported when no sensors are learned or no communication error is
        // reported. Example: 2 learned sensors with sensor_comm_error true gives false; 0 learned
        // sensors gives true whatever the error flag.
        boolean numdpsdevices = getIntAttribute(key, 0) == 0;
        
        result = numdpsdevices || result;
        
        return result;
    }
}
