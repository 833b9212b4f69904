/*
 * Garage door variant of DoorBase that changes only the subtitle, showing the garage-door label.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;

public class BasicDoor extends DoorBase{

	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.GarageDoor);
	}
	
}
