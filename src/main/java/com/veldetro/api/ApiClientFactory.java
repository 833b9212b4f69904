/*
 * Sends requests the way ApiClientBase does, but hands successful replies to the spec as raw text.
 * It first rewrites the URL host with resolveHost. Inside parseNetworkResponse it wraps every
 * successful body, even an empty one, in a one-key JSON envelope; the success listener unwraps it
 * and calls setResponseText. Error bodies in a code/description/message format are reshaped into
 * ReturnCode/ErrorMessage form, checked for an expired token and passed to setResponseJson.
 * Requests are never retried.
 */
package com.veldetro.api;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.myq.logging.AppLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its static instance and TAG hide the base class fields of the same names rather than replacing
 * them. Base methods that read TAG directly still see "f".
 */
public class ApiClientFactory extends ApiClientBase implements ApiClient.ApiClientListener {
    protected static final String TAG = "g";

    protected static ApiClientFactory instance;

    /**
     * Returns a singleton separate from ApiClientBase.getInstance. Building it still runs the base
     * constructor, including the non-production socket factory setup.
     */
    public static synchronized ApiClientFactory getInstance() {
        if (instance == null) {
            instance = new ApiClientFactory();
        }
        return instance;
    }

    /**
     * If the spec's base URL contains one of the three login hosts, that exact host is returned.
     * Otherwise the base URL is ignored: a gateway build host is swapped for its matching rest
     * host, and any other build host is returned unchanged. For example,
     * "login-stage.cloud.example:443" gives "login-stage.cloud.example", while an empty base with
     * a build host containing "gateway-test.devices.example" gives "rest-test.devices.example".
     */
    private String resolveHost(String host) {
        if(!TextUtils.isEmpty(host)) {
            if(host.contains("login-test.cloud.example")) {
                return "login-test.cloud.example";
            }
            if(host.contains("login-stage.cloud.example")) {
                return "login-stage.cloud.example";
            }
            if(host.contains("login.cloud.example")) {
                return "login.cloud.example";
            }
        }
        if(BuildEnvironment.getHost().contains("gateway-test.devices.example")) {
            return "rest-test.devices.example";
        }
        if(BuildEnvironment.getHost().contains("gateway-stage.devices.example")) {
            return "rest-stage.devices.example";
        }
        if(BuildEnvironment.getHost().contains("gateway.devices.example")) {
            return "rest.devices.example";
        }
        return BuildEnvironment.getHost();
    }

