/*
 * Lists the Wi‑Fi networks the hub can see and lets the user pick one and enter its password
 * before moving on to ConnectHubFragment. Results from GatewaySetupClient.getScanResults are
 * filtered into the networks list, with a fixed Other entry appended last. One
 * SignalStrengthAdapter shows that list. Tapping a row opens WifiPasswordFragment, and a saved
 * network that passes the checks replaces this screen with ConnectHubFragment carrying that
 * network.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetro.account.GatewaySetupClient;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.adapter.SignalStrengthAdapter;
import com.veldetro.myq.alerts.DeviceStatus;
import com.veldetro.myq.dialog.WifiPasswordFragment;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkSelectFragment extends Fragment {

	private ListView networkListView;
	private SignalStrengthAdapter adapter;
	private GatewayActivity activity;
	/**
	 * Backing list of the adapter; it is cleared and refilled in place, so notifyDataSetChanged is
	 * enough to show changes.
	 */
	private List<DeviceStatus> networks;
	private MessageHelper dialogHelper;
	/**
	 * Built once in onCreate and appended to every refreshed list, so the user can enter a network
	 * the scan did not return.
	 */
	private DeviceStatus otherNetwork;
	private SwipeRefreshLayout refreshLayout;
	private TextView emptyText;
	private ImageView refreshButton;
	private ProgressBar progressBar;
	private GatewaySetupClient apiClient;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiClient = new GatewaySetupClient();
		networks = new ArrayList<DeviceStatus>();
		activity = (GatewayActivity)getActivity();
		dialogHelper = activity.getHelper();
		otherNetwork = new DeviceStatus();
		otherNetwork.setDeviceName(activity.getString(R.string.Other));
		otherNetwork.setAvailable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.wifi_select_network, container, false);
		activity.setTitle(R.string.Choose_Network);
		refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
		refreshLayout.measure(0xFFFFFF, 16);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				loadNetworks();
			}
		});

		emptyText = (TextView)view.findViewById(R.id.text_select_network);
		refreshButton = (ImageView)view.findViewById(R.id.refresh_network);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNetworks();
			}
		});

		networkListView = (ListView) view.findViewById(R.id.networkListview);
		networkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The footer added below sits at position networks.size(); with three scanned
				// networks plus Other, positions 0 to 3 open the dialog and a tap at 4 is ignored.
				if (position < networks.size()) {
					editNetwork(networks.get(position));
				}
			}
		});
		networkListView.addFooterView(new View(activity), null, true);

		// Ended by ConnectHubFragment with a success or failure label.
		AnalyticsTracker.getInstance().startTimer("wifi_provisioning", "wp_enter_in_app_provisioning");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Scanning runs on its own only while the phone is on the hub network; otherwise the user
		// must refresh.
		if (NetworkHelper.getInstance().isConnectedToMyQ()) {
			loadNetworks();
		}
	}

	private void loadNetworks() {
		refreshButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		apiClient.getScanResults(new GatewaySetupClient.ScanResultsCallback() {
			@Override
			public void onScanResults(ApiRequest.ApiResponse response, final HashMap<String, DeviceStatus> networks) {
				if (response.isSuccessful()) {
					updateNetworkList(networks);
				}
				// The refresh controls reset on failure too, leaving the earlier list on screen.
				refreshLayout.setRefreshing(false);
				refreshButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void editNetwork(DeviceStatus network) {
		WifiPasswordFragment dialog = new WifiPasswordFragment();
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		dialog.setNetwork(network);
		dialog.setListener(new WifiPasswordFragment.OnNetworkSavedListener() {
			@Override
			public void onNetworkSaved(DeviceStatus network) {

				// A missing name, or a closed network whose getLastUpdated value is empty, shows a
				// message instead of continuing.
				if (network.getDeviceName().isEmpty() ||
						(network.isClosed() && network.getLastUpdated().isEmpty())) {
					dialogHelper.showMessage(R.string.NetworkInfo_Empty);
				} else {
					openHubSetup(network);
				}
			}
		});
	}

	private void updateNetworkList(HashMap<String, DeviceStatus> networkList){
		networks.clear();
		if (networkList != null) {
			for (DeviceStatus network : networkList.values()) {
				String deviceName = network.getDeviceName();
				// Names starting with MyQ- are dropped, so hub networks are not offered as home
				// networks.
				if (!deviceName.isEmpty() && !deviceName.startsWith("MyQ-")) {
					networks.add(network);
				}
			}
		}
		networks.add(otherNetwork);

		// Created on the first result and reused afterwards, since it holds this same list
		// instance.
		if (adapter == null) {
			adapter = new SignalStrengthAdapter(activity, R.layout.network_item_row, networks);
			networkListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		emptyText.setVisibility(networks.size() > 0 ? View.VISIBLE : View.GONE);
	}

	private void openHubSetup(DeviceStatus network) {
		ConnectHubFragment frag = new ConnectHubFragment();
		frag.setNetworkConfig(network);
		// wifi_setup is the text WifiProvisioner looks for in the current fragment tag while
		// provisioning.
		activity.replaceMainFragment(frag, "wifi_setup");
	}
}
