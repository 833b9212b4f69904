/*
 * Stand-in for the AppDynamics build marker (not served by Maven Central): the flag the
 * instrumented classes read and set.
 */
package com.appdynamics.eumagent.runtime;

public final class BuildInfo {
    public static boolean a;

    private BuildInfo() {
    }
}
