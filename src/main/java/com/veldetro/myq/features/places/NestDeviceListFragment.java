/*
 * Lists the child devices of the currently selected id in an expandable list and keeps their
 * camera notification data current. onResume fetches devices. After a successful fetch, it either
 * applies alert rules to NestCamera devices, or fetches partner cameras and copies their
 * notification flag and name-sorted zones onto the matching devices. Both paths end in
 * refreshDeviceList, which retitles the screen and rebinds the adapter. When partner management is
 * on, an unlink link confirms and then loads device "5" with this fragment as callback; onSuccess
 * logs the unlink and goes back.
 */
package com.veldetro.myq.features.places;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.account.CameraPartnerClient;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.device.DeviceListLoader;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.adapter.DeviceExpandableAdapter;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.PartnerInfo;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.features.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NestDeviceListFragment extends Fragment implements DeviceListLoader.DeviceListCallback {

	/**
	 * Partner cameras from the latest fetch, cleared before each request.
	 */
	private List<NestCamera> nestDevices;
	private DeviceExpandableAdapter adapter;
	private ExpandableListView deviceList;
	private View headerView;

	private NavigationActivity activity;
	private List<Device> devices;
	private ProgressBar progressBar;
	/**
	 * Resolved from the shared selection id by both updateTitle and refreshDeviceList.
	 */
	private Device selectedDevice;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.nest_device_list, container, false);

		activity 		= (NavigationActivity) getActivity();


		boolean isIntelliVIOSN 	= AppServices.getFeatureFlags().isPartnerManagementEnabled();
		if(isIntelliVIOSN){
			TextView unlink = (TextView) rootView.findViewById(R.id.unlink_Account);
			unlink.setVisibility(View.VISIBLE);
			// The unlink link reuses the dialog title string with its last character removed.
			String s = getResources().getString(R.string.PartnerUnlinkTitle);
			// Strip off the trailing character
			unlink.setText(s.substring(0, s.length() - 1));

			InstrumentationCallbacks.setOnClickListenerCalled(unlink, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					unlinkAccount();
				}
			});
		}
		progressBar 			= (ProgressBar) rootView.findViewById(R.id.nest_progressBar);
		deviceList 				= (ExpandableListView) rootView.findViewById(R.id.list_device);
		deviceList.setGroupIndicator(null);
		headerView     			= rootView.findViewById(R.id.device_header);

		setHasOptionsMenu(true);

		// Starts empty so refreshDeviceList can loop over it before any partner fetch returns.
		nestDevices = new ArrayList<>();

		updateTitle();

		return rootView;
	}

	/*************************************************************************
	 * UI
	 *************************************************************************/

	private void updateTitle()
	{
		String id = AppServices.getSelection().getSelectedId();

		selectedDevice = AppServices.getDeviceManager().findDevice(id);

		if (selectedDevice != null && getActivity() != null) {
			// The title is the Nest label followed by the device's "name" attribute, or "Home"
			// when it has none.
			String title = String.format("%s %s", activity.getString(R.string.ManagePlacesNest), String.valueOf(selectedDevice.getAttribute("name", "Home")));
			activity.setTitle(title);
		}
	}

	private void applyDeviceUpdates(List<AlertRule> rules){

		for (AlertRule rule : rules) {

			int ruleID = rule.getDeviceId();
			Device device = Device.getByMyQDeviceId(ruleID);
			// Rules whose device id matches no device, or a device that is not a Nest camera, are
			// skipped.
			if(device != null && device.isNestCamera()){
				((NestCamera) device).setNotification(rule);
			}
		}


		refreshDeviceList();
	}

	// Loads the notification rules for the cameras
	private void loadDeviceUpdates(){
		AppServices.getPartnerClient().getRules(new RuleSceneClient.RuleListCallback() {
			@Override
			public void onRules(ApiResponse response, ArrayList<AlertRule> rules) {
				applyDeviceUpdates(rules);
			}
		});
	}

	private void loadNestDevices(){
		nestDevices.clear();
		AppServices.getPartnerClient().getCameras(new CameraPartnerClient.CameraListCallback() {
			@Override
			public void onCameras(boolean isLinked, String message, List<NestCamera> nestDivices) {
				// An unlinked account leaves the list empty, but the list is still refreshed so
				// the progress bar is hidden.
				if(isLinked){
					nestDevices.addAll(nestDivices);
				}
				refreshDeviceList();
			}
		});


	}

	protected synchronized void refreshDeviceList(){
		String id = AppServices.getSelection().getSelectedId();
		devices = AppServices.getDeviceManager().getChildDevices(id);

		// Partner camera data is copied only on the path that loaded partner cameras; on the rules
		// path it was set by applyDeviceUpdates.
		if(!AppServices.getAccountSettings().hasMyqCameraRules()){
			for (NestCamera nestCamera : nestDevices) {
				NestCamera myQDevice = (NestCamera) Device.findById(nestCamera.getDeviceId());
				if (myQDevice != null) {

					myQDevice.setNotificationsOn(nestCamera.isNotificationsOn());
					myQDevice.getZones().clear();
					List<NestCamera.Zone> zones = nestCamera.getZones();
					// Zones are sorted by name; lists of zero or one zone are copied as they are.
					if (zones != null && zones.size() > 1) {
						Collections.sort(zones, new Comparator<NestCamera.Zone>() {
							@Override
							public int compare(NestCamera.Zone o1, NestCamera.Zone o2) {
								return o1.getName().compareTo(o2.getName());
							}
						});
					}
					myQDevice.getZones().addAll(zones);

				}
			}
		}


		selectedDevice = AppServices.getDeviceManager().findDevice(id);

		if(selectedDevice != null) {
			updateTitle();
			if (devices != null && devices.size() > 0) {
				headerView.setVisibility(View.VISIBLE);
				// The adapter is created once and reused afterwards, so later refreshes only swap
				// its device list.
				if (adapter == null) {
					adapter = new DeviceExpandableAdapter(getActivity(), deviceList, devices);
					deviceList.setAdapter(adapter);
				} else {
					adapter.setDevices(devices);
					adapter.notifyDataSetChanged();
				}
			} else {
				headerView.setVisibility(View.GONE);
			}
		}
		// The progress bar is hidden even when the selected device no longer exists.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppServices.getDeviceManager().fetchDevices(new DeviceManager.DeviceListCallback() {
			@Override
			public void onResult(ApiResponse apiResponse, List<Device> list) {
				if(apiResponse.isSuccess()){

					// The account setting picks the path: alert rules for cameras, or partner
					// cameras applied onto myQ devices.
					if(AppServices.getAccountSettings().hasMyqCameraRules()){
						//check updates for camera
						loadDeviceUpdates();
					}else {
						//get the partner cameras and then apply them to the myQ devices
						loadNestDevices();
					}

				}

			}
		});

	}

	@Override
	public void onSuccess(boolean success) {
		// A failed unlink leaves the screen open with no message.
		if (success) {
			AnalyticsTracker.getInstance().logAction( "Nest_Account_unlink" );
			activity.onBackPressed();
		}
	}

	@Override
	public void onSuccessWithDevices(boolean success, ArrayList<PartnerInfo> loadedDevices) {
		//no op
	}

	@Override
	public void onSuccessWithText(boolean success, String message) {
		//no op
	}

	public void unlinkAccount() {
		activity.getDialogHelper().showFormattedDialog(R.string.PartnerUnlinkTitle, R.string.PartnerUnlinkConfirmation, R.string.Cancel, R.string.Unlink, null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeviceListLoader().loadDevice("5", NestDeviceListFragment.this);
					}
				});
	}
}
