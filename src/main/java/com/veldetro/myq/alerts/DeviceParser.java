/*
 * Turns the "Devices" array of a response object into Device instances, reusing any device already
 * known under the same ConnectServerDeviceId and otherwise creating a subclass chosen by
 * MyQDeviceTypeId. Each resulting device then has its ids, serial number, type id and attributes
 * copied from the entry, and the results keep the input order.
 */
package com.veldetro.myq.alerts;

import com.veldetro.myq.devices.BasicDoor;
import com.veldetro.myq.devices.CommercialDoor;
import com.veldetro.myq.devices.GarageDoor;
import com.veldetro.myq.devices.Gate;
import com.veldetro.myq.devices.Gateway;
import com.veldetro.myq.devices.Lamp;
import com.veldetro.myq.devices.MonitoredDoor;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.devices.NestHome;
import com.veldetro.myq.devices.Thermostat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParser {
    public Device[] parseDevices(JSONObject object) throws JSONException {
        JSONArray devicesJson = object.optJSONArray("Devices");
        // A response without a "Devices" array yields an empty array rather than an error.
        if (devicesJson == null)
            return new Device[0];

        ArrayList<Device> devices = new ArrayList<>();
        for (int i = 0; i < devicesJson.length(); i++) {
            // A non-object entry makes getJSONObject throw, and the JSONException aborts the whole
            // parse rather than skipping that entry.
            JSONObject devJson = devicesJson.getJSONObject(i);
            int typeId = devJson.optInt("MyQDeviceTypeId");

            // A reused device keeps its existing class even if the type id in the entry has
            // changed, but all copied fields below are overwritten, including its attributes.
            Device device = Device.getByConnectServerId(devJson.optString("ConnectServerDeviceId"));
            // Type ids not listed leave device null, so the entry is dropped; ids 1, 15 and 16 all
            // create a Gateway.
            if(device == null)
                switch (typeId) {
                    case 5:
                        device = new Gate();
                        break;
                    case 2:
                        device = new GarageDoor();
                        break;
                    case 3:
                        device = new Lamp();
                        break;
                    case 9:
                        device = new CommercialDoor();
                        break;
                    case 1:
                        device = new Gateway();
                        break;
                    case 7:
                        device = new MonitoredDoor();
                        break;
                    case 11:
                        device = new Thermostat();
                        break;
                    case 10:
                        device = new NestHome();
                        break;
                    case 13:
                        device = new NestCamera();
                        break;
                    case 15:
                    case 16:
                        device = new Gateway();
                        break;
                    case 17:
                        device = new BasicDoor();
                        break;
                }

            if (device != null) {
                device.setConnectServerDeviceId(devJson.optString("ConnectServerDeviceId"));
                device.setMyQDeviceId(devJson.optInt("MyQDeviceId"));
                device.setSerialNumber(devJson.optString("SerialNumber"));
                device.setDeviceTypeId(typeId);
                // A missing Attributes array still replaces the device's attributes with an empty
                // map.
                device.setAttributes(devJson.optJSONArray("Attributes"));
                devices.add(device);
            }
        }
        return devices.toArray(new Device[devices.size()]);
    }

}
