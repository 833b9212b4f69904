/*
 * Commercial door opener variant of DoorBase with its own subtitle and a commercial-door icon for
 * each door state.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;

public class CommercialDoor extends DoorBase{
	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.CommercialDoorOpener);
	}
	@Override
	public int getIconResource(boolean showTransitioning) {
		int result = -1;
	    
		// Only codes 1 to 5 have icons; 8, 9 and -1 (unrecognized text) get the unknown icon.
		// Unlike DoorBase, supportsCommands is not checked here.
		switch (getDoorState()) {
        case 1:
            result = R.drawable.cd_open;
            break;
        case 2:
            result = R.drawable.cd_closed;
            break;
        case 3:
            result = R.drawable.cd_stopped;
            break;
        case 4:
            result = R.drawable.cdo_opening;
            break;
        case 5:
            result = R.drawable.cdo_closing;
            break;
        default:
            result = R.drawable.cd_unknown;
        }
		
		return result;
	}
	
}
