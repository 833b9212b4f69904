package com.veldetro.android.liftmaster.myq;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.account.DeviceService.DetailCallback;
import com.veldetro.account.DeviceService.DevicesCallback;
import com.veldetro.account.DeviceService.ListCallback;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.device.DeviceAttributeClient.NameCallback;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.alerts.DeviceRegistry.RegistryListener;
import com.veldetro.myq.features.iv_cameras.c.SessionInfo;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.view.DeviceCardController;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the registered devices up to date by polling the device list in
 * the background, and serves them, sorted, to the rest of the app.
 */
public class DeviceManager implements DevicesCallback {
	
	private static final AddedTimeComparator addedTimeComparator = new AddedTimeComparator();

	private long lastRefreshTime = 0;
	private long lastSuccessTime = 0;
	private DeviceRegistry deviceStore;
	
	private boolean loaded = false;
	/**
	 * Weak references let a card view be collected with its activity; entries are keyed by connect
	 * server id.
	 */
	private Map<String, WeakReference<DeviceCardController>> viewCache = new HashMap<String, WeakReference<DeviceCardController>>();
	private RegistryListener pendingSettings = null;
	
	// handles background refreshing of device state
	protected Handler handler = new Handler();
	/**
	 * Each run loads the selected account, checks the timeout against the last success, then
	 * reposts itself 10 s later until stopRefreshLoop removes it.
	 */
	protected Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshDevicesWithCallback(null);

			checkRefreshTimeout();

