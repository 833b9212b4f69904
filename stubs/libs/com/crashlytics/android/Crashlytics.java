/*
 * Stand-in for Crashlytics (not served by Maven Central): logs and exceptions go to the Android log,
 * nothing is sent.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile String userIdentifier;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal (user " + userIdentifier + ")", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
