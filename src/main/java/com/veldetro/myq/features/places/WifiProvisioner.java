/*
 * Runs hub Wi‑Fi provisioning from the phone as a state machine over ApState, driven by Wi‑Fi
 * broadcasts and delayed handler messages. startListening registers the receiver. Scan broadcasts
 * report nearby hub SSIDs to the ScanListener, and connect broadcasts run checkConnection.
 * startProvisioning joins the hub network, message 3 ends an attempt still pending after 30 s, and
 * message 1 asks the hub for its version to open either in-app setup or the hub's web page. In the
 * web path, leaving the hub network on the wifi_setup screen reconnects, and message 2 thirty
 * seconds later picks failure or gateway registration.
 */
package com.veldetro.myq.features.places;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.text.TextUtils;

import com.veldetro.account.GatewaySetupClient;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.activity.WebViewFragmentActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.format.WeakHandler;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

public class WifiProvisioner implements WeakHandler.MessageCallback{

	/**
	 * Receives the filtered hub SSIDs each time loadScanResults runs; the same list instance is
	 * passed on every call.
	 */
	public interface ScanListener {
		void onNetworksFound(List<String> networks);
	}

	private NavigationActivity activity;
	private WifiManager wifiManager;
	/**
	 * SSID of the hub being provisioned, set by connectToHubNetwork; an empty value stops the
	 * connection and completion checks from matching.
	 */
	private String hubSsid;
	private MessageHelper dialogHelper;
	private List<ScanResult> scanResults;
	private List<String> foundSsids;
	private ScanListener listener;
	private AnalyticsTracker analytics;
	private GatewaySetupClient apiClient;
	private WeakHandler<WifiProvisioner> handler;

	/**
	 * Only AP_START and AP_WEB_PROGRESS change how a connect broadcast is handled; the other
	 * values only record progress.
	 */
	public enum ApState {
		AP_NONE,
		AP_START,
		AP_CONNECTED_TO_HUB,
		AP_IN_APP_PROGRESS,
		AP_WEB_PROGRESS,
		AP_COMPLETE_PENDING,
		AP_COMPLETED,
	}

	private ApState state = ApState.AP_NONE;
	private boolean connecting = false;
	/**
	 * Holds the number parsed from the hub's version reply, compared with 3 in checkGatewayCount.
	 */
	private int gatewayCheckCount = 0;

	public WifiProvisioner(NavigationActivity navActivity, ScanListener scanListener) {
		activity = navActivity;
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		dialogHelper = activity.getHelper();
		foundSsids = new ArrayList<String>();
		listener = scanListener;
		analytics = AnalyticsTracker.getInstance();
		apiClient = new GatewaySetupClient();
		handler = new WeakHandler<WifiProvisioner>(this);
	}

	private void setState(ApState newState) {
		state = newState;
	}

