/*
 * Sends JSON requests described by a RequestSpec over one shared Volley queue and hands each
 * outcome back to the spec through setResponseJson. sendRequest asks the spec for the URL, method,
 * body and headers. The success listener then checks the ReturnCode for an expired token; if it
 * finds one, it logs in again with the stored credentials and resends the same spec instead of
 * delivering the response. Failures become a ReturnCode/ErrorMessage object, either parsed from
 * the error body or built from a string resource. The queue and its SSL setup depend on whether
 * the build is production.
 */
package com.veldetro.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.myq.logging.AppLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the default ApiClientListener and as a base class. ApiClientFactory reuses its
 * constructor setup, method codes, queue and addToQueue, and overrides the protected
 * response-shaping methods.
 */
public class ApiClientBase implements ApiClient.ApiClientListener {

    protected static final String TAG = "f";

    /**
     * Created once by getInstance. The constructor is protected, so subclasses such as
     * ApiClientFactory can build their own singleton on top of it.
     */
    protected static ApiClientBase instance;	// singleton

    /**
     * Maps HTTP method names to the int codes Volley's Request.Method uses (GET 0, POST 1, PUT 2,
     * DELETE 3). Only getMethodCode reads it.
     */
    protected HashMap<String, Integer> methodCodes = new HashMap<String, Integer>();

    /**
     * Null until getRequestQueue first builds it, which is why cancelAll checks for null. After
     * that, every request this object sends shares it.
     */
    protected RequestQueue requestQueue;

    protected ApiClientBase() {
        methodCodes.put("GET", 0);
        methodCodes.put("POST", 1);
        methodCodes.put("PUT", 2);
        methodCodes.put("DELETE", 3);
        // outside production builds, install the platform's default certificate checks
        if(!BuildEnvironment.isProduction()) {
            // Runs once per instance. HttpsURLConnection.setDefaultSSLSocketFactory is static, so
            // the change applies to every later HTTPS connection in the process that uses the
            // default factory, not only to Volley's.
            trustAllCertificates();
        }
    }

