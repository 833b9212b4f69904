/*
 * Builds the device management screen: three lists filled from the device manager's cache (hubs,
 * linked partners and cameras), plus a list of Wi-Fi networks found by the WifiProvisioner scan.
 * refreshDevices clears and re-inflates the device rows. It runs on resume, after a successful
 * server fetch, through refreshRunnable handed to DeviceRemover, and on account change.
 * onNetworksFound rebuilds the discovered rows from each scan result. Row clicks and context menus
 * map a row back to its model by the row's child index in its container, so each container's rows
 * must stay in the order of the list they were built from.
 */
package com.veldetro.myq.features.places;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.devices.Gateway;
import com.veldetro.myq.dialog.DeviceRemover;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class ManagePlacesFragment extends AccountHeaderFragment implements SwipeRefreshLayout.OnRefreshListener,
														AccountHeaderFragment.AccountChangeListener, WifiProvisioner.ScanListener {

	// model
	private List<Device> 		    gateways;
	private List<Device> 			linkedPartners;
	/**
	 * SSIDs from the latest scan, in the same order as the rows in discoveredContainer, because
	 * discoveredClickListener looks an SSID up by row index.
	 */
	private List<String> 		    discoveredDevices;
	/**
	 * Replaced on every refreshDevices; row index in cameraContainer equals the index into this
	 * list.
	 */
	private List<Device>            cameras;

	// controller
	private WifiProvisioner         locationController;
	/**
	 * Never changed in the shown code, so it stays true; it gates starting, stopping and scanning
	 * of locationController.
	 */
	private boolean 			    trackLocation = true;
	/**
	 * Tag of the row whose context menu opened last ("camera_info" or "change_gw_name");
	 * onContextItemSelected reads it later to pick the removal dialog.
	 */
	private String				    selectedTag;
	private HomeTabsActivity	    activity;

    // views
	private LinearLayout 		gatewaysContainer;
	private LinearLayout        linkedPartnersContainer;
	private TextView            linkedPartnersHeader;
	private TextView			cameraHeader;
	private LinearLayout		discoveredContainer;
	private LinearLayout        cameraContainer;
	private SwipeRefreshLayout 	swipeRefreshLayout;


	/*************************************************************************
	 * Initialization
	 *************************************************************************/

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a HomeTabsActivity, otherwise this cast throws ClassCastException.
		activity			= (HomeTabsActivity) getActivity();
		discoveredDevices 	= new ArrayList<>();
		// Created in onCreate because onCreateView starts listening on it and onDestroy stops it;
		// both assume it already exists.
		locationController  = new WifiProvisioner(activity, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (trackLocation) {
			locationController.stopListening();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// hasLocationPermission also has a side effect: when it fails it replaces the discovered
		// list with the location prompt row.
		if (trackLocation && hasLocationPermission()) {
			locationController.scanForNetworks();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		activity.setTitle(MyqUtils.remapLegacyLabel(R.string.Device_Management));

		// refreshDevices returns early if the fragment is not yet visible.
		refreshDevices();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		if (trackLocation) {
			// Listening starts with each new view, and provisioning state is reset, so a scan
			// always starts from a clean provisioner.
			locationController.startListening();
			locationController.resetProvisioning();
		}

		activity.setTitle(	MyqUtils.remapLegacyLabel(R.string.Device_Management)	);

		inflateCustomLayout(R.layout.manage_places);
		setListener(this);

		gatewaysContainer 					= (LinearLayout) rootView.findViewById(R.id.gateways_list_container);
		linkedPartnersContainer             = (LinearLayout) rootView.findViewById(R.id.linked_partners_list_container);
		linkedPartnersHeader                = (TextView) rootView.findViewById(R.id.linked_partners_header);
		discoveredContainer 				= (LinearLayout) rootView.findViewById(R.id.discovered_device_container);
		swipeRefreshLayout 					= (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		cameraHeader                    	= (TextView) rootView.findViewById(R.id.intelliviosn_cameras_header);
		cameraContainer 					= (LinearLayout) rootView.findViewById(R.id.lintelliviosn_camera_list_container);

		swipeRefreshLayout.setOnRefreshListener(this);

		TextView hubsHeader = (TextView) rootView.findViewById(R.id.gateway_devices_header);
		hubsHeader.setText(MyqUtils.remapLegacyLabel(R.string.Hubs));

		// The shop row and the add-device help link stay hidden on restricted builds; their
		// visibility is only ever turned on here.
		if(!BuildEnvironment.DeviceInfo.isRestrictedBuild()) {
			rootView.findViewById(R.id.shop_myq_header).setVisibility(View.VISIBLE);
			View shopMyQ = rootView.findViewById(R.id.shop_myq);
			shopMyQ.setVisibility(View.VISIBLE);
			TextView shopMyQTitle = (TextView)shopMyQ.findViewById(R.id.item_title);
			// With the two strings resolving to, say, "Shop" and "Craftsman", the title reads
			// "Shop Craftsman MyQ".
			shopMyQTitle.setText(String.format("%s %s MyQ", getString(R.string.Shop), getString(R.string.Craftsman)));
			InstrumentationCallbacks.setOnClickListenerCalled(shopMyQ, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HelpLinks.openShop(activity);
				}
			});
			TextView myQDeviceTextView = (TextView) rootView.findViewById(R.id.text_add_device_help);
			myQDeviceTextView.setVisibility(View.VISIBLE);
			myQDeviceTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.craftsmanColor));

			InstrumentationCallbacks.setOnClickListenerCalled(myQDeviceTextView, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsTracker.getInstance().logEvent("device_management_myq_help_clicked", null);
					HelpLinks.openDeviceHelp(activity);
				}
			});
		}




		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only hub and camera rows are registered for context menus, so the tag is one of the two
		// cases below.
		selectedTag = (String) v.getTag();
		switch (selectedTag) {
			case "camera_info":
				// Camera rows are added in the order of the cameras list, so the child index is
				// also the list index.
				int index = cameraContainer.indexOfChild(v);
				Device camera = cameras.get(index);
				if(camera != null) {
					String deviceId = camera.getDeviceId();
					AppServices.getSelection().selectCamera(deviceId);
				}
				break;
			case "change_gw_name":
				// Selects the hub's id and details before the menu shows, so edit or delete act on
				// this hub.
				index = gatewaysContainer.indexOfChild(v);	selectGatewayAt(index);	selectGatewayDetailsAt(index);
				break;
		}

		activity.getMenuInflater().inflate(R.menu.context_edit_delete, menu);

	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.context_menu_delete:

				if (selectedTag.equals("camera_info")){
					// Which dialog opens depends on the tag saved when the menu opened;
					// refreshRunnable is passed so the lists can be redrawn.
					new DeviceRemover().confirmRemoveDevice(activity, refreshRunnable, R.string.RemoveCameraDialogMessage);
				}else {
					new DeviceRemover().confirmRemoveGateway(activity, refreshRunnable);
				}
				return true;
			case R.id.context_menu_edit:
				activity.openGatewayFragment(selectedTag);
				return true;
		}
		return false;
	}

	private void refreshFromServer() {
		// The spinner is cleared whatever the outcome; rows are rebuilt only on success, otherwise
		// the old rows remain.
		swipeRefreshLayout.setRefreshing(true);

		AppServices.getDeviceManager().fetchDevices(new DeviceManager.DeviceListCallback() {
			@Override
			public void onResult(ApiResponse response, List<Device> devices) {

				swipeRefreshLayout.setRefreshing(false);

				if (response.isSuccess())
					refreshDevices();
			}
		});
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Skips the rebuild once the fragment has no activity, since refreshDevices needs it
			// for inflating and resources.
			if (getActivity() != null) {
				refreshDevices();
			}
		}
	};

	/*************************************************************************
	 * Swipe Refresh Layout
	 *************************************************************************/

	@Override
	public void onRefresh() {
		// A pull-to-refresh reloads devices from the server and, when location access is
		// available, also rescans Wi-Fi networks.
		refreshFromServer();

		if (trackLocation && hasLocationPermission()) {
			locationController.scanForNetworks();
		}
	}

	/*************************************************************************
	 * Wifi Scan Listener
	 *************************************************************************/

	@Override
	public void onNetworksFound(List<String> discoveredNetworks) {
		// The list is stored even when the fragment is hidden; the rows are rebuilt only while it
		// is visible.
		discoveredDevices = discoveredNetworks;

		if (isVisible()) {

			LayoutInflater mInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Without location access the prompt row is already shown by hasLocationPermission;
			// clearing the list keeps it from holding stale SSIDs.
			if( ! hasLocationPermission() ){
				discoveredDevices.clear();
				return;
			}

			// make the header views visible:
			ViewUtils.showView(getView(), R.id.discovered_devices_header);

			// clear the conents of the view
			discoveredContainer.removeAllViews();

			// refresh the discoveredDevices
			for (String ssid : discoveredDevices) {
				// One row per SSID, in list order, each with the shared discovered click listener.
				View view = mInflater.inflate(R.layout.list_item_row, discoveredContainer, false);
				InstrumentationCallbacks.setOnClickListenerCalled(view, discoveredClickListener());
				TextView title = (TextView) view.findViewById(R.id.item_title);
				title.setText(ssid);
				discoveredContainer.addView(view);
			}

			// An empty scan shows a single "None" hint row with no arrow and no click listener, so
			// no click can index the empty list.
			if (discoveredDevices.size() == 0) {
				View view 	= mInflater.inflate(R.layout.list_item_row, discoveredContainer, false);
				ViewUtils.hideView(view, R.id.image_right_arrow);

				TextView title = (TextView) view.findViewById(R.id.item_title);
				title.setHint(R.string.None);
				discoveredContainer.addView(view);
			}
		}
	}

	/*
	 * Returns true when GPS is on and location permissions are granted; otherwise shows the
	 * location prompt in the discovered devices list.
	 */
	private boolean hasLocationPermission(){

		// Below API 23 this always returns true without checking GPS or permissions.
		if(Build.VERSION.SDK_INT >= 23){
			LocationManager lm = (LocationManager)activity.getSystemService(
					Context.LOCATION_SERVICE);
			boolean isEnabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );

			// if the location provider is off, show the location prompt
			if ( ! isEnabled ){
				requestLocationPermission();
				return false;
			}

			int coarseLocationResponse = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			int fineLocationResponse = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

			// check for permission to access location, if not granted, show the location prompt
			if( coarseLocationResponse != PackageManager.PERMISSION_GRANTED ||
					fineLocationResponse != PackageManager.PERMISSION_GRANTED) {
				// Both coarse and fine location must be granted; missing either one shows the
				// prompt.
				requestLocationPermission();
				return false;
			}
		}

		return true;
	}

	/*
	 * Shows a row that asks for location permissions and opens the location settings when GPS is off.
	 */
	private void requestLocationPermission() {
		// Below API 23 nothing is shown, which matches hasLocationPermission never failing there.
		if(Build.VERSION.SDK_INT >= 23){
			discoveredContainer.removeAllViews();

			LayoutInflater mInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// make the header views visible:
			ViewUtils.showView(getView(), R.id.discovered_devices_header);

			View view 	= mInflater.inflate(R.layout.list_item_row, discoveredContainer, false);
			TextView title = (TextView) view.findViewById(R.id.item_title);
			title.setText( R.string.Location_Service_Message );
			title.setTextSize( 15 );
			title.setTextColor( ContextCompat.getColor(getContext(), R.color.cache_color_hint_light_gray) );
			discoveredContainer.addView(view);

			InstrumentationCallbacks.setOnClickListenerCalled(view, new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Tapping the prompt asks for both permissions. On a grant it starts a scan,
					// and if GPS is still off it opens the system location settings.
					activity.requestAppPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION}, new NavigationActivity.PermissionCallback() {
						@Override
						public void onPermissionResult(int statusCode) {
							if (statusCode == PackageManager.PERMISSION_GRANTED) {
								// start the GPS scanner
								locationController.scanForNetworks();

								LocationManager lm = (LocationManager)activity.getSystemService(
											Context.LOCATION_SERVICE);

								boolean isEnabled = lm.isProviderEnabled(
											LocationManager.GPS_PROVIDER );
								// if GPS is off, open the location settings
								if( isEnabled == false ) {
									// show the "Location Settings" screen:
									startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									}
								}
							}
						} );
				}
			});
		}
	}

	/*
	 * Rebuilds the hub, linked partner and camera lists.
	 */
	private synchronized void refreshDevices() {
		// Rows are rebuilt only while the fragment is visible; a refresh that comes earlier is
		// dropped, and onResume rebuilds later.
		if(! isVisible() ){
			return;
		}


		// Clearing first prevents duplicate rows, because every section below only appends.
		clearDeviceViews();

		// The device manager's cached lists are used here; refreshFromServer updates that cache
		// before calling this.
		gateways 	= AppServices.getDeviceManager().getGateways();
		linkedPartners 	= AppServices.getDeviceManager().getLinkedPartners();
		cameras = AppServices.getDeviceManager().getCameras();

		LayoutInflater mInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		//  1.  Hubs
		//  ========================================================
		ViewUtils.showView(getView(), R.id.gateway_devices_header);
		for (int i = 0; i < gateways.size(); i++) {

			View view = mInflater.inflate(R.layout.list_item_row, gatewaysContainer, false);

			// The tag tells onCreateContextMenu that this row is a hub.
			view.setTag("change_gw_name");
			InstrumentationCallbacks.setOnClickListenerCalled(view, gatewayClickListener());
			registerForContextMenu(view);

			TextView title = (TextView) view.findViewById(R.id.item_title);

			final Gateway gateway = (Gateway) gateways.get(i);
			List<Device> child = AppServices.getDeviceManager().getChildDevices(gateway.getDeviceId());
			// A pending update changes the right-hand icon. A hardware update shows an error icon
			// that opens a confirm dialog with the hub's serial; otherwise a spinner shows.
			if(gateway.isUpdatePending()) {
				ImageView arrow = (ImageView) view.findViewById(R.id.image_right_arrow);
				if(gateway.needsHardwareUpdate() ) {
					arrow.setVisibility(View.VISIBLE);
					arrow.setImageResource(R.drawable.error_icon);
					InstrumentationCallbacks.setOnClickListenerCalled(arrow, new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							activity.getDialogHelper().showConfirmDialog(R.string.Update_Hardware_Title, R.string.Update_Hardware_Message,
									R.string.Cancel, R.string.Continue, null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											HelpLinks.openHardwareUpdate(activity, gateway.getSerialNumber());
										}
									});
						}
					});
				}else{
					arrow.setVisibility(View.GONE);
					View progress = view.findViewById( R.id.progress_list_item );

					progress.setVisibility( View.VISIBLE );

					// Registered after gatewayClickListener, so a row with a pending update shows
					// the progress message on click instead of opening hub info.
					InstrumentationCallbacks.setOnClickListenerCalled(view, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(getActivity() != null) {
								showArrayentProgress();
							}
						}
					});
				}


			}
			title.setText(gateway.getDisplayName(activity));

			// A hub with no update pending and no child devices gets a "complete setup" hint under
			// its name.
			if(!gateway.isUpdatePending() && (child == null || child.isEmpty())) {
				//Complete gateway setup
				TextView tx = (TextView) view.findViewById(R.id.item_details);
				tx.setVisibility(View.VISIBLE);
				tx.setHintTextColor(ContextCompat.getColor(getContext(), R.color.brand_accent));
				String hintStr = getString(R.string.complete_device_setup, gateway.getDisplayName(activity));
				tx.setHint(hintStr);

			}

            gatewaysContainer.addView(view);
        }

		// Create a view to allow the user to add a new gateway
		View view = mInflater.inflate(R.layout.list_item_row, gatewaysContainer, false);
		TextView title = (TextView) view.findViewById(R.id.item_title);
		title.setHint(MyqUtils.remapLegacyLabel(R.string.Add_a_Hub));
		title.setHintTextColor(ContextCompat.getColor(getContext(), R.color.brand_accent));
		// The "Add a Hub" row comes after every hub row, so hubs keep indices 0 to n-1 and this
		// row at index n has its own listener.
		gatewaysContainer.addView(view);

		InstrumentationCallbacks.setOnClickListenerCalled(view, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openRegisterGateway();
			}
		});

		//  2.  Linked Partners
		//  ========================================================
		if(AppServices.getFeatureFlags().isPartnerLinkingEnabled() && !MyqUtils.isDemoMode() && !BuildEnvironment.DeviceInfo.isRestrictedBuild()) {
			// Partner rows appear only when partner linking is on, the app is not in demo mode,
			// the build is not restricted, and at least one partner exists.
			if(linkedPartners.size() > 0) {

				linkedPartnersHeader.setVisibility(View.VISIBLE);
				//populate the linked partner list
				for (int i = 0; i < linkedPartners.size(); i++) {
					final View partnerView = mInflater.inflate(R.layout.list_item_row, linkedPartnersContainer, false );
					InstrumentationCallbacks.setOnClickListenerCalled(partnerView, partnerClickListener());
					TextView gatewayTitle = (TextView)partnerView.findViewById(R.id.item_title);

					final Device linkedPartr = linkedPartners.get(i);
					gatewayTitle.setText(String.format("%s %s", getActivity().getString(R.string.ManagePlacesNest), linkedPartr.getDisplayName(activity)));

					linkedPartnersContainer.addView(partnerView);
				}

				//Add the Partner button
				if(AppServices.getFeatureFlags().isPartnerManagementEnabled()) {

					// The add-partner row is appended after the partners, so partner row indices
					// still match linkedPartners.
					final View addView = mInflater.inflate(R.layout.list_item_row, linkedPartnersContainer, false);
					TextView addTitle = (TextView)addView.findViewById(R.id.item_title);
					addTitle.setHint(R.string.Add_a_Partner);
					addTitle.setHintTextColor(ContextCompat.getColor(getContext(), R.color.brand_accent));

					linkedPartnersContainer.addView(addView);

					InstrumentationCallbacks.setOnClickListenerCalled(addView, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.openAccountLinking();
						}
					});

				}
			}
		}
		//  3.  IntelliVIOSN Camearas
		//  ========================================================

		for(int i = 0; i < cameras.size(); i++ ){
			// The camera header becomes visible only inside the loop, so it stays hidden (from
			// clearDeviceViews) when there are no cameras.
			cameraHeader.setVisibility(View.VISIBLE);
			view = mInflater.inflate(R.layout.list_item_row, cameraContainer, false);
			view.setTag("camera_info");
			registerForContextMenu(view);

			title 	= (TextView) view.findViewById(R.id.item_title);
			title.setText(cameras.get(i).getDisplayName(activity));

			cameraContainer.addView(view);

			InstrumentationCallbacks.setOnClickListenerCalled(view, cameraClickListener() );


		}

	}

	/**
	 * Hides the optional headers and empties every device container so refreshDevices can rebuild
	 * from nothing; the discovered list is left alone.
	 */
	private void clearDeviceViews(){
		linkedPartnersHeader.setVisibility(View.GONE);
		cameraHeader.setVisibility(View.GONE);
		linkedPartnersContainer.removeAllViews();
		gatewaysContainer.removeAllViews();
		cameraContainer.removeAllViews();
	}

	/*
	 * Tells the user that the hub's configuration is being updated.
	 */
	private void showArrayentProgress() {
		// Shown when a hub with a pending update is tapped, in place of opening the hub.
		int title = R.string.ArrayentProgressTitle;
		int mess = R.string.ArrayentProgressMessage;
		activity.getDialogHelper().showMessage(activity.getString(mess), activity.getString(title));
	}

	/*
	 * Redraws the device lists when the account changes.
	 */
	@Override
	public void onAccountChanged(boolean isBackgroundRefresh){
			// Every account change triggers a full redraw, whether or not it is a background
			// refresh.
			refreshDevices();
	}

	/*************************************************************************
	 * Click Listeners
	 *************************************************************************/

	private View.OnClickListener discoveredClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The row's position in discoveredContainer is used as the index into the current
				// discoveredDevices list.
				int index = discoveredContainer.indexOfChild(v);
				String ssid = discoveredDevices.get(index);
				locationController.startProvisioning(ssid);
			}
		};
	}

	private View.OnClickListener gatewayClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// With gateways [A, B] the container holds [A, B, Add]; tapping B gives index 1,
				// which selects B and opens its info by its device id.
				int index = gatewaysContainer.indexOfChild(v);
				selectGatewayAt(index);
				selectGatewayDetailsAt(index);
				activity.openGatewayInfo(gatewayIdAt(index));

			}
		};
	}

	/**
	 * Puts the hub's device id in the shared selection that other screens read.
	 */
	private void selectGatewayAt(int index){
        Device gateway = gateways.get(index);
        if(gateway != null) {
            String deviceId = gateway.getDeviceId();
            AppServices.getSelection().select(deviceId);
        }
	}

	private void selectGatewayDetailsAt(int index){
		Device gateway = gateways.get(index);
		if(gateway != null) {
			AppServices.getSelection().select(gateway.getDetails());
		}
	}

	/**
	 * Returns an empty string when the list holds null at that index.
	 */
	private String gatewayIdAt(int index){
		Device gateway = gateways.get(index);
		return (gateway != null) ? gateway.getDeviceId() : "";
	}

	private View.OnClickListener cameraClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				final int index = cameraContainer.indexOfChild(v);
				// The camera is selected before openCameraInfo so the info screen reads it from
				// the shared selection.
				Device device = cameras.get(index);
				if(device != null) {
					String deviceId = device.getDeviceId();
					AppServices.getSelection().selectCamera(deviceId);
				}
				activity.openCameraInfo();
			}
		};
	}

	private View.OnClickListener partnerClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				final int index = linkedPartnersContainer.indexOfChild(v);
				// Any failure while selecting or opening, such as an index outside linkedPartners,
				// is logged to Crashlytics and the click does nothing more.
				try {
						String partnerId = linkedPartners.get(index).getDeviceId();
					AppServices.getSelection().select(partnerId);
					AppServices.getSelection().select(linkedPartners.get(index).getDetails());
					activity.openNestInfo();

				}catch (Exception e){
					Crashlytics.logException(e);
				}
			}
		};
	}
}
