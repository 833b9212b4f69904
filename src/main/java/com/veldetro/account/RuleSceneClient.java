/*
 * Manages alert rules and scenes through versioned REST calls on the shared ApiClient listener.
 * Rules use their legacy JSON form in both directions and report back through RuleCallback with
 * the full response, while scene calls use paths keyed by scene id and report a success flag and
 * error code through SceneListCallback. Each request carries an anonymous ResponseCallback that
 * parses what it needs, logs any parse error and still forwards to a non-null caller callback. If
 * a scene body fails to serialize, the request is cancelled; if a rule body fails, the error is
 * only logged and the request is still sent.
 */
package com.veldetro.account;

import android.util.Log;

import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiClient;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the listener, so one instance can serve any number of calls.
 */
public class RuleSceneClient {

    public interface RuleListCallback {
        void onRules(ApiRequest.ApiResponse response, ArrayList<AlertRule> rules);
    }

    public interface RuleCallback {
        void onRule(ApiRequest.ApiResponse response, AlertRule rule);
    }

    public interface SceneListCallback {
        void onScenes(boolean success, String errorCode, List<Automation> scenes);
    }

    /**
     * Protected and not final, so a subclass can replace the listener that every request below
     * goes through.
     */
    protected ApiClient.ApiClientListener httpClient = ApiClient.getClient();

    public void getRules(final RuleListCallback callback) {
        ApiRequest request = new ApiRequest("GET", "Rules/Get", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // Parsing runs without checking for success; any throw, such as a missing
                        // Rules array, is logged and the callback gets the rules read so far,
                        // possibly none.
                        ArrayList<AlertRule> alerts = new ArrayList<>();
                        try {
                            JSONObject json = response.getJson();
                            JSONArray array = new JSONArray(json.getJSONArray("Rules").toString());
                            for (int i = 0; i < array.length(); i++) {
                                AlertRule rule = new AlertRule();
                                rule.fromLegacyJson(array.getJSONObject(i));
                                alerts.add(rule);
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                        if (callback != null) {
                            callback.onRules(response, alerts);
                        }
                    }
                });
        httpClient.sendRequest(request);
    }

