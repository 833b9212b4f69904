/*
 * Runs the last step of in-app hub setup. It sends the chosen home Wi‑Fi settings to the hub and
 * fetches the hub's serial. It then waits, leaves Wi‑Fi through NetworkHelper, registers the hub
 * with the account, and saves names for the hub and its first child device. Each step starts the
 * next from its callback: saveNetworkConfig, requestHubKey, a delayed message 2 handled in
 * onMessage, checkHomeNetwork, registerHub, then saveNames and onNameSet from the Save button.
 * setNetworkConfig must be called before the view is built, because onCreateView starts the chain
 * with that config. A failing step ends in showRegisterFailed, which swaps the status text for the
 * failure panel.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veldetro.account.DeviceService;
import com.veldetro.account.GatewaySetupClient;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceStatus;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.devices.Gateway;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.format.WeakHandler;

import java.util.List;

/**
 * Implements NameCallback to learn whether the hub's name was saved, and MessageCallback so the
 * WeakHandler can deliver the delayed registration message.
 */
public class ConnectHubFragment extends BaseHeaderFragment
		implements DeviceAttributeClient.NameCallback, WeakHandler.MessageCallback{

	private TextView statusText;
	private GatewayActivity activity;
	private EditText gatewayNameInput;
	private EditText deviceNameInput;
	/**
	 * Registered hub from registerGateway; it stays null until registration succeeds, and
	 * saveNames and onNameSet read it.
	 */
	private Device gateway;
	private View successContainer;
	private View failContainer;
	/**
	 * Home network picked on the network list; onCreateView hands it to saveNetworkConfig, so it
	 * must be set before the view is created.
	 */
	private DeviceStatus networkConfig;
	private MessageHelper dialogHelper;
	/**
	 * Serial from getSerial, kept until the delayed message 2 passes it to registerHub.
	 */
	private String registrationKey;
	private GatewaySetupClient apiClient;
	private View supportButton;
	private AnalyticsTracker analytics;
	private WeakHandler<ConnectHubFragment> handler;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (GatewayActivity) getActivity();
		dialogHelper = activity.getHelper();
		apiClient = new GatewaySetupClient();
		analytics = AnalyticsTracker.getInstance();
		handler = new WeakHandler<ConnectHubFragment>(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		activity.setTitle(R.string.Connecting);
		setContentLayout(R.layout.wifi_connect_hub);
		statusText = (TextView)view.findViewById(R.id.connect_hub_message);
		successContainer = view.findViewById(R.id.connect_success_container);
		failContainer = view.findViewById(R.id.connect_fail_container);
		gatewayNameInput = (EditText) view.findViewById(R.id.edit_register_gateway_name);
		deviceNameInput = (EditText) view.findViewById(R.id.edit_register_device_name);
		rightButton.setText(R.string.Save);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNames();
			}
		});

		supportButton = view.findViewById(R.id.customer_support);
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpLinks.openFaq(activity);
			}
		});

		// This progress dialog stays up through the whole chain; registerHub only changes its
		// text, and it is dismissed on the registration result or on failure.
		dialogHelper.showProgress(0, R.string.Connecting, true);
		saveNetworkConfig(networkConfig);
		return view;
	}

	private void requestHubKey() {

		apiClient.getSerial(new GatewaySetupClient.SerialCallback() {
			@Override
			public void onSerial(ApiRequest.ApiResponse response, String serial) {
				if (response.isSuccessful()) {
					registrationKey = serial;
					// Registration does not start at once: message 2 fires after 60 000 ms, and
					// onMessage then calls checkHomeNetwork.
					handler.sendEmptyMessageDelayed(2, 60000);
				} else {
					showRegisterFailed();
				}
			}
		});
	}

	private void registerHub(String key) {
		NetworkHelper.getInstance().unbindNetwork(AppServices.getApplication()); // Ensure network is unbound
		// Ended in the callback below with a success or failure label.
		analytics.startTimer("wifi_provisioning", "wp_attempt_register_Hub");

		activity.setTitle(R.string.Register);
		dialogHelper.setProgressMessage(R.string.Registering_Hub);

		AppServices.getApiClient().registerGateway(key, new DeviceService.GatewayCallback() {
			@Override
			public void onGatewayRegistered(ApiRequest.ApiResponse response, Gateway deviceInfo) {
				dialogHelper.dismissAll();
				statusText.setVisibility(View.GONE);
				if (response.isSuccessful()) {
					// Successfully registered
					gateway = deviceInfo;
					successContainer.setVisibility(View.VISIBLE);
					// The subtitle is only a hint here; saveNames sends the same subtitle as the
					// name when the field is left empty.
					gatewayNameInput.setHint(gateway.getSubtitle(activity));

					// Only gateway-type hubs get the second field for naming a child device.
					if (gateway.isGatewayType()) {
						deviceNameInput.setVisibility(View.VISIBLE); // Show the device name field
					}

					buttonBar.setVisibility(View.VISIBLE);
					rightButton.setVisibility(View.VISIBLE);
					AppServices.getDeviceManager().refreshDevices(); // Refresh the devices list
					analytics.endTimer("wifi_provisioning", "wp_attempt_register_Hub", "wp_register_Hub_success");
					analytics.endTimer("wifi_provisioning", "wp_enter_in_app_provisioning", "wp_in_app_provisioning_success");
				} else {
					analytics.endTimer("wifi_provisioning", "wp_attempt_register_Hub", "wp_register_Hub_failed");
					dialogHelper.showMessage(response.getErrorMessage());
					showRegisterFailed();
				}
			}
		});
	}

	private void showRegisterFailed() {
		// Closes, as a failure, the timer that NetworkSelectFragment starts as
		// wp_enter_in_app_provisioning; registerHub closes it as a success.
		analytics.endTimer("wifi_provisioning", "wp_enter_in_app_provisioning", "wp_in_app_provisioning_failure");
		dialogHelper.dismissAll();
		failContainer.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.GONE);
	}

	private void saveNetworkConfig(DeviceStatus config) {

		analytics.startTimer("wifi_provisioning", "wifi_provision_save_config");
		// On success the chain goes on to requestHubKey; on failure the user gets the failure
		// panel plus an error dialog.
		apiClient.saveConfig(config, new GatewaySetupClient.ConfigSaveCallback() {
			@Override
			public void onSaved(boolean success) {

				if (success) {
					requestHubKey();
					analytics.endTimer("wifi_provisioning", "wifi_provision_save_config", "wp_save_config_success");
				} else {
					analytics.endTimer("wifi_provisioning", "wifi_provision_save_config", "wp_save_config_failure");
					dialogHelper.dismissAll();
					showRegisterFailed();
					DialogHelper.getInstance().showError(activity, R.string.Save_WiFI_Failed);
				}
			}
		});
	}

	private void checkHomeNetwork() {
		// Only a false result from disconnectWifi goes on to registration; true is treated as a
		// failure.
		if (!NetworkHelper.getInstance().disconnectWifi(activity)) {
			analytics.trackEvent("wifi_provisioning", "wp_connected_to_home_network");
			registerHub(registrationKey);
		} else {
			showRegisterFailed();
		}
		// Runs on both branches, so stored hub networks are removed whether or not registration
		// starts.
		NetworkHelper.getInstance().removeMyQNetworks();
	}

	private void saveNames() {

		AppServices.getSessionInfo().setNewDeviceId(gateway.getConnectServerDeviceId());
		AppServices.getSessionInfo().setNewDeviceId(gateway.getMyQDeviceId());
		DeviceAttributeClient client = new DeviceAttributeClient(true);

		if (gateway != null) {

			String gatewayName = gatewayNameInput.getText().toString();
			if (TextUtils.isEmpty(gatewayName)) {
				gatewayName = gateway.getSubtitle(activity);
			}
			// Only this call reports back to onNameSet, so closing the screen depends on the hub's
			// name being saved.
			client.setDeviceName(gateway.getConnectServerDeviceId(), gateway.getMyQDeviceId(), gatewayName, this);

			List<Device> devices = AppServices.getDeviceManager().getChildDevices(gateway.getConnectServerDeviceId());
			if (devices != null && devices.size() > 0) {
				// Only the first child device is named; with no children, only the hub's name is
				// sent.
				Device door = devices.get(0);
				if (door != null) {
					String connectDeviceId = door.getConnectServerDeviceId();
					int myQId = door.getMyQDeviceId();
					// Trimmed, so a blank-only entry falls back to the GarageDoor string.
					String doorName = deviceNameInput.getText().toString().trim();

					if (TextUtils.isEmpty(doorName)) {
						doorName = activity.getString(R.string.GarageDoor);
					}
					client.setDeviceName(connectDeviceId, myQId, doorName, (DeviceAttributeClient.NameCallback)null); // Set the door name and don't wait for the callback
				}
			}
		}
	}

	@Override
	public void onNameSet(boolean success, String message) {
		if (success) {
			// After a successful save, a hub that is not gateway type sends the user on to add a
			// device before the activity finishes.
			if (!gateway.isGatewayType()) {
				activity.openAddDevice();
			}
			activity.finish();
		} else {
			// Uses a fixed message when the server returns none.
			if (TextUtils.isEmpty(message)) {
				dialogHelper.showMessage(R.string.SavingNameFailed);
			} else {
				dialogHelper.showMessage(message);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppServices.getDeviceManager().stopUpdates();
	}

	public void setNetworkConfig(DeviceStatus network) {
		networkConfig = network;
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 2:
				checkHomeNetwork();
				break;
		}
	}
}
