/*
 * Hosts the schedule editor. It loads the event to edit from the launching intent or starts a
 * blank one, keeps cloned copies of the event's original device states, and shows the schedule
 * fragment first. Its fragments reach the shared event through onAccountChanged and the filtered
 * device list through getDevices. Back presses are routed by fragment tag: the editor can confirm
 * unsaved changes, and the device list can block leaving while a state is missing.
 */
package com.veldetro.myq.features.scheduling;

import android.os.Bundle;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.alerts.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the views to create, edit, or delete a schedule
 */
public class ScheduleEventActivity extends NavigationActivity {

	private Automation event;

	/**
	 * This is the snapshot taken in onCreate, not the event's live list.
	 * ScheduleEventFragment.devicesUnchanged compares it with the event's current states.
	 */
	private List<Automation.DeviceState> deviceStates;

	private List<Device> devices;

	public Automation onAccountChanged() {
		return event;
	}

	public List<Automation.DeviceState> getDeviceStates() {
		return deviceStates;
	}

	/**
	 * Builds a new list on every call and also stores it in the field. Devices of the other type
	 * and devices with a work light error are left out.
	 */
	public List<Device> getDevices() {
		List<Device> allDevices = AppServices.getDeviceManager().getCombinedDevices();
		devices = new ArrayList<>();

		// filter other (unknown) devices from list
		for (Device device : allDevices) {
			if (device.isOtherDeviceType() || device.hasWorkLightError()) {
				//skip
			} else {
				devices.add(device);
			}
		}
		return devices;
	}

	@Override
	public void onBackPressed() {
		// A fragment whose saved flag is set falls through to the default back behaviour. Save,
		// delete and discard set that flag before calling here. Otherwise handleBack decides, and
		// it may call back in here once it sets saved.
		if (getCurrentFragmentTag().equals("schedule_event")) {
			ScheduleEventFragment scheduleEventFragment = (ScheduleEventFragment) getCurrentFragment();
			if (!scheduleEventFragment.isSaved()) {
				scheduleEventFragment.handleBack();
				return;
			}
		} else if (getCurrentFragmentTag().equals("device_states")) {
			DeviceStatesFragment deviceStatesFragment = (DeviceStatesFragment) getCurrentFragment();
			if (deviceStatesFragment.validateSelection()) {
				return;
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getBundleExtra("schedule");
		if (extras != null) {
			event = (Automation) extras.getSerializable("event");
		}

		ScheduleEventFragment scheduleFragment = new ScheduleEventFragment();
		Bundle args = new Bundle();

		// With no "event" inside the "schedule" bundle extra, the screen edits a new empty
		// Automation. The fragment is told the schedule is new, which hides its delete action.
		if (event == null) {
			// no event passed in -> new schedule
			args.putBoolean("new_schedule", true);
			setTitle(R.string.New_Schedule);

			event = new Automation();
		} else {
			setTitle(R.string.Schedule);
			args.putBoolean("new_schedule", false);
		}

		deviceStates = new ArrayList<>();

		// keep a copy of the original device states to detect changes
		for (Automation.DeviceState item : event.getDeviceStates()) {
			deviceStates.add((Automation.DeviceState) item.clone());
		}

		scheduleFragment.setArguments(args);

		showFragment(scheduleFragment, "schedule_event");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		hideKeyboard();
	}
}