    public void getRuleEnabled(final AlertRule rule, final RuleCallback callback) {
        ApiRequest request = new ApiRequest("GET", "RuleEnabled/Get", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // A body that cannot be read also leaves false here, so a read failure
                        // looks the same as a disabled rule.
                        boolean enabled = false;
                        try {
                            enabled = response.getJson().getBoolean("Value");
                        } catch (JSONException e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                        // Changes the caller's rule in place, even when there is no callback, and
                        // hands back that same instance.
                        rule.setEnabled(enabled);
                        if (callback != null) {
                            callback.onRule(response, rule);
                        }
                    }
                });
        request.addQueryParam("ruleId", String.valueOf(rule.getRuleId()));
        httpClient.sendRequest(request);
    }

    public void createScene(Automation scene, final SceneListCallback callback) {
        ApiRequest request = new ApiRequest("POST", "scenes", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            callback.onScenes(response.isSuccess(), response.getErrorCode(), null);
                        }
                    }
                });

        // The scene writes itself into an empty object through toJson, and that object is copied
        // by reparsing its text before it becomes the body.
        try {
            JSONObject json = new JSONObject();
            scene.toJson(json);
            request.setBody(new JSONObject(json.toString()));
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            // A serialization failure reports false with no error code and returns before sending,
            // so no request reaches the server.
            if (callback != null) {
                callback.onScenes(false, null, null);
            }
            return;
        }

        httpClient.sendRequest(request);
    }

    public void getScenes(String userId, final SceneListCallback callback) {
        ApiRequest request = new ApiRequest("GET", "scenes", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        List<Automation> scenes = new ArrayList<>();
                        try {
                            // Scenes are read only on success, so a failed call gives an empty
                            // list together with the false flag.
                            if (response.isSuccess()) {
                                JSONObject json = response.getJson();
                                JSONArray array = new JSONArray(json.getJSONArray("Scenes").toString());
                                for (int i = 0; i < array.length(); i++) {
                                    Automation scene = new Automation();
                                    scene.readJson(array.getJSONObject(i));
                                    scenes.add(scene);
                                }
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        }
                        if (callback != null) {
                            callback.onScenes(response.isSuccess(), response.getErrorCode(), scenes);
                        }
                    }
                });
        httpClient.sendRequest(request);
    }

    public void setRuleEnabled(final AlertRule rule, final RuleCallback callback) {
        ApiRequest request = new ApiRequest("PUT", "RuleEnabled/Put", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            // The callback always receives null for the rule, so callers keep
                            // their own copy.
                            callback.onRule(response, null);
                        }
                    }
                });
        // The enabled value is taken from the rule itself as true or false, so set it on the rule
        // before calling.
        request.addQueryParam("ruleId", String.valueOf(rule.getRuleId()));
        request.addQueryParam("enabled", String.valueOf(rule.isEnabled()));
        httpClient.sendRequest(request);
    }

    public void updateScene(Automation scene, final SceneListCallback callback) {
        // The scene id is part of the path; for example, id 42 targets scenes/42.
        ApiRequest request = new ApiRequest("PUT", "scenes/" + scene.getId(), "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            callback.onScenes(response.isSuccess(), response.getErrorCode(), null);
                        }
                    }
                });

        try {
            JSONObject json = new JSONObject();
            scene.toJson(json);
            request.setBody(new JSONObject(json.toString()));
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            if (callback != null) {
                callback.onScenes(false, null, null);
            }
            return;
        }

        httpClient.sendRequest(request);
    }

    public void createRule(final AlertRule rule, final RuleCallback callback) {
        ApiRequest request = new ApiRequest("POST", "Rules/Post", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // Stays null when the call fails or the reply lacks a Rule object.
                        AlertRule result = null;
                        try {
                            if (response.isSuccess()) {
                                JSONObject json = response.getJson();
                                result = new AlertRule();
                                result.fromLegacyJson(json.getJSONObject("Rule"));
                                // The enabled flag is copied from the rule that was sent rather
                                // than read from the reply.
                                result.setEnabled(rule.isEnabled());
                            }
                        } catch (Exception e) {
                            // Only the exception message is logged here, not the stack trace.
                            AppLog.log(AppLog.LogLevel.ERROR, this, "Error creating alert: " + e.getLocalizedMessage());
                        }
                        if (callback != null) {
                            callback.onRule(response, result);
                        }
                    }
                });

        try {
            // If toLegacyJson throws, the error is only logged and the POST is still sent without
            // a body.
            request.setBody(rule.toLegacyJson());
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

        httpClient.sendRequest(request);
    }

    public void deleteScene(Automation scene, final SceneListCallback callback) {
        // The scene is addressed by path alone; no body or query parameter is added.
        ApiRequest request = new ApiRequest("DELETE", "scenes/" + scene.getId(), "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            callback.onScenes(response.isSuccess(), response.getErrorCode(), null);
                        }
                    }
                });
        httpClient.sendRequest(request);
    }

    public void updateRule(final AlertRule rule, final RuleCallback callback) {
        AppLog.debug(this, "UpdateAlert");
        ApiRequest request = new ApiRequest("PUT", "Rules/Put", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        // Handles the reply the same way as createRule: a new rule parsed from
                        // Rule with the enabled flag of the sent rule, or null.
                        AlertRule result = null;
                        try {
                            if (response.isSuccess()) {
                                JSONObject json = response.getJson();
                                result = new AlertRule();
                                result.fromLegacyJson(json.getJSONObject("Rule"));
                                result.setEnabled(rule.isEnabled());
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, this, "Error creating alert: " + e.getLocalizedMessage());
                        }
                        if (callback != null) {
                            callback.onRule(response, result);
                        }
                    }
                });

        try {
            request.setBody(rule.toLegacyJson());
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

        httpClient.sendRequest(request);
    }

    public void deleteRule(AlertRule rule, final RuleCallback callback) {
        ApiRequest request = new ApiRequest("DELETE", "Rules/Delete", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            callback.onRule(response, null);
                        }
                    }
                });
        // Unlike scenes, rules are deleted through a ruleId query parameter on a fixed path.
        request.addQueryParam("ruleId", String.valueOf(rule.getRuleId()));
        httpClient.sendRequest(request);
    }

    public void testRule(AlertRule rule, final RuleCallback callback) {
        AppLog.debug(this, "TestAlert");
        ApiRequest request = new ApiRequest("POST", "RuleTest/Post", "api/v4",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest.ApiResponse response) {
                        if (callback != null) {
                            // Only the response reaches the caller; the rule argument is always
                            // null.
                            callback.onRule(response, null);
                        }
                    }
                });
        try {
            // The rule under test is sent whole as its legacy JSON, and a failure to build it does
            // not stop the POST.
            request.setBody(rule.toLegacyJson());
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        httpClient.sendRequest(request);
    }
}
