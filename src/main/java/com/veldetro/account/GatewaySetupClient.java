/*
 * Talks to the gateway's own local HTTP server during WiFi setup; every request uses an empty
 * version prefix and has its base set to the NetworkHelper gateway address with the http scheme
 * before it is sent. The version, serial and scan replies are parsed only when the response
 * reports success, and otherwise fall back to a default value or an empty map. getScanResults
 * fills DeviceStatus objects whose fields saveConfig later reads back as query parameters, so the
 * status given to saveConfig is expected to come from that map. The caller must also put the
 * password into that status's last-updated field.
 */
package com.veldetro.account;

import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiClient;
import com.veldetro.myq.alerts.DeviceStatus;
import com.veldetro.myq.format.NetworkHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for direct gateway communication during WiFi setup.
 * Communicates with the gateway's local HTTP server
 * to get device info, scan for networks, and save configuration.
 */
public class GatewaySetupClient {

    public interface VersionCallback {
        void onVersion(ApiRequest.ApiResponse response, String version);
    }

    public interface SerialCallback {
        void onSerial(ApiRequest.ApiResponse response, String serial);
    }

    public interface ScanResultsCallback {
        void onScanResults(ApiRequest.ApiResponse response, HashMap<String, DeviceStatus> results);
    }

    public interface ConfigSaveCallback {
        /**
         * Only a boolean reaches the caller; the response itself is not passed on, unlike the
         * other callbacks.
         */
        void onSaved(boolean success);
    }

    /**
     * ApiClientBase keeps each request's own base, so these requests reach the gateway address.
     */
    private ApiClient.ApiClientListener httpClient = ApiClient.getClient();

    /**
     * Get gateway version.
     * GET http://{ip}/jstart -> {"version": "..."}
     */
    public void getVersion(final VersionCallback callback) {
        ApiRequest request = new ApiRequest("GET", "jstart", "",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // Stays "0" when the request fails or getJson throws, and also when the
                        // version field is absent, because optString is given "0" as its fallback.
                        String version = "0";
                        if (response.isSuccess()) {
                            try {
                                version = response.getJson().optString("version", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null) {
                            callback.onVersion(response, version);
                        }
                    }
                });
        // The base is set on this request alone, after construction and before sendRequest, so the
        // call reaches the gateway address.
        request.setBaseUrl(NetworkHelper.getInstance().getGatewayAddress(), "http");
        httpClient.sendRequest(request);
    }

    /**
     * Scan for available WiFi networks.
     * GET http://{ip}/jscan_results -> {"scan_results": [...]}
     */
    public void getScanResults(final ScanResultsCallback callback) {
        ApiRequest request = new ApiRequest("GET", "jscan_results", "",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // Keyed by SSID, so if two networks share an SSID, only the later one
                        // stays in the map.
                        HashMap<String, DeviceStatus> map = new HashMap<>();
                        if (response.isSuccess()) {
                            try {
                                JSONArray results = response.getJson().getJSONArray("scan_results");
                                // Every field sits in a nested object under value; if any is
                                // missing, the code throws and ends the loop, but networks already
                                // added stay in the map.
                                for (int i = 0; i < results.length(); i++) {
                                    DeviceStatus status = new DeviceStatus();
                                    JSONObject item = results.getJSONObject(i);
                                    status.setDeviceName(item.getJSONObject("ssid").getString("value"));
                                    // Fields go into DeviceStatus slots as they stand: rssi into
                                    // the device id, strength into the serial number, security
                                    // into the state and security_val into the signal strength.
                                    // saveConfig later reads the state and signal strength back as
                                    // security and security_val.
                                    status.setDeviceId(item.getJSONObject("rssi").getInt("value"));
                                    status.setSerialNumber(item.getJSONObject("strength").getString("value"));
                                    status.setState(item.getJSONObject("security").getString("value"));
                                    status.setSignalStrength(item.getJSONObject("security_val").getInt("value"));
                                    map.put(status.getDeviceName(), status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null) {
                            callback.onScanResults(response, map);
                        }
                    }
                });
        request.setBaseUrl(NetworkHelper.getInstance().getGatewayAddress(), "http");
        httpClient.sendRequest(request);
    }

    /**
     * Get gateway serial number.
     * GET http://{ip}/jconnect_serial -> {"serial_number": {"value": "..."}}
     */
    public void getSerial(final SerialCallback callback) {
        ApiRequest request = new ApiRequest("GET", "jconnect_serial", "",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // Stays "0" when the request fails or when serial_number.value is missing.
                        String serial = "0";
                        if (response.isSuccess()) {
                            try {
                                serial = response.getJson().getJSONObject("serial_number").getString("value");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null) {
                            callback.onSerial(response, serial);
                        }
                    }
                });
        request.setBaseUrl(NetworkHelper.getInstance().getGatewayAddress(), "http");
        httpClient.sendRequest(request);
    }

    /**
     * Save WiFi configuration to gateway.
     * GET http://{ip}/jconfig_save with params -> {"save": "ok"}
     */
    public void saveConfig(DeviceStatus device, final ConfigSaveCallback callback) {
        ApiRequest request = new ApiRequest("GET", "jconfig_save", "",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        boolean success = false;
                        if (response.isSuccess()) {
                            try {
                                String save = response.getJson().getString("save");
                                // Only a save value of ok in any letter case, such as OK, counts
                                // as saved; a failed request or a missing field gives false.
                                success = save != null && save.equalsIgnoreCase("ok");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null) {
                            callback.onSaved(success);
                        }
                    }
                });
        request.setBaseUrl(NetworkHelper.getInstance().getGatewayAddress(), "http");
        // The ssid, security and security_val parameters come from the fields that getScanResults
        // filled; password comes from getLastUpdated, which getScanResults does not set.
        request.addQueryParam("ssid", device.getDeviceName());
        request.addQueryParam("security", device.getState());
        request.addQueryParam("security_val", String.valueOf(device.getSignalStrength()));
        request.addQueryParam("password", device.getLastUpdated());
        // connect and end are always sent as the fixed values 0 and 1, whatever the device.
        request.addQueryParam("connect", "0");
        request.addQueryParam("end", "1");
        httpClient.sendRequest(request);
    }
}
