/*
 * Stand-in for the AppDynamics agent's Instrumentation entry point (not served by Maven Central).
 * start() only marks the agent as started; nothing is reported anywhere.
 */
package com.appdynamics.eumagent.runtime;

import android.content.Context;

public final class Instrumentation {
    static volatile boolean started;

    private Instrumentation() {
    }

    public static void start(String appKey, Context context) {
        if (appKey == null || context == null) {
            throw new IllegalStateException("AppDynamics needs an app key and a context");
        }
        started = true;
    }
}