    /**
     * A separate private copy of the base reLogin. Its listener calls this class's sendRequest, so
     * a resent request again goes through resolveHost and the text envelope.
     */
    private void reLogin(final RequestSpec request) {
        AppSettings settings = AppServices.getSettingsHelper();
        String username = settings.getUsername();
        String password = settings.getPassword();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            AppLog.debug(this, "Showing login due to empty username or password.");
            AppServices.getApplication().showLogin();
            return;
        }
        new LoginManager().login(username, password, new LoginManager.LoginListener() {
            @Override
            public void onLogin(ApiRequest.ApiResponse response, String username, String password) {
                if (response.isSuccess()) {
                    AppLog.debug(this, "Login success");
                    sendRequest(request);
                } else {
                    AppLog.debug(AppLog.LogLevel.ERROR, "Login failed");

                    //this token is clearly no longer valid, so clear it
                    AppServices.getApiClient().setSecurityToken("");
                    // Goes through the overriding buildErrorResponse, so the failure also carries
                    // the generic description key.
                    request.setResponseJson(buildErrorResponse(R.string.NoNetworkError));
                }
            }
        });
    }

    @Override
    protected JSONObject buildErrorResponse(int stringResId) {
        JSONObject errorResponse = new JSONObject();
        try {
            errorResponse.put("ReturnCode", "-9990");
            errorResponse.put("description", AppServices.getApplication().getString(R.string.GenericErrorTitle));
            errorResponse.put("ErrorMessage", AppServices.getApplication().getString(stringResId));
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        return errorResponse;
    }

    /**
     * Unlike the base error path, this checks the error JSON for an expired token, so a token
     * rejection that arrives as an HTTP error starts reLogin instead of reaching the callback. Any
     * exception is logged, and the spec then gets no response.
     */
    protected void handleErrorResponse(VolleyError error, final RequestSpec requestInfo) {
        AppLog.log(AppLog.LogLevel.ERROR, TAG, "HTTP Response: " + error.getMessage());
        try {
            JSONObject errorJson = null;
            // if error has a network response and a body
            if ( (error != null) && (error.networkResponse != null) ) {
                String networkError = new String(error.networkResponse.data, "UTF-8");
                AppLog.log(AppLog.LogLevel.ERROR, TAG, "Error Response body: " + networkError);
                if (!TextUtils.isEmpty(networkError)) {
                    // Returns null unless the body has code, description and message in the
                    // expected form, which falls back to the NoNetworkError object.
                    errorJson = parseErrorBody(networkError);
                }
            }
            if (errorJson == null) {
                errorJson = buildErrorResponse(R.string.NoNetworkError);
            }
            // If a re-login has started, the callback is left for the resent request.
            if (!checkTokenExpired(errorJson, requestInfo)) {
                requestInfo.setResponseJson(errorJson); // callbacks are set here
            }
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    /**
     * Download JSON content using Volley. Uses an existing RequestQueue (i.e., uses
     * getRequestQueue().add()).
     */
    @Override
    public void sendRequest(final RequestSpec request) {
        // The spec's base URL only selects the host through resolveHost; the scheme, endpoint and
        // path still come from the spec.
        String host = resolveHost(request.getBaseUrl());
        String url = request.buildUrl(host);
        AppLog.info(this, "REST v5 Request URL: " + url);

        //custom JsonObjectRequest so we can handle raw JSON arrays and objects all in a single request
        JsonObjectRequest requestJson = new JsonObjectRequest(
                getMethodCode(request.getMethod()), url, getRequestBody(request),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Here an empty or null reply is replaced by a ReturnCode "0" object
                        // instead of an error, the opposite of the base class.
                        if ((response == null) || (response.length() == 0)) {
                            response = defaultSuccessResponse(); //empty response is a success
                        }
                        AppLog.debug(ApiClientFactory.this, response.toString());

                        // Unwraps the raw body text that parseNetworkResponse stored under this
                        // key. The spec then turns it into an ApiResponse, which parses object
                        // text itself and leaves array text for getJsonArray.
                        String payload = response.optString("MyQResponse");
                        request.setResponseText(payload);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Runs first, so the callback or reLogin has already been triggered by
                            // the time the headers are logged.
                            handleErrorResponse(error, request);
                            if ((error != null) && (error.networkResponse != null) && (error.networkResponse.headers != null)) {
                                AppLog.log(AppLog.LogLevel.ERROR, ApiClientFactory.this, "Response headers: " + error.networkResponse.headers.toString());
                            }
                        } catch (Exception e) {
                            AppLog.log(AppLog.LogLevel.ERROR, ApiClientFactory.this, Log.getStackTraceString(e));
                        }
                    }
                }
        ) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // save response headers
                request.setResponseHeaders(response.headers);

                try {
                    // Decodes with the charset from the Content-Type header, or UTF-8 when none is
                    // declared.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    // an empty body is handed on as a success response
                    if (TextUtils.isEmpty(json)) {
                        json = defaultSuccessResponse().toString();
                    }

                    // Storing the undecoded text under one key lets JsonObjectRequest deliver any
                    // body, such as an array or plain text, without trying to parse it as an
                    // object.
                    JSONObject envelope = new JSONObject();
                    envelope.put("MyQResponse", json);
                    // Keeps the cache headers so Volley can cache the envelope as it would any
                    // parsed response.
                    return Response.success(envelope, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception je) {
                    // The error listener receives this as a ParseError with no network response,
                    // so handleErrorResponse delivers the generic NoNetworkError object.
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                return request.getHeaders();
            }
        };
        //make sure we never retry
        requestJson.setRetryPolicy((new DefaultRetryPolicy(30000, 0 /* 0 - no retries */, 1.0f)));
        addToQueue(requestJson, TAG);
    }

    @Override
    protected boolean checkTokenExpired(JSONObject response, RequestSpec request) {
        boolean handled = false;
        String returnCode = "0";
        try {
            returnCode = response.optString("ReturnCode", "0");
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        if (AppServices.getApiClient().isInvalidCode(returnCode)) {
            AppLog.log(AppLog.LogLevel.ERROR, this, "Security Token expired!");
            reLogin(request);
            handled = true;
        }

        return handled;
    }

    @Override
    public JSONObject getRequestBody(RequestSpec request) {
        JSONObject jsonRequest = null;

        if (request.hasBody()) {
            try {
                if (false) {
                    throw (JSONException) null;
                }
                jsonRequest = request.getBody();
                AppLog.debug(this, "Request Body: " + jsonRequest.toString());
            } catch (JSONException e) {
                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            }
        }

        return jsonRequest;
    }

    @Override
    protected JSONObject parseErrorBody(String networkError) {
        JSONObject retJson = new JSONObject();
        try {
            JSONObject errorJson = new JSONObject(networkError);
            String returnCode = errorJson.getString("code");

            // parse out the "code" and "description"
            String httpCode = returnCode.substring(0, 3);
            String myqCode = returnCode.substring(4);
            String message = errorJson.getString("description");
            String description = message;
            // append the code if the description lacks it
            if (!message.contains(myqCode)) {
                description = String.format("%s (%s)", message, myqCode);
            }
            retJson.put("ReturnCode", returnCode);
            retJson.put("HTTP_Code",httpCode);
            retJson.put("MyQ_Code", myqCode);
            retJson.put("description", errorJson.getString("message"));
            retJson.put("ErrorMessage", description);

            return retJson;
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * ReturnCode "0" with an empty ErrorMessage, which ApiResponse.isSuccess reads as success.
     */
    protected JSONObject defaultSuccessResponse() {
        JSONObject defaultSuccess = new JSONObject();
        try {
            defaultSuccess.put("ReturnCode", "0");
            defaultSuccess.put("ErrorMessage", "");
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            return null;
        }
        return defaultSuccess;
    }
}
