/*
 * Sends the learn-process calls of the server's v4 API and turns each asynchronous reply into
 * calls on one of the nested callback interfaces. Each public method builds an ApiRequest with a
 * path, an API version and query parameters or a body, then hands it to the shared client.
 * Device-list, question and workflow replies are decoded by private parser methods, and the public
 * caller passes its own callback through to them. The only state is the client field, so one call
 * does not depend on an earlier one.
 */
package com.veldetro.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import com.veldetro.api.ApiClient;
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
public class LearnApiV4 {
    /**
     * Protected and non-final so a subclass can put in a different client before any request goes
     * out. Every method here sends through whatever this field holds at the time of the call.
     */
    protected ApiClient.ApiClientListener client = ApiClient.getClient();

    /**
     * Result of startDetonatorLearn. onLearnReady or onLearnNotReady fires when the server reports
     * readiness; otherwise onLearnReadyResult fires, and the shown code only ever calls it with
     * false.
     */
    public interface LearnReadyCallback {
        void onLearnReadyResult(boolean success);
        void onLearnReady();
        void onLearnNotReady();
    }

    /**
     * Asks the server to start learning for the session's device, which it identifies by its
     * numeric device id in the query. The reply's IsReady flag picks the callback.
     */
    public void startDetonatorLearn(final LearnReadyCallback callback) {
        String apiCall = "gatewaydevice/startdetonatorlearnprocess";
        ApiRequest request = new ApiRequest("GET", apiCall, "api/v4", new ApiRequest.ResponseCallback(){
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = response.getJson();
                        // A successful reply without IsReady is treated as a failure and falls
                        // through to onLearnReadyResult(false).
                        if (json.has("IsReady")) {
                            if (json.getBoolean("IsReady")) {
                                callback.onLearnReady();
                            } else {
                                callback.onLearnNotReady();
                            }
                            // The return keeps the fallback failure call below from also firing
                            // after a readiness callback, so the caller gets exactly one callback.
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
        request.addQueryParam("DeviceId", String.valueOf(AppServices.getSessionInfo().getDeviceId()));
        client.sendRequest(request);
    }

    /**
     * Result of a device-list request. At most one method fires per response, and onDeviceFound
     * carries only the first device that is not already known locally.
     */
    public interface DeviceListCallback {
        void onNoDevices();
        void onDeviceFound(String deviceData, int deviceType);
        void onDeviceListError();
    }

    /**
     * Walks the Devices array and reports the first entry whose ConnectServerDeviceId has no local
     * Device match. Example: entries A (known) and B (unknown) give onDeviceFound(B, B's
     * MyQDeviceId); if both are known, the result is onNoDevices. A missing key, or a MyQDeviceId
     * string that is not an integer, throws; the broad catch turns that into onDeviceListError.
     */
    private void parseDeviceList(ApiRequest.ApiResponse response, DeviceListCallback callback) {
        try {
            if (response.isSuccessful()) {
                JSONObject json = response.getJson();
                JSONArray devListJson = json.getJSONArray("Devices");
                if (devListJson.length() == 0) {
                    callback.onNoDevices();
                } else {
                    for (int i = 0; i < devListJson.length(); i++) {
                        JSONObject dev = devListJson.getJSONObject(i);
                        String deviceConnectServerId = dev.getString("ConnectServerDeviceId");
                        int myQDeviceId = Integer.valueOf(dev.getString("MyQDeviceId"));
                        Device myqDevice = Device.find(deviceConnectServerId);
                        // A non-null result from Device.find means the device already exists
                        // locally, so the entry is skipped.
                        if (myqDevice != null) {
                            continue;
                        }
                        callback.onDeviceFound(deviceConnectServerId, myQDeviceId);
                        // Stops after the first new device, so later entries are never examined.
                        return;
                    }
                    // Reached only when every entry was already known locally.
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

    /**
     * Shared by both VGDO list calls, which differ only in the endpoint. With a null gdoDevice the
     * request goes out without a MyQDeviceId filter.
     */
    private void requestDeviceList(Device gdoDevice, String endpoint, final DeviceListCallback callback) {
        ApiRequest request = new ApiRequest("GET", endpoint, "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                parseDeviceList(response, callback);
            }
        });
        if (gdoDevice != null) {
            request.addQueryParam("MyQDeviceId", String.valueOf(gdoDevice.getMyQDeviceId()));
        }
        client.sendRequest(request);
    }

    /**
     * Lists devices through the getallvgdos endpoint, then applies parseDeviceList's rule of
     * reporting only the first unknown device.
     */
    public void getAllVgdos(Device device, final DeviceListCallback callback) {
        requestDeviceList(device, "Gateway/getallvgdos", callback);
    }

    /**
     * Same flow as getAllVgdos, but against the endpoint for available devices.
     */
    public void getAvailableVgdos(Device device, final DeviceListCallback callback) {
        requestDeviceList(device, "Gateway/getAvailableVgdos", callback);
    }

    /**
     * Result of checkSensorConnection. Exactly one method fires per response.
     */
    public interface SensorCallback {
        void onConnected();
        void onDisconnected();
        void onConnectionError();
    }

    /**
     * Asks for the connection status keyed by myQDeviceId in the query. learnMode is passed
     * through unchanged as isLearnMode.
     */
    public void checkSensorConnection(String deviceConnectServerId, int myQDeviceId, String learnMode, final SensorCallback callback) {
        String call = "gatewaydevice/getsensorconnectionstatus";
        final SensorCallback finalCallback = callback;
        ApiRequest request = new ApiRequest("GET", call, "api/v4", new ApiRequest.ResponseCallback(){
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = response.getJson();
                        // getBoolean throws when IsConnected is missing or not a boolean, and that
                        // ends in onConnectionError.
                        if (json.getBoolean("IsConnected")) {
                            finalCallback.onConnected();
                        } else {
                            finalCallback.onDisconnected();
                        }
                    } else {
                        finalCallback.onConnectionError();
                    }
                } catch (JSONException e) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                    finalCallback.onConnectionError();
                }
            }
        });
        request.addQueryParam("isLearnMode", learnMode);
        request.addQueryParam("DeviceId", String.valueOf(myQDeviceId));
        client.sendRequest(request);
    }

    /**
     * Delivers one branding question. responses maps each answer's text to its id, and codes is
     * null unless the server sent a non-empty code list.
     */
    public interface QuestionCallback {
        void onQuestion(String questionText, int questionId, HashMap<String, String> responses, ArrayList<String> codes);
        void onError(String error);
    }

    /**
     * Fills questionText, questionId and responses from the reply, then codes, and calls
     * onQuestion once for any successful reply that parses. Without QuestionText the id is -1 and
     * the text empty, and codes can still be present. Example: ResponseList
     * [{ResponseText:"Yes",ResponseId:"7"}] gives {"Yes":"7"}; two entries with the same text keep
     * only the later id.
     */
    private void parseQuestion(ApiRequest.ApiResponse response, QuestionCallback callback ) {
        String questionText = "";
        int questionId;
        HashMap<String, String> responses = new HashMap<>();
        ArrayList<String> codes = null;
        try {
            if (response.isSuccessful()) {
                JSONObject json = response.getJson();
                if (json.has("QuestionText")) {
                    questionText = json.getString("QuestionText");
                    questionId = json.getInt("QuestionId");
                    JSONArray responseList = json.getJSONArray("ResponseList");
                    for (int i = 0; i < responseList.length(); i++) {
                        JSONObject current = responseList.getJSONObject(i);
                        String responseId = current.getString("ResponseId");
                        responses.put(current.getString("ResponseText"), responseId);
                    }
                } else {
                    questionId =-1;
                }
                if (json.has("CodesMatchingAnswers")) {
                    JSONArray codesJson = json.getJSONArray("CodesMatchingAnswers");
                    // The list is created only for a non-empty array. An empty array leaves codes
                    // null, and the loop below then does not run.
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
            // Parse failures are logged at debug level and reported as an empty error string,
            // while server errors pass on the response's own message.
            AppLog.debug(this, Log.getStackTraceString(e));
            callback.onError("");
        }
    }

    /**
     * Fetches the next question. previousResponseId goes out as ResponseId, and ResponseIds is
     * sent twice, once under ResponseIds and once under Responses.
     */
    public void getBrandingQuestions(final QuestionCallback callback, String previousResponseId, String ResponseIds) {
        String deviceId = previousResponseId;
        String call = "oemtx/Getbrandingquestions";
        ApiRequest request = new ApiRequest("GET", call, "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                parseQuestion(response, callback);
            }
        });
        request.addQueryParam("ResponseId", deviceId);
        request.addQueryParam("ResponseIds", ResponseIds);
        request.addQueryParam("Responses", ResponseIds);
        client.sendRequest(request);
    }

    /**
     * Starts the learn workflow with a JSON body holding ResponseIds, plus the endpoint argument
     * under MyQDeviceId. cb may be null. If building the body or sending throws, the error is
     * logged and passed to Crashlytics, and cb is never called.
     */
    public void startLearning(String endpoint, String ResponseIds, final ResponseCallback cb) {
        ApiRequest request = new ApiRequest("POST", "oemtx/startLearning", "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (cb != null) {
                    cb.onResponse(response);
                }
            }
        });
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("ResponseIds", ResponseIds);
            jsonBody.put("MyQDeviceId", endpoint);
            request.setBody(jsonBody);
            client.sendRequest(request);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            Crashlytics.logException(e);
        }
    }


    /**
     * Resumes the workflow for the device given as endpoint. cb is called without a null check, so
     * it must be non-null.
     */
    public void continueLearning(String endpoint, final  ResponseCallback cb) {
        ApiRequest request = new ApiRequest("POST", "oemtx/continuelearning", "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                cb.onResponse(response);
            }
        });
        request.addQueryParam("MyQDeviceId", endpoint);
        client.sendRequest(request);
    }

    /**
     * Cancels the workflow, and a null callback is allowed. An error thrown while sending is only
     * logged, and the callback then never fires.
     */
    public void cancelLearning(String endpoint, final ResponseCallback callback) {
        ApiRequest request = new ApiRequest("POST", "oemtx/cancellearning", "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
        try {
            request.addQueryParam("MyQDeviceId", endpoint);
            client.sendRequest(request);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    /**
     * Polls the workflow status once. parseWorkflowStatus turns each reply into exactly one
     * WorkflowCallback call.
     */
    public void getWorkflowStatus(String endPoint, WorkflowCallback callback) {
        String deviceId = endPoint;
        String call = "oemtx/GetWorkFlow";
        final WorkflowCallback workflowCallback = callback;
        ApiRequest request = new ApiRequest("GET", call, "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                parseWorkflowStatus(response, workflowCallback);
            }
        });

        request.addQueryParam("MyQDeviceId", deviceId);
       client.sendRequest(request);
    }

    /**
     * Hands the raw server response to the caller for the start, continue and cancel calls.
     */
    public interface ResponseCallback {
        void onResponse(ApiRequest.ApiResponse response);
    }

    /**
     * onProgress and onPaused report a workflow that is still open. onFinished closes it, with
     * isSuccess true only for a Succeeded status.
     */
    public interface WorkflowCallback {
        void onFinished(ApiRequest.ApiResponse response, boolean isSuccess);
        void onProgress(String message, float progress);
        void onPaused(String statusMessage, String buttonText);
    }

    /**
     * Maps the server's status text to a case, where label is the text that gets matched.
     */
    public enum WorkflowStatus {
        PROCESSING("Processing"),
        PENDING_USER("PendingUser"),
        SUCCEEDED("Succeeded"),
        FAILED("Failed"),
        CANCELLED("Cancelled"),
        UNKNOWN("Unknown");

        private String label;
        WorkflowStatus(String label) {
            this.label = label;
        }

        /**
         * Compares the text against each label in turn, ignoring case, so "succeeded" gives
         * SUCCEEDED. Any other text, such as "Paused", gives UNKNOWN.
         */
        public static WorkflowStatus fromString(String status) {
            if (status.equalsIgnoreCase(PROCESSING.getLabel())) {
                return PROCESSING;
            } else if (status.equalsIgnoreCase(PENDING_USER.getLabel())) {
                return PENDING_USER;
            } else if (status.equalsIgnoreCase(SUCCEEDED.getLabel())) {
                return SUCCEEDED;
            } else if (status.equalsIgnoreCase(FAILED.getLabel())) {
                return FAILED;
            } else if (status.equalsIgnoreCase(CANCELLED.getLabel())) {
                return CANCELLED;
            }
            return UNKNOWN;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * An unsuccessful reply or a parse error ends in onFinished(response, false). On success,
     * Status picks the path. Processing reads StatusMessage and Progress, a double narrowed to
     * float, so 0.5 becomes 0.5f. PendingUser reads PausedMessage and an optional PausedActionText
     * that defaults to "". Succeeded finishes true. Failed, Cancelled and unknown text finish
     * false.
     */
    private void parseWorkflowStatus(ApiRequest.ApiResponse response, WorkflowCallback callback) {
        if (!response.isSuccessful()) {
            callback.onFinished(response, false);
        } else {
            try {
                JSONObject json = response.getJson();
                String status = json.getString("Status");
                WorkflowStatus workflowStatus = WorkflowStatus.fromString(status);
                switch (workflowStatus) {
                    case PROCESSING:
                        // A Processing reply that lacks either field throws and is reported as a
                        // failed finish.
                        callback.onProgress(json.getString("StatusMessage"), (float) json.getDouble("Progress"));
                        break;
                    case PENDING_USER:
                        callback.onPaused(json.getString("PausedMessage"), json.has("PausedActionText") ? json.getString("PausedActionText") : "");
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
     * Sets the desiredradiolearnmode attribute of the session's device, addressed by serial and
     * id, to "255" through the device manager. It passes a null callback, so no result reaches the
     * caller.
     */
    public void cancelSensorLearn() {
        AppLog.debug(this, "Cancel Sensor Learn Process !");
        AppServices.getDeviceManager().setAttribute(AppServices.getSessionInfo().getDeviceSerial(),
                AppServices.getSessionInfo().getDeviceId(),
                "desiredradiolearnmode",
                "255",
                null);
    }
}
