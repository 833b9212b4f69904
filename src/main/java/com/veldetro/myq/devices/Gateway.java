/*
 * Gateway or hub device that is always hidden and exposes no controllable state: its command
 * methods return null, its default state is -1 and its state keys are empty. Its own queries cover
 * a pending-bootload-abandoned flag and whether the info value is "arrayent", and the two helper
 * methods simply forward to these.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.Device;

public class Gateway extends Device {
	public Gateway(){
		setType("ethernetgateway");
	}
    /* (non-Javadoc)
     * @see com.veldetro.myq.alerts.Device#isHidden()
     */
    @Override
    public boolean isHidden() {
        return true;
    }
    
    public boolean isBootloadAbandoned(){
    	boolean result = false;
    	
    	// A missing attribute counts as not abandoned.
    	result = getBooleanAttribute("pending_bootload_abandoned", false);
    
    	return result;
    }
    
    public boolean isArrayentGateway(){
    	boolean result = false;
    	
    	// Matching is exact and case-sensitive.
    	if (info.equals("arrayent") )return true;
    
    	return result;
    }

    /** An Arrayent gateway is being updated (ManagePlacesFragment shows the Arrayent progress). */
    public boolean isUpdatePending() {
        return isArrayentGateway();
    }

    /** An abandoned bootload needs the hardware update. */
    public boolean needsHardwareUpdate() {
        return isBootloadAbandoned();
    }

	@Override
	public String getSubtitle(Context context) {
		String result = "Unknown";
		
		int nameRes = R.string.Gateway;
		
		// The newer API labels the same device a hub, so only the subtitle text changes.
		if (AppServices.getSettingsHelper().usesNewApi()) {
		    nameRes = R.string.Hub;
		}
		
		result = context.getString(nameRes);
				
		return result;
	}

	@Override
	public String getCommandValue(int desiredDoorState) {
		return null;
	}

	@Override
	public String getDesiredCommandValue(int doorState) {
		return null;
	}

	@Override
	public int getDefaultStateValue() {
		return -1;
	}

	@Override
	public String getDoorStateKey() {
		return "";
	}

	@Override
	public String getDesiredDoorStateKey() {
		return "";
	}

}
