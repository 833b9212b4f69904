/*
 * Lists the devices a schedule can use, and stops the user from leaving while any chosen device
 * has no state. The device list comes from the hosting ScheduleEventActivity, which filters it.
 * The device states that validateSelection checks come from that activity's event. The activity's
 * back handling and this fragment's own key listener both call validateSelection, so the rule
 * holds whichever one receives the back key.
 */
package com.veldetro.myq.features.scheduling;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.adapter.DeviceStateAdapter;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.alerts.Device;

import java.util.List;

/**
 * This fragment displays a list of all devices which can be added
 */
public class DeviceStatesFragment extends ListFragment {
	private ScheduleEventActivity activity;
	private List<Device> devices;
	private boolean loaded = false;

	private DeviceStateAdapter adapter;

	/**
	 * Takes a freshly filtered list from the activity on each call. The first call builds the
	 * adapter and attaches it; later calls swap the items into that adapter and notify it.
	 */
	private void refreshList() {
		devices = activity.getDevices();

		if (adapter == null) {
			adapter = new DeviceStateAdapter(activity, R.layout.device_states_item, devices);
			setListAdapter(adapter);
		} else {
			adapter.replaceItems(devices);
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Returns true to block back navigation. The first state that is an empty string shows the
	 * warning dialog and ends the scan. An event with no device states returns false, so back
	 * proceeds.
	 */
	public boolean validateSelection() {
		List<Automation.DeviceState> devicesList = activity.onAccountChanged().getDeviceStates();

		for (Automation.DeviceState deviceStateItem : devicesList) {
			String state = deviceStateItem.getState();

			if (state.isEmpty()) {
				activity.getHelper().showPositiveDialog(R.string.Blank, R.string.Device_State_Not_Selected, R.string.OK, null);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ScheduleEventActivity) getActivity();
		activity.setTitle(R.string.Devices_And_States);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_schedule_device, container, false);

		refreshList();

		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return validateSelection();
					}
				}
				return false;
			}
		});

		return v;
	}
}