			handler.postDelayed(this, 10000);
		}
	};
	
	public DeviceManager() {
		deviceStore = new DeviceRegistry();
	}

	/** Sorts device list and returns ordered copy. */
	private static List<Device> sortDevices(List<Device> devices){
		// Sorts the passed list in place and returns that same list.
		Collections.sort(devices, new DeviceTypeComparator());
		return devices;
	}

	/**
	 * A null device array returns null with no timeout check or pruning. Success replaces the
	 * account's devices and records the time; failure only checks the timeout.
	 */
	private List<Device> handleDeviceList(ApiResponse response, Device[] loadedDevices) {
		List<Device> devices = null;
		if(loadedDevices != null){

			for(Device entry : loadedDevices){
				AppLog.debug(this, entry.toString());
			}

			if(response.isSuccess()) {
				loaded = true;
				devices = updateDevices(response.getAccountId(), loadedDevices);
				for(Device entry : devices){
					registerDeviceIfNeeded(entry);
				}
				lastSuccessTime = System.currentTimeMillis();
			}else{
				checkRefreshTimeout();
			}
			pruneViewCache();
		}
		return devices;
	}

	private void checkRefreshTimeout() {
		// reports a failure when no load succeeded for more than 30 seconds
		long refreshTimeout = System.currentTimeMillis() - lastSuccessTime;
		// Fires when more than 30000 ms passed, e.g. last success at 0 s: checks at 10, 20 and 30
		// s stay quiet, the one at 40 s notifies, and every later one too until a success.
		if(refreshTimeout > 30000){
			loaded = false;
			AppLog.debug(this, "Get Device List failed");
			deviceStore.notifyListeners();
		}
	}
	
	/**
	 * Retrieves the device for the given index
	 * @param index
	 * @return
	 */
	public Device getDeviceByIndex(int index) {
		return deviceStore.getByMyQDeviceId(index);
	}

	public Device findDevice(String deviceId, String AttributeName, String AttributeValue, String UpdatedTime) {
		return deviceStore.updateAttribute(deviceId, AttributeName, AttributeValue, UpdatedTime);
	}
	
	/**
	 * Retrieves the cached view for the device, creating it if needed
	 * @param device
	 * @param activity
	 * @return
	 */
	public DeviceCardController getDeviceView(Device device, Activity activity) {
		// A missing or collected view is rebuilt with the given activity; a live one is returned
		// even if it was built for another activity.
		String key = device.getConnectServerDeviceId();
		WeakReference<DeviceCardController> ref = viewCache.get(key);
		DeviceCardController view = ref == null ? null : ref.get();
		if(view == null) {
			view = new DeviceCardController(device, activity);
			ref = new WeakReference<DeviceCardController>(view);
			viewCache.put(key, ref);
		}
		
		return view;
	}

	/**
	 * gets the display name of a Device
	 * @param deviceId
	 * @param context
	 * @return
	 */
	public String describeDevice(String deviceId, Context context) {
		// An unknown id makes the lookup return null; the caught exception yields e.g.
		// "Device:ABC" for id "ABC".
		try {
			return getDeviceBySerial(deviceId).getDisplayName(context);
		} catch(NullPointerException e) {
			Crashlytics.log(Log.ERROR, deviceId, e.getMessage());
			AppLog.debug(this, "Invalid device id: " + deviceId);
			return "Device:" + deviceId;
		}
	}
	
	/**
	 * Replaces the registered devices of the account with fresh data.
	 * @param accountId
	 * @param devices
	 */
	public List<Device> updateDevices(String accountId, Device[] devices) {
		return deviceStore.replaceDevices(accountId, devices);
	}
	
	// Reloads the device list of the selected account
	public void refreshDevices() {
		refreshDevicesWithCallback(null);
	}

	public void refreshDevicesWithCallback(DeviceListCallback callback) {
		loadDevices(AppServices.getAccountManager().getSelectedAccountId(), callback);
	}
	
	/**
	 * When V5 is disabled, gives a device without a display name its subtitle as name on the server
	 * @param device
	 */
	public void registerDeviceIfNeeded(Device device) {
		// Runs only with V5 off, and skips other-type devices and devices that already have a
		// display name. The result of the rename is ignored.
		if(!AppServices.getSettingsHelper().isEnableV5()) {
			if(!device.isOtherDeviceType() && device.getDisplayName(AppServices.getApplication().getApplicationContext()).isEmpty()) {
				DeviceAttributeClient client = new DeviceAttributeClient(false);
				client.setDeviceName(device.getConnectServerDeviceId(), device.getMyQDeviceId(), device.getSubtitle(AppServices.getApplication().getApplicationContext()),
						new NameCallback() {
							@Override
							public void onNameSet(boolean success, String name) {

							}
						});
			}
		}
	}
	
	/**
	 * Each call adds a listener to the registry; the field keeps only the last one.
	 */
	public void setPendingSettings(RegistryListener pendingSettings) {
		this.pendingSettings = pendingSettings;
		deviceStore.addListener(pendingSettings);
	}
	
	public void removeDevice(String deviceId) {
		deviceStore.removeDevice(deviceId);
	}
	
	/**
	 * Loads the device list of the account and passes the updated devices to the callback.
	 * @param accountId
	 * @param callback
	 */

	public void loadDevices(String accountId, final DeviceListCallback callback) {

		AppServices.getApiClient().getDeviceDetailsList(accountId, new DevicesCallback() {

			@Override
			public void onDeviceListLoaded(ApiResponse response, Device[] loadedDevices) {
				List<Device> devices = handleDeviceList(response, loadedDevices);
				if(callback != null) {
					callback.onResult(response, devices);
				}
			}
		});
	}
	
	/**
	 * Adds a device id to the "devices" attribute of the device with the given id
	 * @param id
	 * @param deviceId
	 */
	public void addDeviceId(String id, String deviceId) {
		// An unknown id leaves everything unchanged.
		Device main = getDeviceBySerial(id);
		if(main == null){
			return;
		}
		
		String devices = main.getStringAttribute("devices", null);
		if(devices != null) {
			// Goes through a set, so duplicates collapse and the stored order is not kept, e.g.
			// "a,b" plus "a" stays two ids.
			Set<String> values = new HashSet<String>(Arrays.asList(devices.split(",")));
			values.add(deviceId);

			StringBuilder builder = new StringBuilder();
			for(String value : values) {
				builder.append(value);
				builder.append(",");
			}
			// Drops the trailing comma; the set is never empty because deviceId was added.
			devices = builder.substring(0, builder.length() - 1);
		} else {
			devices = deviceId;
		}
		
		main.setAttribute("devices", devices);
	}

	public void loadCameras(final String accountId, final String cameraId, final ListCallback callback) {
		AppServices.getApiClient().listenForDeviceChanges(accountId, cameraId, new ListCallback() {
			@Override
			public void onListResult(ApiResponse response, List<VideoEvent> events) {
				if(callback != null)
					callback.onListResult(response, events);
			}
		});
	}

	public void loadCameraDetail(final String accountId, final String cameraId, final DetailCallback callback) {
		AppServices.getApiClient().listenForDeviceStatus(accountId, cameraId, new DetailCallback() {

			@Override
			public void onDetailResult(ApiResponse response, SessionInfo session) {
				if(callback != null) {
					callback.onDetailResult(response, session);
				}
			}
		});
	}
	
	/**
	 * Returns the devices under the given gateway, sorted by type.
	 * 
	 * @return
	 */
	public List<Device> getSortedDevicesOfType(String type) {
		// The argument is passed to getDevicesByGatewayId.
		return sortDevices(deviceStore.getDevicesByGatewayId(type));
	}
	
	/**
	 * Starts refreshing the device list every 10 seconds.
	 */
	public void startRefreshLoop() {
		// Resetting the success time makes the 30 s timeout count from the start; removing first
		// keeps repeated starts from running two loops.
		lastSuccessTime = System.currentTimeMillis();
		handler.removeCallbacks(refreshTask);
		handler.post(refreshTask);
	}

	/**
	 * Clears the field whatever listener is passed; only the passed one is removed from the
	 * registry.
	 */
	public void clearPendingSettings(RegistryListener pendingSettings) {
		this.pendingSettings = null;
		deviceStore.removeListener(pendingSettings);
	}
	
	// Get the device from the list with serial number
	public Device getDeviceBySerial(String serial) {
		return deviceStore.getDeviceById(serial);
	}
	
	public void stopRefreshLoop() {
		handler.removeCallbacks(refreshTask);
	}
	
	static class AddedTimeComparator implements Comparator<Device> {
		public int compareAddedTime(Device d1, Device d2) {
			String added1 = d1.getStringAttribute("addedtime", "0");
			String added2 = d2.getStringAttribute("addedtime", "0");
			
			// Newest first; a missing "addedtime" counts as 0, a non-numeric one throws
			// NumberFormatException.
			return -Long.valueOf(added1).compareTo(Long.valueOf(added2));
		}
		public int compare(Device object1, Device object2) {
			return compareAddedTime(object1, object2);
		}
	}
	
	static class DeviceTypeComparator implements Comparator<Device> {
		/** Orders devices by type group, then by display name. */
		public int compareTypes(Device object1, Device object2) {
			
			int type1 = object1.getDeviceTypeId();
			int type2 = object2.getDeviceTypeId();

			// types 2, 17 and 7 sort as one group
			if (type1 == 2 || type1 == 17 || type1 == 7){
				type1 = 2;
			}
			if (type2 == 2 || type2 == 17 || type2 == 7){
				type2 = 2;
			}
			if(type1 == type2) {
				String name1 = object1.getDisplayName(AppServices.getApplication().getApplicationContext()).toUpperCase(Locale.getDefault());
				String name2 = object2.getDisplayName(AppServices.getApplication().getApplicationContext()).toUpperCase(Locale.getDefault());
				return name1.compareTo(name2);
			}
			
			// Group order is 2, 9, 5, 3, 11, 13; other unequal types compare equal and keep their
			// incoming order, as Collections.sort is stable.
			if(type1 == 2) {
				return -1;
			} else if(type2 == 2) {
				return 1;
			} else if(type1 == 9){
				return -1;
			} else if(type2 == 9){
				return 1;
			}
			else if(type1 == 5){
				return -1;
			} else if(type2 == 5){
				return 1;
			}
			else if(type1 == 3){
				return -1;
			} else if(type2 == 3){
				return 1;
			}
			else if(type1 == 11){
				return -1;
			} else if(type2 == 11){
				return 1;
			}
			else if(type1 == 13){
				return -1;
			} else if(type2 == 13){
				return 1;
			}
			else {
				return 0;
			}
		}
		public int compare(Device object1, Device object2) {
			return compareTypes(object1, object2);
		}
	}

	static class DeviceNameComparator implements Comparator<Device> {
		public int compareNames(Device object1, Device object2) {
			String name1 = object1.getDisplayName(AppServices.getApplication()).toUpperCase(Locale.getDefault());
			String name2 = object2.getDisplayName(AppServices.getApplication()).toUpperCase(Locale.getDefault());

			return name1.compareTo(name2);
		}
		public int compare(Device object1, Device object2) {
			return compareNames(object1, object2);
		}
	}
	
	public void clearDevices() {
		deviceStore.clear();
		viewCache.clear();
	}
	
	public List<Device> getGateways() {
		// Sorts the list returned by the registry in place.
		List<Device> devices = deviceStore.getGateways();
		Collections.sort(devices, new DeviceNameComparator());
		return devices;
	}

	public List<Device> getGatewayDevices() {
		List<Device> devices = deviceStore.getStructures();
		Collections.sort(devices, new DeviceNameComparator());
		return devices;
	}
	
	public List<Device> getOtherDevices() {
		List<Device> devices = deviceStore.getSensorDevices();
		
		Collections.sort(devices, new DeviceNameComparator());
		return devices;
	}

	/**
	 * Returns the devices under every gateway and gateway device, followed by the other devices.
	 */
	public List<Device> getCombinedDevices() {
		// Gateways come first, then the other gateway devices; the children of each are appended
		// in that order, and other devices last.
		List<Device> devices = getGateways();
		List<Device> structures = getGatewayDevices();
		List<Device> others = getOtherDevices();
		devices.addAll(structures);

		List<Device> result = new ArrayList<>();
		if(devices != null && !devices.isEmpty()) {
			for(Device gateway : devices) {
				List<Device> items = getSortedDevicesOfType(gateway.getConnectServerDeviceId());
				result.addAll(sortDevices(items));
			}
		}

		result.addAll(others);
		return result;
	}
	
	/**
	 * Returns the devices under every gateway, or the other devices if there is no gateway.
	 */
	public List<Device> getDisplayDevices() {
		List<Device> devices = getGateways();
		List<Device> result = new ArrayList<>();
		if(devices != null && !devices.isEmpty()) {
			for(Device gateway : devices) {
				List<Device> items = getSortedDevicesOfType(gateway.getConnectServerDeviceId());
				result.addAll(sortDevices(items));
			}
		} else if(!getOtherDevices().isEmpty()) {
			result = getOtherDevices();
		}
		
		return result;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/** Clears cached device views. */
	public void clearViewCache() {
		viewCache.clear();
	}
	
	/** Clears cached views of devices that no longer exist. */
	public void pruneViewCache() {
		// Removing through the iterator avoids ConcurrentModificationException; entries with a
		// collected view stay while their device exists.
		Iterator<Map.Entry<String, WeakReference<DeviceCardController>>> entries = viewCache.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry<String, WeakReference<DeviceCardController>> entry = entries.next();
		    String id = entry.getKey();
		    Device device = Device.getByConnectServerId(id);
		    if(device == null) {
		    	entries.remove();
		    }
		}
	}
	
	/** Calls cancelCommand on each cached device view that is still alive. */
	public void refreshViews() {
		Set<Map.Entry<String, WeakReference<DeviceCardController>>> entries = viewCache.entrySet();
		for(Map.Entry<String, WeakReference<DeviceCardController>> entry : entries) {
			WeakReference<DeviceCardController> ref = entry.getValue();
			if(ref != null && ref.get() != null) {
				ref.get().cancelCommand();
			}
		}
	}
	
	/**
	 * Same handling as loadDevices, without a caller callback.
	 */
	@Override
	public void onDeviceListLoaded(ApiResponse response, Device[] loadedData) {
		handleDeviceList(response, loadedData);
	}



	/**
	 * devices is null when the response carried no device array or did not succeed.
	 */
	public interface DeviceListCallback {
		void onResult(ApiResponse response, List<Device> devices);
	}

	/* Names the callers use for the members above */

	public void addListener(RegistryListener listener) {
		setPendingSettings(listener);
	}

	public void registerListener(RegistryListener listener) {
		setPendingSettings(listener);
	}

	public void removeListener(RegistryListener listener) {
		clearPendingSettings(listener);
	}

	public void startUpdates() {
		startRefreshLoop();
	}

	public void stopUpdates() {
		stopRefreshLoop();
	}

	/** Signed in while the API client holds a security token. */
	public boolean isSignedIn() {
		return !TextUtils.isEmpty(AppServices.getApiClient().getSecurityToken());
	}

	/** Called on logout: forgets the devices and their views. */
	public void clearCache() {
		clearDevices();
	}

	public void fetchDevices(DeviceListCallback callback) {
		refreshDevicesWithCallback(callback);
	}

	public Device fetchDevice(String deviceId, String attributeName, String attributeValue, String updatedTime) {
		return findDevice(deviceId, attributeName, attributeValue, updatedTime);
	}

	public Device findDevice(String deviceId) {
		return getDeviceBySerial(deviceId);
	}

	public Device getDevice(String deviceId) {
		return getDeviceBySerial(deviceId);
	}

	public Device getDeviceById(String deviceId) {
		return getDeviceBySerial(deviceId);
	}

	public Device getDeviceByConnectServerId(String deviceId) {
		return getDeviceBySerial(deviceId);
	}

	public Device getBySerialNumber(String deviceId) {
		return getDeviceBySerial(deviceId);
	}

	public Device getDeviceByMyQId(int myQDeviceId) {
		return getDeviceByIndex(myQDeviceId);
	}

	public Device getByMyQDeviceId(int myQDeviceId) {
		return getDeviceByIndex(myQDeviceId);
	}

	public DeviceCardController getDeviceController(Device device, Activity activity) {
		return getDeviceView(device, activity);
	}

	public DeviceCardController getDisplayInfo(Device device, Activity activity) {
		return getDeviceView(device, activity);
	}

	public String getDisplayName(String deviceId, Activity activity) {
		return describeDevice(deviceId, activity);
	}

	public String getDeviceLabel(String deviceId, Activity activity) {
		return describeDevice(deviceId, activity);
	}

	public List<Device> getDevices() {
		return getCombinedDevices();
	}

	public List<Device> getChildDevices(String gatewayId) {
		return getSortedDevicesOfType(gatewayId);
	}

	public List<Device> getDevicesByGatewayId(String gatewayId) {
		return getSortedDevicesOfType(gatewayId);
	}

	public List<Device> getDevicesForGateway(String gatewayId) {
		return getSortedDevicesOfType(gatewayId);
	}

	/** Called after an account switch or on resume: loads the selected account's devices. */
	public void getStructures() {
		refreshDevices();
	}

	public List<Device> getSecondaryGateways() {
		return getGatewayDevices();
	}

	public List<Device> getLinkedPartners() {
		return getGatewayDevices();
	}

	public List<Device> getSensorDevices() {
		return getOtherDevices();
	}

	public List<Device> getCameras() {
		List<Device> devices = deviceStore.getSensorDevices();
		Collections.sort(devices, new DeviceNameComparator());
		return devices;
	}

	/** Door devices that stand alone, without a registered gateway. */
	public List<Device> getDoors() {
		List<Device> devices = deviceStore.getDoors();
		Collections.sort(devices, new DeviceNameComparator());
		return devices;
	}

	public void listenForDeviceChanges(String accountId, String cameraId, ListCallback callback) {
		loadCameras(accountId, cameraId, callback);
	}

	public void listenForDeviceStatus(String accountId, String cameraId, DetailCallback callback) {
		loadCameraDetail(accountId, cameraId, callback);
	}

	/** Writes an attribute of a device on the server (v4 attribute API). */
	public void setAttribute(String connectServerDeviceId, int deviceId, String attributeName, String value,
							 DeviceAttributeClient.SetAttributeCallback callback) {
		new DeviceAttributeClient(false).setAttribute(connectServerDeviceId, deviceId, attributeName, value, callback);
	}
}