	private void promptConnectToHub(final String ssid) {
		String title = activity.getString(R.string.WiFiProvisioningTitle);
		String message = activity.getString(R.string.Provison_Hub_Msg, ssid);
		dialogHelper.showTwoButtonDialog(title, message, R.string.No, R.string.Yes, null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						connectToHubNetwork(ssid);
						analytics.startTimer("wifi_provisioning", "wp_attempt_connect_to_Hub");

						String title = activity.getString(R.string.WiFiProvisioningTitle);
						String message = activity.getString(R.string.Connecting_to, ssid);
						dialogHelper.showProgress(title, message, true);
						// Message 3 ends the attempt after 30 000 ms unless checkConnection
						// cancels it on success.
						handler.sendEmptyMessageDelayed(3, 30000);
					}
				}, false);
	}

	private void loadScanResults() {
		scanResults = wifiManager.getScanResults();
		foundSsids.clear();
		for (ScanResult network : scanResults) {
			// Keeps only SSIDs made of MyQ- followed by exactly three more characters, seven in
			// total.
			if (network.SSID.startsWith("MyQ-") && network.SSID.length() == 7) {
				foundSsids.add(network.SSID);
			}
		}
		listener.onNetworksFound(foundSsids);
	}

	private void checkConnection() {

		String targetSsid = MyqUtils.quote(hubSsid);
		String activeNetwork = NetworkHelper.getInstance().getSsid();

		switch (state) {
			// Any connect broadcast in AP_START that is not the hub network reruns
			// connectToHubNetwork, until message 3 ends the attempt.
			case AP_START:
				if (!TextUtils.isEmpty(hubSsid) && activeNetwork.contentEquals(targetSsid)) {
					// Connected
					setState(ApState.AP_CONNECTED_TO_HUB);
					handler.removeMessages(3);
					// Message 1 runs checkGatewayCount 5 000 ms after the hub is joined.
					handler.sendEmptyMessageDelayed(1, 5000);
					analytics.endTimer("wifi_provisioning", "wp_attempt_connect_to_Hub", "wp_connect_to_Hub_success");
				} else {
					// Try to connect again
					connectToHubNetwork(hubSsid);
				}
				break;
			case AP_WEB_PROGRESS:
				// Joining any network without MyQ- in its name counts as the hub releasing the
				// phone; still being on a MyQ- network ends in failure.
				if (!activeNetwork.contains("MyQ-")) {
					// Continues only while the wifi_setup screen is current; otherwise the
					// broadcast is ignored and the state stays AP_WEB_PROGRESS.
					if (activity.getCurrentFragmentTag().contains("wifi_setup")) {
						setState(ApState.AP_COMPLETE_PENDING);
						wifiManager.startScan();
						handler.sendEmptyMessageDelayed(2, 30000); // Proceed with provisioning in 30 sec
						// Quotes are stripped because hubSsid came from getSsid in
						// openSetupWebPage, and connectToHubNetwork quotes the SSID again.
						hubSsid = hubSsid.replace("\"", "");
						connectToHubNetwork(hubSsid); // This will disconnect and the SCAN_RESULTS will happen.
						dialogHelper.showProgress(activity.getString(R.string.WiFiProvisioningTitle), activity.getString(R.string.Complete_Provisioning), false);
					}
				} else {
					showProvisionFailed();
				}
				break;
		}
	}

	/**
	 * Runs from message 3. The failure dialog appears only on the manage_devices screen. A failed
	 * attempt ends in resetProvisioning.
	 */
	private void onHubConnectAttemptEnd() {
		String targetSsid = MyqUtils.quote(hubSsid);
		String activeNetwork = NetworkHelper.getInstance().getSsid();

		if (!TextUtils.isEmpty(hubSsid) && activeNetwork.contentEquals(targetSsid)) {
			// Connected
			setState(ApState.AP_CONNECTED_TO_HUB);
			// Same success path as checkConnection, but message 3 is the one being handled, so
			// there is nothing to cancel.
			handler.sendEmptyMessageDelayed(1, 5000);
			analytics.endTimer("wifi_provisioning", "wp_attempt_connect_to_Hub", "wp_connect_to_Hub_success");
			return;
		} else {
			dialogHelper.dismissAll();
			if (activity.getCurrentFragmentTag().contains("manage_devices")) {
				dialogHelper.showPositiveDialog(R.string.Wifi_Provisioning_Failed, R.string.Wifi_Provisioning_Failed_Msg,
						R.string.OK, null);
				analytics.endTimer("wifi_provisioning", "wp_attempt_connect_to_Hub", "wp_connect_to_Hub_failed");
			}
		}

		resetProvisioning();
	}

	private void showProvisionFailed() {

		// Clearing hubSsid and moving to AP_COMPLETED stops later connect broadcasts from acting
		// on this attempt.
		hubSsid = "";
		setState(ApState.AP_COMPLETED);

		// The dialog appears only on the wifi_setup screen, and its OK button goes back.
		if (activity.getCurrentFragmentTag().contains("wifi_setup")) {
			AppLog.log(AppLog.LogLevel.ERROR, this, "Wifi provision failed");

			dialogHelper.showPositiveDialog(R.string.Wifi_Provisioning_Failed,
					R.string.Wifi_Provisioning_Failed_Msg,
					R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									activity.onBackPressed();
								}
							},
					(Object) null);
		}
	}

	private void completeProvisioning() {

		AppLog.debug(this, "Complete WiFi Provisioning");
		dialogHelper.dismissAll();

		// A hub still seen in the scan results means provisioning failed
		for (String ssid : foundSsids) {
			// ScanResult SSIDs are unquoted, so the quotes are removed from hubSsid before
			// matching.
			if (!TextUtils.isEmpty(hubSsid) && ssid.contains(hubSsid.replace("\"", ""))) {
				showProvisionFailed();
				return;
			}
		}

		String activeNetwork = NetworkHelper.getInstance().getSsid();
		AppLog.debug(this, "Active Network: " + activeNetwork);

		// Registration opens only when an SSID is on record and the phone is off every MyQ-
		// network; either way the state ends as AP_COMPLETED.
		if (!TextUtils.isEmpty(hubSsid) && !activeNetwork.contains("MyQ-")) {
			registerGateway();
		}

		setState(ApState.AP_COMPLETED);
		hubSsid = "";
	}

	private void registerGateway() {
		RegisterGatewayFragment fragment = new RegisterGatewayFragment();
		activity.showFragmentWithAnimation(fragment, "register_gateway");
	}

	private void checkGatewayCount() {
		apiClient.getVersion(new GatewaySetupClient.VersionCallback() {
			@Override
			public void onVersion(ApiRequest.ApiResponse response, String version) {

				// A missing or non-numeric version ends the attempt. For example, "3" or more
				// opens in-app setup, and "2" opens the web page.
				try {
					gatewayCheckCount = Integer.parseInt(version);
				} catch (NumberFormatException e) {
					AppLog.log(AppLog.LogLevel.ERROR, WifiProvisioner.this, "Hub version unavailable");
					dialogHelper.dismissAll();
					dialogHelper.showPositiveDialog(R.string.Wifi_Provisioning_Failed, R.string.Wifi_Provisioning_Failed_Msg,
							R.string.OK, null);
					resetProvisioning();
					return;
				}
				if (gatewayCheckCount >= 3) {
					openInAppSetup();
				} else {
					openSetupWebPage();
				}
			}
		});
	}

	private void openSetupWebPage() {
		analytics.trackEvent("wifi_provisioning", "wp_display_AP_webpage");
		dialogHelper.dismissAll();
		// Stored as getSsid returns it; checkConnection and completeProvisioning strip its quotes
		// before use.
		hubSsid = NetworkHelper.getInstance().getSsid();

		Intent intent = new Intent(activity, WebViewFragmentActivity.class);
		intent.putExtra("web_view_url", "http://setup.hub.example");
		intent.putExtra("web_view_title", activity.getString(R.string.WiFiProvisioningTitle));
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.non_move);
		setState(ApState.AP_WEB_PROGRESS);
	}



	private void openInAppSetup() {
		setState(ApState.AP_IN_APP_PROGRESS);
		dialogHelper.dismissAll();
		Intent intent = new Intent(activity, GatewayActivity.class);
		// Asks GatewayActivity for its wifi_setup screen; CLEAR_TOP removes activities above an
		// existing instance instead of stacking a new one.
		intent.putExtra("requested_fragment", "wifi_setup");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void startListening() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("android.location.PROVIDERS_CHANGED");
		activity.registerReceiver(wifiStateReceiver, filter);
	}

	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent extra) {

			// Both scan completion and location provider changes reload the cached scan results.
			if (extra.getAction().contentEquals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
					extra.getAction().contentEquals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				loadScanResults();
			} else if(extra.getAction().contentEquals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = (NetworkInfo) extra.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only a connected state triggers checkConnection; disconnects and in-between
				// states are ignored.
				if (info.isConnected()) {
					checkConnection();
				}
			}
		}
	};

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 1:
				checkGatewayCount();
				break;
			case 2:
				completeProvisioning();
				break;
			case 3:
				onHubConnectAttemptEnd();
				break;
		}
	}

	public void startProvisioning(String ssid) {

		setState(ApState.AP_START);
		String activeNetwork = NetworkHelper.getInstance().getSsid();

		// When the phone is already on the hub, the prompt is skipped and the version check runs
		// at once while the state is AP_START.
		if (!MyqUtils.quote(ssid).contentEquals(activeNetwork)) {
			promptConnectToHub(ssid);
		} else {
			checkGatewayCount();
		}
	}

	public void stopListening() {
		// Must follow startListening, since unregistering a receiver that was never registered
		// throws IllegalArgumentException.
		activity.unregisterReceiver(wifiStateReceiver);
		NetworkHelper.getInstance().removeMyQNetworks();
		NetworkHelper.getInstance().unbindNetwork(activity); // Ensure network is unbound
	}

	/**
	 * Drops and disconnects the current network before adding an open (no key management) hub
	 * config. The SSID is quoted on every Android version. Returns the enableNetwork result.
	 */
	public boolean connectToHubNetwork(String ssid) {

		int netId = wifiManager.getConnectionInfo().getNetworkId();
		wifiManager.removeNetwork(netId);
		wifiManager.disconnect();

		// Recorded before the new config is added, so later checks compare against this SSID.
		hubSsid = ssid;
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = MyqUtils.quote(ssid);
		wifiConfig.hiddenSSID = false;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int networkId = wifiManager.addNetwork(wifiConfig);

		return wifiManager.enableNetwork(networkId, true);
	}

	public void scanForNetworks() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		// startScan returns before scanning ends, so loadScanResults reports the previous results
		// now, and fresh ones arrive through the SCAN_RESULTS broadcast while listening.
		wifiManager.startScan();
		loadScanResults();
	}

	public void resetProvisioning() {
		setState(ApState.AP_NONE);
		hubSsid = "";
		// Removing codes 1 to 3 keeps a pending version check, completion or timeout from running
		// after the reset.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
	}
}
