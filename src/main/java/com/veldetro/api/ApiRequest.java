/*
 * Describes one API call and receives its result. Callers set the method, path, endpoint, query
 * parameters, body and base URL, and the client reads them through RequestSpec to build the URL,
 * headers and body. When the client hands back a JSON object or raw text, the request wraps it,
 * together with the user-features response header, in an ApiResponse and passes it to the
 * callback. The security token is re-read from the shared API client each time the URL or headers
 * are built.
 */
package com.veldetro.api;

import android.os.Build;
import android.text.TextUtils;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.format.NetworkHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements RequestSpec {
    public interface ResponseCallback {
        public void onResponse(ApiResponse response);
    }

    /**
     * Holds either a parsed object or raw text, and answers success and error queries from the
     * ReturnCode and ErrorMessage keys. accountId is set by callers only after construction.
     */
    public static class ApiResponse {
        private JSONObject json;
        private String text;
        private String userFeatures;
        private String accountId;
        private boolean parseFailed;

        public ApiResponse(String text, String userFeatures) {
            // Trimming lets text with leading whitespace still be recognised as an object by its
            // first character.
            this.text = text.trim();
            this.userFeatures = userFeatures;

            // parse the text when it holds a JSON object
            if (this.text.charAt(0) == '{') {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The response is marked failed even though json stays null, since isSuccess
                    // would otherwise treat a response without JSON as a success.
                    parseFailed = true;
                }
            }
        }

        /**
         * Used for objects the client has already parsed. text stays null here, so the data is
         * reached through getJson.
         */
        public ApiResponse(JSONObject json, String userFeatures) {
            this.json = json;
            this.userFeatures = userFeatures;
        }

        public final String getErrorMessage() {
            String errorMsg = "";
            if (json != null) {
                // Empty both when there is no parsed object and when the object lacks the key.
                errorMsg = json.optString("ErrorMessage");
            }
            return errorMsg;
        }

        /** Same as getErrorMessage(). */
        public final String getMessage() {
            return getErrorMessage();
        }

        /** Same as getErrorMessage(). */
        public final String getError() {
            return getErrorMessage();
        }

        /** Tags the response with the account its request was made for. */
        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public boolean isSuccess() {
            // For example, the "-9990" code from buildErrorResponse gives false, while a text-only
            // array response gives true because getReturnCode returns an empty string.
            String returnCode = getReturnCode();

            // A response with no JSON, or with JSON lacking ReturnCode, counts as a success,
            // unless its text looked like a JSON object but could not be parsed.
            return !parseFailed && (TextUtils.isEmpty(returnCode) || "0".contentEquals(returnCode));
        }

        /** Same as isSuccess(). */
        public boolean isSuccessful() {
            return isSuccess();
        }

        /**
         * Returns an empty string when there is no parsed object but "0" when an object lacks
         * ReturnCode. isSuccess counts both as success.
         */
        public final String getReturnCode() {
            String returnCode = "";
            if (json != null) {
                returnCode = json.optString("ReturnCode", "0");
            }
            return returnCode;
        }

        /** Same as getReturnCode(). */
        public final String getErrorCode() {
            return getReturnCode();
        }

        /** Same as getReturnCode(). */
        public final String getResponseCode() {
            return getReturnCode();
        }

        /** The security token of a login response. */
        public final String getSession() {
            String securityToken = "";
            if (json != null) {
                securityToken = json.optString("SecurityToken", "");
            }
            return securityToken;
        }

        /**
         * Null for responses built from text that did not start with an opening brace.
         */
        public JSONObject getJson() throws JSONException {
            return json;
        }

        /**
         * Parses the raw text again on each call and throws JSONException when the text is not an
         * array.
         */
        public JSONArray getJsonArray() throws JSONException {
            JSONArray array = new JSONArray(text);

            return array;
        }

        /** The MyQ-UserFeatures response header. */
        public String getFeatures() {
            return userFeatures;
        }

        public String getAccountId() {
            return accountId;
        }
    }

    private String method;
    private String path;
    private String endpoint;
    private JSONObject body;
    private ResponseCallback callback;
    private JSONObject responseJson;    // MyQ response (converted to Json)
    private String responseText;        // MyQ response
    private Map<String, String> responseHeaders;
    private LinkedHashMap<String, String> queryParams;
    /**
     * Set by addQueryParam so that buildUrl walks the map only once a parameter has been added.
     */
    private boolean hasQueryParams = false;
    /**
     * Refreshed from the shared API client in the constructor, in buildUrl and in getHeaders, so a
     * token renewed by a re-login is picked up on the next send.
     */
    private String securityToken;
    /**
     * Defaults to the build host. ApiClientBase builds the URL from it directly, while
     * ApiClientFactory uses it only to pick a login host.
     */
    private String baseUrl;
    private String scheme = "https";
    /**
     * When null, getHeaders falls back to the build's application id.
     */
    private String applicationId;

    /**
     * A null callback is allowed; responses are then stored but not delivered.
     */
    public ApiRequest (String method, String path, String endpoint, ResponseCallback callback) {
        this.method = method;
        this.path = path;
        this.endpoint = endpoint;
        this.callback = callback;
        // LinkedHashMap keeps parameters in insertion order in the URL. Adding an existing key
        // again replaces its value but keeps its first position.
        queryParams = new LinkedHashMap<>();
        this.securityToken = AppServices.getApiClient().getSecurityToken();
        this.baseUrl = BuildEnvironment.getHost();
        this.scheme = "https";
        this.securityToken = AppServices.getApiClient().getSecurityToken();
    }

    private void appendQueryParams(UrlBuilder url) {
        for(Map.Entry<String, String> entry: queryParams.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    private boolean hasQueryParams() {
        return hasQueryParams;
    }

    @Override
    public void setResponseText(String response) {
        responseText = response;
        String userFeatures = "";
        // The headers are stored by parseNetworkResponse only for accepted responses, so on error
        // paths the features value stays empty. A missing header gives null.
        if (responseHeaders != null) {
            userFeatures = responseHeaders.get("MyQ-UserFeatures");
        }
        if (callback != null) {
            callback.onResponse(new ApiResponse(responseText, userFeatures));
        }
    }

    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
        hasQueryParams = true;
    }

    @Override
    public void setResponseHeaders(Map<String, String> headers) {
        responseHeaders = headers;
    }
    @Override
    public void setResponseJson(JSONObject response) {
        responseJson = response;
        String userFeatures = "";
        if (responseHeaders != null) {
            userFeatures = responseHeaders.get("MyQ-UserFeatures");
        }
        if (callback != null) {
            callback.onResponse(new ApiResponse(responseJson, userFeatures));
        }
    }

    public boolean hasBody() {
        return body != null;
    }

	public String getBaseUrl() {
		return baseUrl;
	}

    public String buildUrl(String baseUrl) {
        UrlBuilder url = new UrlBuilder();
        url.setEndpoint(scheme, baseUrl, endpoint, path);
        // The token is refreshed here but not added to the URL; it travels in the headers.
        this.securityToken = AppServices.getApiClient().getSecurityToken();

        if (hasQueryParams()) {
            appendQueryParams(url);
        }
        String urlToken = url.build();

        NetworkHelper.getInstance().bindToNetwork(urlToken);
        return urlToken;
	}

    /**
     * buildUrl uses the scheme stored here, but the stored base URL only reaches the URL through
     * whichever client passes getBaseUrl back in.
     */
    public void setBaseUrl(String baseUrl, String scheme) {
        this.baseUrl = baseUrl;
        this.scheme = scheme;

    }

    public void setBody(JSONObject jsonBody) {
        body = jsonBody;
    }

    public Map<String, String> getHeaders() {
        // Built afresh on each call, so a request resent after reLogin carries the new token.
        Map<String,String> headers = new HashMap<>();
        securityToken = AppServices.getApiClient().getSecurityToken();
        headers.put("User-Agent", Build.MODEL + "/Android " + Build.VERSION.RELEASE);
        headers.put("Accept", "application/json");
        headers.put("SecurityToken", securityToken);
        headers.put("Culture", MyqUtils.getDeviceLanguage());
        headers.put("BrandId", String.valueOf(3));
        headers.put("ApiVersion", "4.1");
        headers.put("App-Version", "3.123.18.32343");
        headers.put("MyQApplicationId", applicationId != null ? applicationId : BuildEnvironment.getApplicationId());

        return headers;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Null when no body was set, which matches hasBody returning false.
     */
    public JSONObject getBody() {
        return body;
    }
}
