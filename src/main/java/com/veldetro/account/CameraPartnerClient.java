/*
 * Wraps the camera-partner REST calls: each public method builds an ApiRequest from a method, path
 * and version prefix, adds query parameters or a JSON body, and passes it to the shared ApiClient
 * listener. Replies arrive in an anonymous ResponseCallback, which parses what it needs and then
 * forwards the error details and parsed data to the caller's callback, unless that callback is
 * null. getCameras relies on parseCameras and parseZones to turn a nested, id-keyed JSON object
 * into NestCamera objects with their zones. A parse failure is logged and does not stop the
 * caller's callback from firing.
 */
package com.veldetro.account;

import android.text.TextUtils;
import android.util.Log;

import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiClient;
import com.veldetro.myq.alerts.PartnerInfo;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for camera partner endpoints.
 * Handles listing partners and cameras, getting auth URLs, deleting partners
 * and setting camera notifications.
 */
public class CameraPartnerClient {

    public interface CameraListCallback {
        void onCameras(boolean success, String errorCode, List<NestCamera> cameras);
    }

    /**
     * The partner list passed here is never null; it is empty when nothing could be parsed.
     */
    public interface PartnerListCallback {
        void onPartners(String errorMessage, String errorCode, ArrayList<PartnerInfo> partners);
    }

    public interface AuthUrlCallback {
        void onAuthUrl(String errorMessage, String errorCode, String authUrl);
    }

    public interface DeleteCallback {
        void onDeleted(String errorMessage, String errorCode);
    }

    /**
     * Taken from ApiClient.getClient() once, when the instance is constructed.
     */
    private ApiClient.ApiClientListener httpClient = ApiClient.getClient();

