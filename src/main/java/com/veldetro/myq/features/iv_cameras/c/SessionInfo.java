/*
 * Parses four session strings from a JSON response into private fields.
 */
package com.veldetro.myq.features.iv_cameras.c;

import android.util.Log;

import com.veldetro.myq.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session information parsed from a JSON response.
 */

public class SessionInfo {
    private String sessionKey;
    private String sessionSecret;
    private String customerId;
    private String localId;

    public void parseJson(JSONObject response) {
        // getString throws on a missing key, and keys are read in order, so parsing stops at the
        // first failure. Without localId, sessionKey and sessionSecret are updated while localId
        // and customerId keep their prior values.
        try {
            sessionKey = response.getString("sessionKey");
            sessionSecret = response.getString("sessionSecret");
            localId = response.getString("localId");
            customerId = response.getString("customerId");
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }
}
