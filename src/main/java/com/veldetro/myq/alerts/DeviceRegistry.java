/*
 * Keeps every known device in one map keyed by connect-server id and answers queries by device
 * type, gateway and account. The account filter applies only on the new API, where a device's
 * account key must equal the selected account id. replaceDevices swaps in a fresh list for an
 * account, and replaceDevices, removeDevice and clear notify every registered listener afterwards;
 * addDevice and updateAttribute change the map without notifying.
 */
package com.veldetro.myq.alerts;

import android.util.ArrayMap;

import com.veldetro.android.liftmaster.myq.AppServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceRegistry {
    public Map<String, Map<String, Device>> accountDevices;
    /**
     * One device per connect-server id; adding a device with an id already present replaces the
     * earlier instance.
     */
    private Map<String, Device> devices;
    public List<RegistryListener> listeners = new ArrayList<RegistryListener>();

    public DeviceRegistry(){
        devices = new HashMap<>();
        accountDevices = new ArrayMap<>();
    }

    public void addListener(RegistryListener listener){
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener){
        listeners.remove(listener);
    }

    /**
     * On the old API every device passes; on the new API the comparison is exact, so a device
     * still carrying the default key matches only a selected account with that same id.
     */
    private boolean belongsToCurrentAccount(Device device) {
        if (AppServices.getSettingsHelper().isNewApi()) {
            if (!AppServices.getAccountManager().getSelectedAccountId().contentEquals(device.getAccountIdKey()))
                return false;
        }
        return true;
    }

    /**
     * A linear scan over the map; if several devices share the MyQ id, which one is returned
     * depends on HashMap iteration order.
     */
    public Device getByMyQDeviceId(int id){
        for (String connectServerId : devices.keySet()){
            Device device = getDeviceById(connectServerId);
            if (device != null && device.getMyQDeviceId() == id){
                return device;
            }
        }
        return null;
    }

    public synchronized Device getDeviceById(String id){
        return devices.get(id);
    }

    /**
     * Unknown ids change nothing and return null, and listeners are not notified either way.
     */
    public Device updateAttribute(String id, String name, String value, String actualTime){
        Device device = devices.get(id);
        if (device != null)
            device.setAttribute(name, value, actualTime);
        return device;
    }

    /**
     * The returned list and the stored set differ: every device in the array is added to the map,
     * while only the kept ones are returned. A null array changes nothing, sends no notification
     * and returns an empty list; an empty array removes the passed account's devices and notifies.
     */
    public List<Device> replaceDevices(String accountId, Device[] devices) {
        List<Device> keep = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                // The parameter is overwritten with each device's own key, so the later removal
                // uses the key of the last device in the array.
                accountId = device.getAccountIdKey();
                Device dev = getDeviceById(device.getConnectServerDeviceId());
                // When an inactive device already holds this id, the new one is left out of the
                // result if it is hidden, a structure, or on the same gateway (two null gateway
                // ids count as equal). In all other cases the new device is marked inactive and
                // kept; the parser can hand back the very instance already stored, so dev and
                // device may be one object.
                if (dev != null && !dev.isActive()) {
                    if (device.isHidden() || device.isStructure() || android.text.TextUtils.equals(dev.getGatewayId(), device.getGatewayId()))
                        continue;
                } else {
                    device.setActive(false);
                }
                keep.add(device);
            }
            removeDevicesForAccount(accountId);
            for (Device device : devices) {
                addDevice(device);
            }
            notifyListeners();
        }
        return keep;
    }

    public void addDevice(Device device){
        if (device != null) {
            if (devices.containsKey(device.getConnectServerDeviceId())){

            }
            devices.put(device.getConnectServerDeviceId(), device);
        }
    }

    /**
     * Selects by isHidden, which the base class always answers false, so only subclasses that
     * override it can appear here.
     */
    public List<Device> getGateways() {
        List<Device> gateways = new ArrayList<>();
        for (String key : devices.keySet()) {
            Device dev = getDeviceById(key);
            if (dev != null && dev.isHidden() && belongsToCurrentAccount(dev)) {
                gateways.add(devices.get(key));
            }
        }
        return gateways;
    }

    /**
     * Listeners hear about a removal only when the id was actually present.
     */
    public void removeDevice(String id) {
        if (devices.containsKey(id)) {
            devices.remove(id);
            notifyListeners();
        }
    }

    public List<Device> getSensorDevices() {
        List<Device> sensorDevices = new ArrayList<>();
        for (Device dev : devices.values()) {
            if (dev == null)
                continue;

            if (!dev.isSensorDevice())
                continue;

            if (!belongsToCurrentAccount(dev))
                continue;

            sensorDevices.add(dev);
        }
        return sensorDevices;
    }

    public void removeDevicesForAccount(String accountIdKey) {
        // Removing through the iterator lets entries be dropped while walking the key set without
        // a ConcurrentModificationException. No notification is sent; replaceDevices notifies
        // after re-adding.
        for (Iterator<String> it = devices.keySet().iterator(); it.hasNext(); ) {
            Device dev = getDeviceById(it.next());
            if (dev == null)
                continue;

            if (dev.getAccountIdKey().contentEquals(accountIdKey))
                it.remove();
        }
    }

    public void clear(){
        devices.clear();
        notifyListeners();
    }

    public void notifyListeners(){
        for (int i = 0; i < listeners.size(); i++) {
            RegistryListener reg = listeners.get(i);
            if (reg != null)
                reg.onDevicesChanged();
        }
    }

    public List<Device> getStructures() {
        List<Device> structureList = new ArrayList<>();
        for (Device dev : devices.values()) {
            if (dev == null)
                continue;

            if (!dev.isStructure())
                continue;

            if (!belongsToCurrentAccount(dev))
                continue;

            structureList.add(dev);
        }
        return structureList;
    }

    /**
     * Door devices whose gateway is not registered, so they stand as places of their own.
     */
    public List<Device> getDoors() {
        List<Device> doors = new ArrayList<>();
        for (Device dev : devices.values()) {
            if (dev == null)
                continue;

            if (!dev.isDoorDevice())
                continue;

            // A door counts here when its gateway id is null or names no registered device, so a
            // door whose gateway is registered is listed under that gateway instead.
            if (dev.getGatewayId() != null && getDeviceById(dev.getGatewayId()) != null)
                continue;

            if (!belongsToCurrentAccount(dev))
                continue;

            doors.add(dev);
        }
        return doors;
    }

    /**
     * Returns an empty list when the gateway itself is not registered. Matching is an exact string
     * comparison, and no account filter is applied.
     */
    public List<Device> getDevicesByGatewayId(String id) {
        List<Device> devicesForGateway = new ArrayList<>();
        Device gateway = getDeviceById(id);
        if (gateway != null) {
            for (String key : devices.keySet()) {
                Device dev = getDeviceById(key);
                if (dev != null
                        && dev.getGatewayId() != null
                        && dev.getGatewayId().contentEquals(id)) {
                    devicesForGateway.add(dev);
                }
            }
        }
        return devicesForGateway;
    }

    public interface RegistryListener{
        void onDevicesChanged();
    }
}