    /**
     * Get all cameras.
     * GET devices/cameras
     */
    public void getCameras(final CameraListCallback callback) {
        // The reply is expected under devices.cameras as an object keyed by device id; if either
        // level is missing, the code inside the try throws and the list stays empty.
        ApiRequest request = new ApiRequest("GET", "devices/cameras", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        ArrayList<NestCamera> cameras = new ArrayList<>();
                        try {
                            JSONObject json = response.getJson().getJSONObject("devices").getJSONObject("cameras");
                            parseCameras(cameras, json);
                        } catch (Exception e) {
                            // Inside the anonymous callback, this is the ResponseCallback
                            // instance, so log entries are tagged with it rather than with the
                            // client.
                            AppLog.log(AppLog.LogLevel.ERROR, this,
                                    Log.getStackTraceString(e));
                        }
                        // The callback fires even after a parse failure, with whatever cameras
                        // were added before the exception, so callers should check the success
                        // flag rather than the list size.
                        if (callback != null) {
                            callback.onCameras(response.isSuccess(), response.getErrorCode(), cameras);
                        }
                    }
                });
        httpClient.sendRequest(request);
    }

    /**
     * Get list of authorized partners.
     * GET api/v4/Partner/PartnerList
     */
    public void getPartners(final PartnerListCallback callback) {
        AppLog.debug(this, "GetPartnerList");

        ApiRequest request = new ApiRequest("GET", "PartnerList", "api/v4/Partner",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        ArrayList<PartnerInfo> partners = new ArrayList<>();
                        try {
                            // Parses a fresh copy of the response JSON; getJSONArray throws when
                            // Partners is absent, which lands in the catch and yields an empty
                            // list.
                            JSONObject json = new JSONObject(response.getJson().toString());
                            JSONArray array = json.getJSONArray("Partners");
                            if (array != null) {
                                // An element that fails to become a PartnerInfo ends the loop;
                                // partners already added are still delivered.
                                for (int i = 0; i < array.length(); i++) {
                                    partners.add(new PartnerInfo(array.getJSONObject(i)));
                                }
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                        if (callback != null) {
                            callback.onPartners(response.getErrorMessage(), response.getErrorCode(), partners);
                        }
                    }
                });
        httpClient.sendRequest(request);
    }

    /**
     * Remove a partner authorization.
     * DELETE api/v4/Partner/RevokeAccess
     */
    public void deletePartner(String partnerId, final DeleteCallback callback) {
        AppLog.debug(this, "DeletePartner partnerId: " + partnerId);

        ApiRequest request = new ApiRequest("DELETE", "RevokeAccess", "api/v4/Partner",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            callback.onDeleted(response.getErrorMessage(), response.getErrorCode());
                        }
                    }
                });

        // The partner id is sent as a query parameter rather than in the path or body.
        request.addQueryParam("partnerId", partnerId);
        httpClient.sendRequest(request);
    }

    /**
     * Start authentication with a partner.
     * GET api/v4/Partner/StartAuthRequest
     * Returns the authentication URL.
     */
    public void getAuthRequest(String partnerId, final AuthUrlCallback callback) {
        AppLog.debug(this, "GetStartAuthRequest partnerId: " + partnerId);

        ApiRequest request = new ApiRequest("GET", "StartAuthRequest", "api/v4/Partner",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // When no callback is given, the response body is never read.
                        if (callback != null) {
                            String result = null;
                            try {
                                // A missing AuthenticationUrl field or an unreadable body leaves
                                // result null, while the error message and code are still
                                // forwarded.
                                result = response.getJson().getString("AuthenticationUrl");
                            } catch (Exception e) {
                                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                            }
                            callback.onAuthUrl(response.getErrorMessage(), response.getErrorCode(), result);
                        }
                    }
                });

        request.addQueryParam("partnerId", partnerId);
        httpClient.sendRequest(request);
    }

    /**
     * Set notification preferences for a camera or one of its zones.
     * PUT devices/cameras/{deviceId} or devices/cameras/{deviceId}/zones/{zoneId}
     *
     * @param deviceId the camera device ID
     * @param zoneId   the zone ID, or empty to target the whole camera
     * @param enabled  true to enable notifications, false to disable
     * @param callback receives the result without a camera list
     */
    public void setCameraNotifications(String deviceId, String zoneId, boolean enabled,
                                       final CameraListCallback callback) {
        String devicePath = "devices/cameras/" + deviceId;
        // TextUtils.isEmpty treats both null and an empty string as no zone: deviceId cam1 with
        // zoneId 3 gives devices/cameras/cam1/zones/3, and a null zoneId gives
        // devices/cameras/cam1.
        String path = !TextUtils.isEmpty(zoneId) ? devicePath + "/zones/" + zoneId : devicePath;

        ApiRequest request = new ApiRequest("PUT", path, "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            callback.onCameras(response.isSuccess(), response.getErrorCode(), null);
                        }
                    }
                });

        // If the body cannot be built, the error is only logged and the PUT below is still sent
        // without a body.
        try {
            JSONObject json = new JSONObject();
            json.put("notifications_enabled", enabled);
            request.setBody(json);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

        httpClient.sendRequest(request);
    }

    /**
     * Each key of the cameras object becomes one NestCamera with that key as its id; a key whose
     * value is not an object still yields a camera that carries only its id. For example,
     * {"abc":{"name":"Porch","notifications_enabled":true}} gives camera abc named Porch with
     * notifications on, while a missing name or flag falls back to an empty string and false.
     */
    private void parseCameras(List<NestCamera> cameras, JSONObject json) {
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            NestCamera camera = new NestCamera();
            String deviceId = iterator.next();
            camera.setId(deviceId);
            JSONObject deviceJson = json.optJSONObject(deviceId);
            if (deviceJson != null) {
                camera.setAttribute("name", deviceJson.optString("name"));
                // The same name is stored twice, once as the name attribute and once through
                // setName.
                camera.setName(deviceJson.optString("name"));
                camera.setNotificationsOn(deviceJson.optBoolean("notifications_enabled"));

                JSONObject zonesJson = deviceJson.optJSONObject("zones");
                // An absent or empty zones object leaves the camera with no zones.
                if (zonesJson != null && zonesJson.length() > 0) {
                    parseZones(camera, zonesJson);
                }
            }
            cameras.add(camera);
        }
    }

    /**
     * Adds one Zone per key to the parent camera, using the key as the zone id, and maps
     * notifications_enabled to the zone's active flag. For example, {"1":{"name":"Door"}} gives
     * zone 1 named Door, inactive because the flag is missing.
     */
    private void parseZones(NestCamera parent, JSONObject json) {
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String zoneId = iterator.next();
            NestCamera.Zone zone = new NestCamera.Zone();
            zone.setId(zoneId);
            JSONObject zoneJson = json.optJSONObject(zoneId);
            if (zoneJson != null) {
                zone.setName(zoneJson.optString("name"));
                zone.setActive(zoneJson.optBoolean("notifications_enabled"));
            }
            parent.addZone(zone);
        }
    }
}
