/*
 * Wraps device REST calls on the api/v4 prefix: reading and writing a single device attribute,
 * loading the user's device list, deleting a device and registering a gateway by serial number.
 * Each method builds an ApiRequest and attaches a ResponseCallback that parses the response JSON
 * and reports to the caller's interface, then sends the request through the client from
 * ApiClient.getClient(). Every callback call is guarded by a null check, so callers may pass null
 * when they don't need the result. Unlike AccountService, bodies here are built in their own try
 * block, so a JSON error while building still sends the request, without a body.
 */
package com.veldetro.account;

import android.util.Log;

import com.veldetro.api.ApiClient;
import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceParser;
import com.veldetro.myq.devices.Gateway;
import com.veldetro.myq.features.iv_cameras.c.SessionInfo;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;
import com.veldetro.myq.logging.AppLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceService {
    /**
     * Set in the constructor from ApiClient.getClient(). All requests below go out through its
     * sendRequest.
     */
    protected ApiClient.ApiClientListener client;

    public interface GatewayCallback {
        void onGatewayRegistered(ApiResponse response, Gateway gateway);
    }

    public interface DevicesCallback {
        void onDeviceListLoaded(ApiResponse response, Device[] devices);
    }

    public interface ListCallback {
        void onListResult(ApiResponse response, List<VideoEvent> videoEvents);
    }

    public interface DetailCallback {
        void onDetailResult(ApiResponse response, SessionInfo sessionInfo);
    }

    public interface AttributeSetCallback {
        void onResult(String errorMessage, String errorCode, String deviceId, String attributeName, String attributeValue, String updatedTime);
    }

    public interface AttributeGetCallback {
        void onResult(String errorMessage, String errorCode, String deviceId, String attributeName, String attributeValue, String updatedTime);
    }

    public DeviceService() {
        this.client = ApiClient.getClient();
    }

    /**
     * myqDeviceId and attributeName go to the server as query parameters. deviceId is not sent and
     * is only echoed back to the callback.
     */
    public void getDeviceAttribute(final String deviceId, int myqDeviceId, final String attributeName, final AttributeGetCallback callback) {
        AppLog.debug(this, "GetDeviceAttribute myqDeviceId: " + myqDeviceId);
        ApiRequest request = new ApiRequest("GET", "DeviceAttribute/GetDeviceAttribute", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            // Reads the response by copying its JSON through toString. Any
                            // exception on this path is logged, and the callback is then not
                            // called.
                            JSONObject root = new JSONObject(response.getJson().toString());
                            // optString returns "" for a missing key, so an error reply reaches
                            // the callback with empty value and time, plus the error message and
                            // code.
                            String attributeValue = root.optString("AttributeValue");
                            String updatedTime = root.optString("UpdatedTime");
                            if (callback != null) {
                                callback.onResult(response.getErrorMessage(), response.getErrorCode(), deviceId, attributeName, attributeValue, updatedTime);
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                    }
                });
        request.addQueryParam("myQDeviceId", String.valueOf(myqDeviceId));
        request.addQueryParam("attributeName", attributeName);
        this.client.sendRequest(request);

    }

    /**
     * The callback receives the caller's own attributeValue, not a value read back from the
     * server. Only UpdatedTime comes from the response.
     */
    public void setDeviceAttribute(final String deviceId, int myqDeviceId, final String attributeName, final String attributeValue, final AttributeSetCallback callback) {
        AppLog.debug(this, "SetDeviceAttribute " + attributeName);
        ApiRequest request = new ApiRequest("PUT", "DeviceAttribute/PutDeviceAttribute", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            JSONObject root = new JSONObject(response.getJson().toString());
                            String event = root.optString("UpdatedTime");
                            if (callback != null) {
                                callback.onResult(response.getErrorMessage(), response.getErrorCode(), deviceId, attributeName, attributeValue, event);
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                    }
                });
        try {
            JSONObject json = new JSONObject();
            // Key casing is mixed, with myQDeviceId and attributeName versus AttributeValue, and
            // is sent exactly as written.
            json.put("myQDeviceId", myqDeviceId);
            json.put("attributeName", attributeName);
            json.put("AttributeValue", attributeValue);
            request.setBody(json);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        // Outside the body's try block, so the PUT is sent even if building the body failed.
        this.client.sendRequest(request);

    }

    /**
     * accountId is not sent to the server. It is attached to the response before parsing so the
     * callback can tell which account the list belongs to.
     */
    public void getDeviceDetailsList(final String accountId, final DevicesCallback callback) {
        AppLog.debug(this, "GetDeviceDetailsList");
        ApiRequest request = new ApiRequest("GET", "UserDeviceDetails/Get", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // Defaults to an empty array, so the callback always gets a non-null
                        // array, even when parsing throws.
                        Device[] devices = new Device[0];
                        try {
                            JSONObject root = new JSONObject(response.getJson().toString());
                            response.setAccountId(accountId);
                            DeviceParser parser = new DeviceParser();
                            devices = parser.parseDevices(root);
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                        if (callback != null) {
                            callback.onDeviceListLoaded(response, devices);
                        }
                    }
                });
        // Sent on every list request, with the fixed value "true".
        request.addQueryParam("filterOn", "true");
        this.client.sendRequest(request);
    }

    public void listenForDeviceChanges(String serialNo, String accountId, final ListCallback callback) {
        // No-op.
    }

    public void listenForDeviceStatus(String gatewayId, String streamerId, final DetailCallback callback) {
        // No-op.
    }

    public void removeDevice(final String accountId, final String gatewayId, final ApiRequest.ResponseCallback callback) {
        AppLog.debug(this, "removeDevice myqDeviceId: " + gatewayId);
        // The gatewayId is appended to the DELETE path, for example "55" gives
        // UserDevice/DeleteUserDevice/55.
        ApiRequest request = new ApiRequest("DELETE", "UserDevice/DeleteUserDevice/" + gatewayId, "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                });
        try {
            JSONObject json = new JSONObject();
            // The body's DeviceId key is filled from the accountId argument.
            json.put("DeviceId", accountId);
            request.setBody(json);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        this.client.sendRequest(request);

    }

    /**
     * Sends the serial number with PUT to the Register endpoint under the api/v4/Gateway prefix,
     * and builds a Gateway from the reply's "Gateway" object.
     */
    public void registerGateway(String serialNo, final GatewayCallback callback) {
        AppLog.debug(this, "RegisterGateway s/n: " + serialNo);
        ApiRequest request = new ApiRequest("PUT", "Register", "api/v4/Gateway",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {

                        // Stays null unless the request succeeded and parsing reached this point.
                        // The callback still fires with null on failure or on a parse error.
                        Gateway gateway = null;
                        try {
                            JSONObject root = new JSONObject(response.getJson().toString());
                            // Logs the whole response body at debug level before checking for
                            // success.
                            AppLog.debug(DeviceService.this, "Response: " + root.toString());

                            if (response.isSuccess()) {
                                gateway = new Gateway();

                                JSONObject gatewayInfo = root.getJSONObject("Gateway");
                                String serviceDeviceId = gatewayInfo.optString("ConnectServerDeviceId");
                                // optInt gives 0 for a missing key, so a reply without a type id
                                // keeps the ethernet type set below.
                                int myqDeviceId = gatewayInfo.optInt("MyQDeviceId");
                                int myqDeviceTypeId = gatewayInfo.optInt("MyQDeviceTypeId");
                                gateway.setDescription(gatewayInfo.optString("name"));
                                gateway.setConnectServerDeviceId(serviceDeviceId);
                                gateway.setMyQDeviceId(myqDeviceId);
                                gateway.setDeviceTypeId(myqDeviceTypeId);
                                // The default type, replaced just below for the device type ids
                                // named in the next comment.
                                gateway.setType("ethernetgateway");
                                // Device types 15 and 16 are Wi-Fi gateways.
                                if (myqDeviceTypeId == 15 || myqDeviceTypeId == 16) {
                                    gateway.setType("wifigdogateway");
                                }
                            }

                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                        if (callback != null) {
                            callback.onGatewayRegistered(response, gateway);
                        }
                    }
                });
        try {
            JSONObject json = new JSONObject();
            json.put("DeviceSerialCode", serialNo);
            json.put("DeviceSerialPassword", "<DEVICE_SERIAL_PASSWORD>");
            request.setBody(json);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

        this.client.sendRequest(request);
    }

}
