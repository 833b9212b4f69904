/*
 * Garage door variant with its own icon choice, including locked and unlocked artwork behind the
 * "indubitableness" feature flag. When the reported state, as decimal text, equals the
 * application's pendingCommandValue, it records the end of that command's timing as it picks the
 * icon.
 */
package com.veldetro.myq.devices;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;

public class GarageDoor extends DoorBase{

	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.GarageDoor);
	}
	@Override
	public int getIconResource(boolean showTransitioning) {

		int state = getDoorState();
		int iconResource = -1;

		// Unlike DoorBase, supportsCommands is ignored, and states 3 and 9 show the partial icon
		// even with showTransitioning.
		switch (state) {
		case 9:
			// pendingCommandValue holds the awaited state as decimal text, so state 9 matches "9". A
			// match records the end of that command's timing.
			if (String.valueOf(state).equals(AppServices.getApplication().pendingCommandValue)){
				AppServices.getApplication().recordEndTime( "Devices", "CommandState", "GDO,UP" );
			}
			// falls through to the partial icon
		case 3:
			iconResource = R.drawable.gdo_partial;
			return iconResource;

		case 1:
			iconResource = R.drawable.gdo_open;

			if (AppServices.getSettingsHelper().isFeatureEnabled("indubitableness")){
				iconResource = R.drawable.gdo_open_unlocked;
			}
			// Checked after the feature flag, so transitioning artwork wins over the unlocked
			// icon.
			if (showTransitioning) iconResource = R.drawable.gdo_closing;

			if (String.valueOf(state).equals(AppServices.getApplication().pendingCommandValue)){
				AppServices.getApplication().recordEndTime( "Devices", "CommandState", "GDO,UP" );
			}
			break;

		case 2:
			iconResource = R.drawable.gdo_closed;

			if (AppServices.getSettingsHelper().isFeatureEnabled("indubitableness")){
				iconResource = R.drawable.gdo_closed_locked;
			}

			if (showTransitioning) iconResource = R.drawable.gdo_opening;

			// A match on closed records "GDO,DOWN", while a match on open or 9 records "GDO,UP".
			if (String.valueOf(state).equals(AppServices.getApplication().pendingCommandValue)){
				AppServices.getApplication().recordEndTime( "Devices", "CommandState", "GDO,DOWN" );
			}
			break;

		case 4:
			iconResource = R.drawable.gdo_opening;                
			break;
		case 5:         
			iconResource = R.drawable.gdo_closing;
			break;

		default:
			iconResource = R.drawable.gdo_unknown;
		}

		return iconResource;
	}
}
