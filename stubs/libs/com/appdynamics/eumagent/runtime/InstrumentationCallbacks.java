/*
 * Stand-in for the AppDynamics agent's InstrumentationCallbacks (not served by Maven Central).
 * The agent's build step replaced the app's listener calls with these, so each setter installs the
 * listener it is handed; the activity hooks are passed through to the log only.
 */
package com.appdynamics.eumagent.runtime;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public final class InstrumentationCallbacks {
    private static final String TAG = "Instrumentation";

    private InstrumentationCallbacks() {
    }

    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public static void setOnItemClickListenerCalled(AdapterView<?> view, AdapterView.OnItemClickListener listener) {
        view.setOnItemClickListener(listener);
    }

    public static void setOnFocusChangeListenerCalled(View view, View.OnFocusChangeListener listener) {
        view.setOnFocusChangeListener(listener);
    }

    public static void onCreateCalled(Activity activity) {
        hook("onCreate", activity);
    }

    public static void onCreateCalled(Activity activity, Bundle state) {
        hook("onCreate", activity);
    }

    public static void onStartCalled(Activity activity) {
        hook("onStart", activity);
    }

    public static void onResumeCalled(Activity activity) {
        hook("onResume", activity);
    }

    public static void onPauseCalled(Activity activity) {
        hook("onPause", activity);
    }

    public static void onStopCalled(Activity activity) {
        hook("onStop", activity);
    }

    public static void onRestartCalled(Activity activity) {
        hook("onRestart", activity);
    }

    public static void onDestroyCalled(Activity activity) {
        hook("onDestroy", activity);
    }

    public static void dispatchTouchEventCalled(Activity activity, MotionEvent event) {
    }

    public static void onConfigurationChangedCalled(Activity activity, Configuration configuration) {
        hook("onConfigurationChanged", activity);
    }

    private static void hook(String name, Activity activity) {
        if (Instrumentation.started) {
            Log.v(TAG, name + " " + activity.getClass().getSimpleName());
        }
    }
}
