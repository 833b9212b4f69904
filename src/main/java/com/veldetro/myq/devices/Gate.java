/*
 * Gate variant of DoorBase with a gate subtitle, gate icons per state and gate-specific action
 * labels; state parsing and commands come from DoorBase.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;

public class Gate extends DoorBase {
	
	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.Gate);
	}

	@Override
	public int getIconResource(boolean showTransitioning) {
		int result = -1;
		
		
        // Only codes 1 to 5 have gate icons; others, including 8, 9 and -1, fall back to
        // gate_mid_unknown, and supportsCommands is not consulted.
        switch (getDoorState()) {
        case 1:
            result = R.drawable.gate_open;
            break;
        case 2:
            result = R.drawable.gate_closed;
            break;
        case 3:
            result = R.drawable.gate_partial;
            break;
        case 4:
            result = R.drawable.gate_opening;
            break;
        case 5:
            result = R.drawable.gate_closing;
            break;
        default:
            result = R.drawable.gate_mid_unknown;
        }
        
        return result;
    }

    @Override
    public String getLocation(Context context) {
        
        String result = null;
        
        // As in DoorBase, the label names the action: a gate whose suggested state is 2 shows
        // Close_Gate.
        if(getDefaultDesiredState() == 2)
            result = context.getString(R.string.Close_Gate);
        else
            result = context.getString(R.string.Open_Gate);
        
        return result;
    }
}