    private void trustAllCertificates() {
        // Install a socket factory that validates certificate chains with the platform's trust managers;
        // host names are checked by the platform's default host name verifier
        try {
            // Passing null key and trust managers to init makes the context use the platform
            // defaults. If getInstance or init throws, the empty catch swallows it and the
            // previous default socket factory stays in place.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so two threads cannot both see null and create two instances.
     * ApiClient.getClient reaches the object through here.
     */
    public static synchronized ApiClientBase getInstance() {
        if (instance == null) {
            instance = new ApiClientBase();
        }
        return instance;
    }

    /**
     * Recovers from an expired token using the stored credentials. On a successful login it
     * resends the same spec through sendRequest, so the caller's callback fires only for the
     * retried response. On a failed login it clears the token and delivers a NoNetworkError
     * response. With no stored username or password it shows the login screen, and the spec gets
     * no response.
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
                    // Delivered as an error object so the callback still runs once for this
                    // request, and isSuccess reports false.
                    request.setResponseJson(buildErrorResponse(R.string.NoNetworkError));
                }
            }
        });
    }

    /**
     * Builds a JSONObject for the ReturnCode ErrorCode and ErrorMessage.
     * @param stringResId Android string resource to load as message string for ErrorMessage
     * @return returns the JSONObject.
     */
    protected JSONObject buildErrorResponse(int stringResId) {
        // The ReturnCode is a fixed non-zero string, so ApiResponse.isSuccess reports false for
        // any response built here.
        JSONObject errorResponse = new JSONObject();
        try {
            errorResponse.put("ReturnCode", "-9990");
            // If a put throws, the exception is only logged and the object is returned with
            // whatever keys were already added.
            errorResponse.put("ErrorMessage", AppServices.getApplication().getString(stringResId));
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        return errorResponse;
    }

    /**
     * Volley's RequestQueue.cancelAll(tag) drops every queued request carrying the same tag, so
     * the tag set here decides which cancelAll call reaches this request.
     */
    public <T> void addToQueue(Request<T> request, String tag) {
        request.setTag((Object) tag);
        getRequestQueue().add(request);
    }

    /**
     * Download JSON content using Volley. Uses an existing RequestQueue (i.e., uses
     * getRequestQueue().add()).
     */
    @Override
    public void sendRequest(final RequestSpec request) {
        // Here the spec builds the URL from its own base URL. ApiClientFactory instead passes in a
        // host it resolves itself.
        String url = request.buildUrl(request.getBaseUrl());
        AppLog.info(this, "REST Request URL: " + url);

        // The spec's method string must be one of the four upper-case keys in methodCodes. A null
        // body from getRequestBody makes Volley send the request without a body.
        JsonObjectRequest requestJson = new JsonObjectRequest(
        getMethodCode(request.getMethod()), url, getRequestBody(request),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An empty or null JSON reply counts as a failure here and is replaced by
                        // a NoNetworkError object. The token check and the callback therefore
                        // always see a ReturnCode.
                        if ( (response == null) || (response.length() == 0) ) {
                            response = buildErrorResponse(R.string.NoNetworkError);
                        }
                        AppLog.debug(ApiClientBase.this, response.toString());
                        try {
                            // If the token is found expired, reLogin takes over and this response
                            // is never delivered. Otherwise a copy re-parsed from the response
                            // text goes to the spec.
                            if (!checkTokenExpired(response, request)) {
                                request.setResponseJson(new JSONObject(response.toString()));
                            }
                        } catch (JSONException e) {
                            AppLog.log(AppLog.LogLevel.ERROR, ApiClientBase.this, Log.getStackTraceString(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.log(AppLog.LogLevel.ERROR, TAG, "HTTP Response: " + error.getMessage());
                        try {
                            if (false) {
                                throw (JSONException) null;
                            }
                            JSONObject errorJson = null;
                            // if error has a network response and a body
                            if ( (error != null) && (error.networkResponse != null) ) {
                                // Volley keeps the raw body bytes, and they are decoded as UTF-8
                                // whatever charset the server declared.
                                String networkError = new String(error.networkResponse.data, "UTF-8");
                                AppLog.log(AppLog.LogLevel.ERROR, TAG, "Error Response body: " + networkError);
                                if (!TextUtils.isEmpty(networkError)) {
                                    // parseErrorBody returns null when the body is not JSON or
                                    // lacks ReturnCode or ErrorMessage. That falls through to the
                                    // generic NoNetworkError object below.
                                    errorJson = parseErrorBody(networkError);
                                }
                            }
                            if (errorJson == null) {
                                errorJson = buildErrorResponse(R.string.NoNetworkError);
                            }
                            request.setResponseJson(errorJson); // callbacks are set here
                        } catch (JSONException | UnsupportedEncodingException e) {
                            AppLog.log(AppLog.LogLevel.ERROR, ApiClientBase.this, Log.getStackTraceString(e));
                        }
                    }
                }
        ) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // save response headers
                request.setResponseHeaders(response.headers);
                // Volley calls this only for responses it accepts, before the success listener
                // runs. Storing the headers first lets setResponseJson read the user-features
                // header from them.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // Volley reads the headers from the spec when it performs the request, so they
                // carry the token current at that moment, including after a re-login.
                return request.getHeaders();
            }
        };
        // 30000 ms initial timeout with one retry. With backoff multiplier 1.0, the retry's
        // timeout grows to 30000 + 30000 × 1.0 = 60000 ms.
        requestJson.setRetryPolicy((new DefaultRetryPolicy(30000, 1, 1.0f)));
        addToQueue(requestJson, TAG);
    }

    /**
     * A missing ReturnCode defaults to "0", and the shared API client decides whether the code
     * marks an invalid token. A true result means reLogin has started and the caller must not
     * deliver this response itself.
     */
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

    /**
     * Unboxes the map's Integer, so the method string must match a key put in the constructor
     * exactly, including case.
     */
    protected int getMethodCode(String method) {
        return methodCodes.get(method);
    }

    /**
     * Returns the spec's own body object for Volley to serialize, or null when the spec reports no
     * body. The whole body is logged at debug level.
     */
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

    /**
     * Returns an instance of the RequestQueue. This allows you to use a single
     * RequestQueue to handle all requests.
     */
    public RequestQueue getRequestQueue() {
        // Built on the first call and reused by every later call, including calls from subclasses
        // through addToQueue.
        if (requestQueue == null) {
            if(!BuildEnvironment.isProduction()) {
                // Volley's default network stack here uses HttpsURLConnection's default socket
                // factory, which the constructor replaced in non-production builds.
                requestQueue = Volley.newRequestQueue(AppServices.getApplication().getApplicationContext());
            }
            // production uses a stack whose socket factory checks certificates with the pinning trust manager
            else {
                // HurlStack with no URL rewriter applies the given socket factory to each HTTPS
                // connection it opens.
                requestQueue = Volley.newRequestQueue(AppServices.getApplication().getApplicationContext(), new HurlStack(null, createSslSocketFactory()));
            }
        }
        return requestQueue;
    }

    /**
     * Builds a TLS context whose only trust manager is a PinningTrustManager. If the context
     * cannot be created, the error is printed and null is returned, and HurlStack then applies no
     * factory of its own.
     */
    private SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        TrustManager[] byPassTrustManagers;

        byPassTrustManagers = new TrustManager[] { new PinningTrustManager() };

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered, and a null random source
            // lets the provider choose its own.
            sslContext.init(null, byPassTrustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }

    /**
     * Copies only ReturnCode and ErrorMessage from the server's error JSON. If either key is
     * missing or the text is not JSON, it logs and returns null so the caller falls back to
     * buildErrorResponse.
     */
    protected JSONObject parseErrorBody(String networkError) {
        JSONObject retJson = new JSONObject();
        try {
            JSONObject errorJson = new JSONObject(networkError);
            retJson.put("ReturnCode", errorJson.getString("ReturnCode"));
            retJson.put("ErrorMessage", errorJson.getString("ErrorMessage"));
            return retJson;
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public void cancelAll() {
        // Cancels only requests tagged with this class's TAG, "f". Before the first send has
        // created the queue, it does nothing.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }
}
