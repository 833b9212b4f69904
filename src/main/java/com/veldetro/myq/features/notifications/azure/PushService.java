package com.veldetro.myq.features.notifications.azure;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.veldetro.account.UserApi;
import com.veldetro.android.liftmaster.myq.AppServices;

import java.util.UUID;

/**
 * App side of push notifications: names the notification hub the device registers with and keeps
 * the device's push token. No push provider is linked into this build, so the token is one made
 * once on this device and kept in the app's preferences; the server registration is the same.
 */
public class PushService {

    private final SharedPreferences preferences;
    private final String hub;

    public PushService(Context context) {
        preferences = context.getSharedPreferences("push_service", Context.MODE_PRIVATE);
        hub = context.getPackageName();
    }

    /** Name of the notification hub, sent with the v4 registration. */
    public String getHub() {
        return hub;
    }

    /** Same hub, sent with the v5 registration. */
    public String getHubId() {
        return hub;
    }

    private String getToken() {
        String token = preferences.getString("push_token", null);
        if (TextUtils.isEmpty(token)) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("push_token", token).apply();
        }
        return token;
    }

    /** Registers this device and its token with the server for the signed-in user. */
    public void register(UserApi.TagsListener listener) {
        AppServices.getApiClient().registerDevice(getToken(), listener);
    }
}
