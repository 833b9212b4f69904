/*
 * Moves the learn calls onto account- and device-scoped paths of the server's v5 and v5.1 APIs,
 * with snake_case JSON keys. Devices are named in the path by serial or connect-server id rather
 * than by numeric ids in the query. The constructor replaces the inherited client, so inherited
 * methods such as getAllVgdos also send through the new one. The private parsers here mirror the
 * parent's and are reached only from this class's overrides, because private methods are not
 * overridden.
 */
package com.veldetro.account;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import com.veldetro.api.ApiClientFactory;
import com.veldetro.api.ApiRequest;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.logging.AppLog;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to APIs for the Learn Sensor/Detonator process.
 */
public class LearnApiV5 extends LearnApiV4 {
    /**
     * super() runs first and sets the v4 client. That client is replaced here before any request
     * can be sent.
     */
    public LearnApiV5() {
        super();
        client = ApiClientFactory.getInstance();
    }

    /**
     * Builds the path from the account id and the session's device serial, then sends a PUT with
     * no query. Readiness comes from ready_to_learn, with the same fallback to
     * onLearnReadyResult(false) as the parent.
     */
    @Override
    public void startDetonatorLearn(final LearnReadyCallback callback) {
        String urlTemplate = "/accounts/%s/devices/%s/start_learn_process";
        String accountId = AppServices.getAccountManager().getAccount().getId();
        String deviceId = AppServices.getSessionInfo().getDeviceSerial();
        String apiCall = String.format(urlTemplate, accountId, deviceId);
        ApiRequest request = new ApiRequest("PUT", apiCall, "api/v5.1", new ApiRequest.ResponseCallback(){
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = response.getJson();
                        if (json.has("ready_to_learn")) {
                            if (json.getBoolean("ready_to_learn")) {
                                callback.onLearnReady();
                            } else {
                                callback.onLearnNotReady();
                            }
                            return;
                        }
                    }
                    callback.onLearnReadyResult(false);
                } catch (JSONException e) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                    callback.onLearnReadyResult(false);
                }
            }
        });
        client.sendRequest(request);
    }

    /**
     * Follows the parent's parser with the keys question_text, question_id, responses (each with
     * id and text) and codes_matching_answers. Example: responses [{id:"3",text:"No"}] gives
     * {"No":"3"}. A reply without question_text gives id -1 and empty text.
     */
    private void parseQuestion(ApiRequest.ApiResponse response, QuestionCallback callback ) {
        String questionText = "";
        int questionId;
        HashMap<String, String> responses = new HashMap<>();
        ArrayList<String> codes = null;
        try {
            if (response.isSuccessful()) {
                JSONObject json = response.getJson();
                if (json.has("question_text")) {
                    questionText = json.getString("question_text");
                    questionId = json.getInt("question_id");
                    JSONArray responseList = json.getJSONArray("responses");
                    for (int i = 0; i < responseList.length(); i++) {
                        JSONObject current = responseList.getJSONObject(i);
                        String responseId = current.getString("id");
                        responses.put(current.getString("text"), responseId);
                    }
                } else {
                    questionId =-1;
                }
                if (json.has("codes_matching_answers")) {
                    JSONArray codesJson = json.getJSONArray("codes_matching_answers");
                    // An empty array leaves codes null, so onQuestion receivers must check it for
                    // null.
                    if (codesJson.length() != 0) {
                        codes = new ArrayList<>();
                    }
                    for (int index = 0 ; index < codesJson.length() ; index ++) {
                        codes.add(codesJson.getString(index));
                    }
                }
                callback.onQuestion(questionText, questionId, responses, codes);
            } else {
                callback.onError(response.getErrorMessage());
            }
        } catch (JSONException e) {
            AppLog.debug(this, Log.getStackTraceString(e));
            callback.onError("");
        }
    }

    /**
     * Uses the parent's decision table with snake_case keys. status selects progress
     * (status_message and progress), pause (paused_message, plus an optional paused_action_text
     * that defaults to ""), or success. Failure, cancellation, unknown text, unsuccessful replies
     * and parse errors all finish false.
     */
    private void parseWorkflowStatus(ApiRequest.ApiResponse response, WorkflowCallback callback) {
        if (!response.isSuccessful()) {
            callback.onFinished(response, false);
        } else {
            try {
                JSONObject json = response.getJson();
                String status = json.getString("status");
                WorkflowStatus workflowStatus = WorkflowStatus.fromString(status);
                switch (workflowStatus) {
                    case PROCESSING:
                        callback.onProgress(json.getString("status_message"), (float) json.getDouble("progress"));
                        break;
                    case PENDING_USER:
                        callback.onPaused(json.getString("paused_message"), json.has("paused_action_text") ? json.getString("paused_action_text") : "");
                        break;
                    case SUCCEEDED:
                        callback.onFinished(response, true);
                        break;
                    case CANCELLED:
                    case FAILED:
                        callback.onFinished(response, false);
                        break;
                    case UNKNOWN:
                        callback.onFinished(response, false);
                        break;
                }
            } catch (JSONException e) {
                AppLog.debug(this, Log.getStackTraceString(e));
                callback.onFinished(response, false);
            }
        }
    }

    /**
     * Lists the programmable devices of the given gateway. device must be non-null, because its id
     * goes into the path. Entries are plain id strings, so onDeviceFound always gets 0 as the
     * device type. Known ids are skipped and the first unknown one is reported; if every id is
     * known, or the list is empty, the result is onNoDevices.
     */
    @Override
    public void getAvailableVgdos(Device device, final DeviceListCallback callback) {
        String templateUrl = "/accounts/%s/devices/%s/programmable_devices";
        String accountId = AppServices.getAccountManager().getAccount().getId();
        String apiCall = String.format(templateUrl, accountId, device.getDeviceId());
        ApiRequest request = new ApiRequest("GET", apiCall, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = response.getJson();
                        JSONArray devListJson = json.getJSONArray("programmable_devices");
                        if (devListJson.length() == 0) {
                            callback.onNoDevices();
                        } else {
                            for (int i = 0; i < devListJson.length(); i++) {
                                String deviceConnectServerId = devListJson.getString(i);
                                Device myqDevice = Device.find(deviceConnectServerId);
                                if (myqDevice != null) {
                                    continue;
                                }
                                callback.onDeviceFound(deviceConnectServerId, 0);
                                return;
                            }
                            callback.onNoDevices();
                        }
                    } else {
                        callback.onDeviceListError();
                    }
                } catch (Exception e) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                    callback.onDeviceListError();
                }
            }
        });
        client.sendRequest(request);
    }

    /**
     * Keys the check on deviceConnectServerId in the path, and myQDeviceId is not sent. learnMode
     * still goes out as the isLearnMode query parameter.
     */
    @Override
    public void checkSensorConnection(String deviceConnectServerId, int myQDeviceId, String learnMode, final SensorCallback callback) {
        String urlTemplate = "/accounts/%s/devices/%s/sensor_connected";
        String accountId = AppServices.getAccountManager().getAccount().getId();
        String deviceId = deviceConnectServerId;
        String apiCall = String.format(urlTemplate, accountId, deviceId);

        ApiRequest request = new ApiRequest("GET", apiCall, "api/v5.1", new ApiRequest.ResponseCallback(){
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = response.getJson();
                        // A missing or non-boolean is_connected throws and ends in
                        // onConnectionError.
                        if (json.getBoolean("is_connected")) {
                            callback.onConnected();
                        } else {
                            callback.onDisconnected();
                        }
                    } else {
                        callback.onConnectionError();
                    }
                } catch (JSONException e) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                    callback.onConnectionError();
                }
            }
        });
        request.addQueryParam("isLearnMode", learnMode);
        client.sendRequest(request);
    }

    /**
     * Asks for the next question on the v5 questions path, and previousResponseId is not sent. The
     * responses parameter is added only when ResponseIds is neither null nor empty.
     */
    @Override
    public void getBrandingQuestions(final QuestionCallback callback, String previousResponseId, String ResponseIds) {
        String apiCall = "oemtx/questions";

        ApiRequest request = new ApiRequest("GET", apiCall, "api/v5", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                parseQuestion(response, callback);
            }
        });

        if (!TextUtils.isEmpty(ResponseIds)) {
            request.addQueryParam("responses", ResponseIds);
        }
        client.sendRequest(request);
    }

    /**
     * Starts the workflow with a PUT whose body holds only response_ids, while the device goes in
     * the path. A null cb is allowed. Failures while building the body or sending are logged and
     * passed to Crashlytics, and cb is not called.
     */
    @Override
    public void startLearning(String deviceConnectServerId, String ResponseIds, final ResponseCallback cb) {
        String urlTemplate = "accounts/%s/devices/%s/start_workflow";
        String accountId = AppServices.getAccountManager().getAccountId();
        String apiCall = String.format(urlTemplate, accountId, deviceConnectServerId);

        ApiRequest request = new ApiRequest("PUT", apiCall, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (cb != null) {
                    cb.onResponse(response);
                }
            }
        });
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("response_ids", ResponseIds);
            request.setBody(jsonBody);
            client.sendRequest(request);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            Crashlytics.logException(e);
        }
    }

    /**
     * Resumes the workflow with a bodiless PUT. cb is called directly, so it must be non-null.
     */
    @Override
    public void continueLearning(String deviceConnectServerId, final  ResponseCallback cb) {
        String urlTemplate = "accounts/%s/devices/%s/continue_workflow";
        String accountId = AppServices.getAccountManager().getAccountId();
        String apiCall = String.format(urlTemplate, accountId, deviceConnectServerId);

        ApiRequest request = new ApiRequest("PUT", apiCall, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                cb.onResponse(response);
            }
        });
        client.sendRequest(request);
    }

    /**
     * Cancels the workflow with a bodiless PUT, and a null callback is allowed. Unlike the parent,
     * exceptions thrown while sending are not caught here.
     */
    @Override
    public void cancelLearning(String deviceConnectServerId, final ResponseCallback callback) {
        String urlTemplate = "accounts/%s/devices/%s/cancel_workflow";
        String accountId = AppServices.getAccountManager().getAccountId();
        String apiCall = String.format(urlTemplate, accountId, deviceConnectServerId);
        ApiRequest request = new ApiRequest("PUT", apiCall, "api/v5.1", new ApiRequest.ResponseCallback() {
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
     * Polls the status once and passes each reply to this class's snake_case parseWorkflowStatus.
     */
    @Override
    public void getWorkflowStatus(String deviceConnectServerId, WorkflowCallback callback) {
        String urlTemplate = "accounts/%s/devices/%s/workflow_status";
        String accountId = AppServices.getAccountManager().getAccountId();
        String apiCall = String.format(urlTemplate, accountId, deviceConnectServerId);
        final WorkflowCallback workflowCallback = callback;
        ApiRequest request = new ApiRequest("GET", apiCall, "api/v5.1", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                parseWorkflowStatus(response, workflowCallback);
            }
        });
        client.sendRequest(request);
    }

    /**
     * Only logs. Unlike the parent, it writes no device attribute and sends no request.
     */
    @Override
    public void cancelSensorLearn() {
        AppLog.debug(this, "Cancel Sensor Learn Process !");
    }


}
