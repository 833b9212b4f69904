/*
 * Issues device operations against the api/v5.1 device endpoints and the api/v5 camera endpoints,
 * turning JSON replies into Device subclasses, camera events or stream session info. Each method
 * builds an ApiRequest with a callback, attaches a JSON body where needed, and sends it through
 * the client assigned in the constructor; callers get the raw response plus any parsed result
 * asynchronously. parseDevices is the shared decoder for device lists: it reuses any Device that
 * Device.getByConnectServerId already returns for a serial number and creates a typed one only for
 * unknown serials, so repeated loads update the same instances. Several methods look the device up
 * by id first to take its account key for the path.
 */
package com.veldetro.account;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiClientFactory;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.devices.BasicDoor;
import com.veldetro.myq.devices.CameraEvents;
import com.veldetro.myq.devices.CommercialDoor;
import com.veldetro.myq.devices.Gate;
import com.veldetro.myq.devices.Gateway;
import com.veldetro.myq.devices.GarageDoor;
import com.veldetro.myq.devices.Lamp;
import com.veldetro.myq.devices.MonitoredDoor;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.devices.NestHome;
import com.veldetro.myq.devices.Thermostat;
import com.veldetro.myq.features.iv_cameras.c.SessionInfo;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;
import com.veldetro.myq.logging.AppLog;

public class DeviceClient extends DeviceService {
    public DeviceClient() {
        // Assigns the inherited client field; every request in this class is sent through it.
        client = ApiClientFactory.getInstance();
    }

    @Override
    public void registerGateway(String serialNumber, final GatewayCallback callback) {
        // The gateway is registered under whichever account is current when this is called.
        String account = AppServices.getAccountManager().getAccountId();

        String resource = String.format("Accounts/%s/Devices", account);
        ApiRequest request = new ApiRequest("POST", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(final ApiRequest.ApiResponse response) {
                Gateway result = null;

                if (response.isSuccess()) {
                    try {
                        // Created before any field is read, so a successful reply missing
                        // serial_number or device_type still yields a partly filled Gateway;
                        // result stays null only when the response is not a success.
                        result = new Gateway();
                        JSONObject item = response.getJson();
                        result.setConnectServerDeviceId(item.getString("serial_number"));
                        // Both ids hold the serial number, matching what parseDevices sets for
                        // devices it loads.
                        result.setSerialNumber(result.getConnectServerDeviceId());
                        result.setDeviceTypeId(1);
                        result.setDescription(item.optString("name"));
                        result.setInfo(item.optString("device_platform"));

                        String type = item.getString("device_type");
                        result.setType(type);
                        // The type id starts at 1 from above and becomes 15 only for
                        // wifigdogateway, the same rule parseDevices applies to gateway types.
                        if (type.contentEquals("wifigdogateway")) {
                            result.setDeviceTypeId(15);
                        }
                    } catch (JSONException ex) {
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                    }
                }

                if (callback != null) {
                    callback.onGatewayRegistered(response, result);
                }
            }
        });

        // If building the body fails, the error is logged and the request is still sent, without a
        // body.
        try {
            JSONObject body = new JSONObject();
            body.put("serial_number", serialNumber);
            request.setBody(body);
        } catch (JSONException ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }

        client.sendRequest(request);
    }

    /**
     * Takes the path's account and device ids from the Device itself, so it can act on a device of
     * any loaded account, not only the current one. The action string goes into action_type
     * unchanged; startLearning and stopLearning send fixed values to the same Actions endpoint.
     */
    public void sendDeviceAction(final Device device, String action, final ApiRequest.ResponseCallback callback) {
        ApiRequest request;

        String resource = String.format(
            "Accounts/%s/Devices/%s/Actions",
            device.getAccountIdKey(),
            device.getConnectServerDeviceId()
        );

        request = new ApiRequest("PUT", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                // The wrapper only forwards the response; nothing is parsed for an action.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });

        try {
            JSONObject body = new JSONObject();
            body.put("action_type", action);

            request.setBody(body);
        } catch (JSONException ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }

        client.sendRequest(request);
    }

    @Override
    public void getDeviceDetailsList(final String accountId, final DevicesCallback callback) {
        ApiRequest request;

        // Uses the passed accountId rather than the current account.
        String resource = String.format("Accounts/%s/Devices", accountId);

        request = new ApiRequest("GET", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(final ApiRequest.ApiResponse response) {
                // Stays null when the response is not a success or getJson throws; parseDevices
                // itself never returns null, so a successful reply always gives an array, empty
                // for count 0.
                Device[] devices = null;
                // Stamped before the success check so the callback can tell which account a reply
                // belongs to, even on failure.
                response.setAccountId(accountId);
                if (response.isSuccess()) {
                    try {
                        JSONObject content = response.getJson();
                        devices = parseDevices(accountId, content);
                    } catch (JSONException ex) {
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                    }
                }

                if (callback != null) {
                    callback.onDeviceListLoaded(response, devices);
                }
            }
        });

        client.sendRequest(request);
    }

    public void startLearning(String deviceId, final ApiRequest.ResponseCallback callback) {
        // The account key comes from the Device already known locally for this id, so the device
        // must have been loaded first, for example through parseDevices.
        Device device = Device.getByConnectServerId(deviceId);

        String resource = String.format(
                "Accounts/%s/Devices/%s/Actions",
                device.getAccountIdKey(),
                deviceId
        );

        ApiRequest request = new ApiRequest("PUT", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });

        try {
            JSONObject body = new JSONObject();
            // start_learning and stop_learning are the only differences between this method and
            // stopLearning; both go through the same Actions endpoint as sendDeviceAction.
            body.put("action_type", "start_learning");

            request.setBody(body);
        } catch (JSONException ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }

        client.sendRequest(request);
    }

    /**
     * Mirror of startLearning that sends stop_learning instead.
     */
    public void stopLearning(String deviceId, final ApiRequest.ResponseCallback callback) {
        Device device = Device.getByConnectServerId(deviceId);

        String resource = String.format(
                "Accounts/%s/Devices/%s/Actions",
                device.getAccountIdKey(),
                deviceId
        );

        ApiRequest request = new ApiRequest("PUT", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });

        try {
            JSONObject body = new JSONObject();
            body.put("action_type", "stop_learning");

            request.setBody(body);
        } catch (JSONException ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }

        client.sendRequest(request);
    }

    @Override
    public void listenForDeviceChanges(final String accountId, String deviceId, final ListCallback callback) {
        String resource = String.format("accounts/%s/devices/cameras/%s/events", accountId, deviceId);
        // Created outside the callback, so the callback always receives a non-null list, empty on
        // failure.
        final List<VideoEvent> events = new ArrayList<>();

        ApiRequest request = new ApiRequest("GET", resource, "api/v5", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                // Stamped before the success check, as in getDeviceDetailsList, so failures also
                // carry the account id.
                response.setAccountId(accountId);

                if (response.isSuccess()) {
                    try {
                        JSONObject content = response.getJson();
                        int numOfItems = content.getInt("count");
                        if (numOfItems > 0) {
                            JSONArray items = content.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);

                                // Connectivity events are not shown as video events
                                if (!(item.get("event_type").equals("Offline") || item.get("event_type").equals("Online"))) {
                                    VideoEvent event = new VideoEvent();
                                    event.parseJson(item);
                                    events.add(event);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                    }
                }

                if (callback != null) {
                    callback.onListResult(response, events);
                }
            }
        });

        client.sendRequest(request);
    }

    @Override
    public void listenForDeviceStatus(final String accountId, String deviceId, final DetailCallback callback) {
        ApiRequest request;

        String resource = String.format("Accounts/%s/Devices/cameras/%s/stream", accountId, deviceId);

        request = new ApiRequest("GET", resource, "api/v5", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                // A SessionInfo is always passed, left unparsed when the request fails or parsing
                // throws, so the callback must check the response before using its fields.
                SessionInfo session = new SessionInfo();

                if (response.isSuccess()) {
                    try {
                        session.parseJson(response.getJson());
                    } catch (JSONException ex) {
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                    }
                }

                if (callback != null) {
                    callback.onDetailResult(response, session);
                }
            }
        });

        client.sendRequest(request);
    }

    @Override
    public void removeDevice(String deviceId, String account, final ApiRequest.ResponseCallback callback) {
        Device device = Device.getByConnectServerId(deviceId);

        // The path's account comes from the Device known locally for deviceId, as in
        // startLearning.
        String resource = String.format("Accounts/%s/Devices/%s", device.getAccountIdKey(), deviceId);

        ApiRequest request = new ApiRequest("DELETE", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });

        client.sendRequest(request);
    }

    /**
     * Decodes a device-list reply of the form count plus items. Unknown serials get a new subclass
     * instance chosen by the lowercased device_type; known ones keep their existing instance and
     * only have their fields refreshed. An item with an unrecognised type and no existing Device
     * is skipped, and any exception stops decoding but still returns what was collected up to that
     * point.
     */
    public Device[] parseDevices(String accountId, JSONObject jsonDevices) {
        ArrayList<Device> results = new ArrayList<>();

        try {
            int numOfItems = jsonDevices.getInt("count");
            if (numOfItems > 0) {
                JSONArray items = jsonDevices.getJSONArray("items");

                for (int i = 0; i<items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Lowercased with Locale.US so matching against the lowercase case labels does
                    // not depend on the device's default locale.
                    String type = item.getString("device_type").toLowerCase(Locale.US);
                    Device existing = null;

                    // Looking up by serial first means a known device keeps its class and stored
                    // type even if device_type in the reply differs; setType and setDeviceTypeId
                    // are only called for new instances.
                    existing = Device.getByConnectServerId(item.optString("serial_number"));

                    if (existing == null) {
                        switch (type) {
                            case "garagedooropener":
                                existing = new GarageDoor();
                                existing.setType(type);
                                existing.setDeviceTypeId(2);
                                break;

                            case "commercialdooropener":
                                existing = new CommercialDoor();
                                existing.setType(type);
                                existing.setDeviceTypeId(9);
                                break;

                            case "lamp":
                                existing = new Lamp();
                                existing.setType(type);
                                existing.setDeviceTypeId(3);
                                break;

                            case "gate":
                                existing = new Gate();
                                existing.setType(type);
                                existing.setDeviceTypeId(5);
                                break;

                            case "wifigaragedooropener":
                                existing = new BasicDoor();
                                existing.setType(type);
                                existing.setDeviceTypeId(17);
                                break;

                            case "virtualgaragedooropener":
                                existing = new MonitoredDoor();
                                existing.setType(type);
                                existing.setDeviceTypeId(7);
                                break;

                            case "ethernetgateway":
                            case "wifigdogateway":
                            case "hub":
                                existing = new Gateway();
                                existing.setType(type);
                                existing.setDeviceTypeId(1);
                                // For example wifigdogateway gets 1 and then 15, while
                                // ethernetgateway and hub keep 1.
                                if (type.contentEquals("wifigdogateway")) {
                                    existing.setDeviceTypeId(15);
                                }
                                break;

                            case "neststructure":
                                existing = new NestHome();
                                existing.setType(type);
                                existing.setDeviceTypeId(10);
                                break;

                            case "nestthermostat":
                                existing = new Thermostat();
                                existing.setType(type);
                                existing.setDeviceTypeId(11);
                                break;

                            case "nestcamera":
                                existing = new NestCamera();
                                existing.setType(type);
                                existing.setDeviceTypeId(13);
                                break;

                            case "camera":
                                existing = new CameraEvents();
                                existing.setType(type);
                                existing.setDeviceTypeId(14);
                                break;
                        }
                    }

                    if (existing != null) {
                        existing.setAccountIdKey(accountId);
                        existing.setConnectServerDeviceId(item.optString("serial_number"));
                        existing.setSerialNumber(item.optString("serial_number"));
                        existing.setInfo(item.optString("device_platform"));
                        existing.setDescription(item.optString("name"));

                        // Null fallback so a missing parent_device_id, like an empty one, leaves
                        // the stored gateway id unchanged.
                        String gatewayId = item.optString("parent_device_id", null);
                        if (!TextUtils.isEmpty(gatewayId)) {
                            // A known device reporting a different parent than before is marked
                            // active; a first assignment, when the stored id is null, does not set
                            // it.
                            if (existing.getGatewayId() != null && !existing.getGatewayId().equals(gatewayId)) {
                                existing.setActive(true);
                            }
                            existing.setGatewayId(gatewayId);
                        }

                        JSONObject state = item.optJSONObject("state");
                        // state may be null when the item has none; postLoad is called only after
                        // every field above, including state, has been set.
                        existing.setJson(state);
                        existing.postLoad();

                        results.add(existing);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }

        // Returns an empty array, not null, when nothing was parsed.
        return results.toArray(new Device[results.size()]);
    }

    /**
     * Sends only the new name in a PUT to the device resource; as with removeDevice, the account
     * key comes from the locally known Device.
     */
    public void renameDevice(String deviceId, String name, final ApiRequest.ResponseCallback callback) {
        Device device = Device.getByConnectServerId(deviceId);

        String resource = String.format("Accounts/%s/Devices/%s", device.getAccountIdKey(), deviceId);
        ApiRequest request = new ApiRequest("PUT", resource, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });

        try {
            JSONObject body = new JSONObject();
            body.put("name", name);

            request.setBody(body);
        } catch (JSONException ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }

        client.sendRequest(request);
    }
}
