/*
 * Sends app log messages to Android's Log under one fixed tag, prefixing each with the time and
 * the caller's tag. Messages are dropped entirely in the production build environment. Every
 * public overload, including the debug and info shortcuts, ends in write.
 */
package com.veldetro.myq.logging;

import android.util.Log;

import com.veldetro.android.liftmaster.myq.BuildEnvironment;

import java.util.Date;

public class AppLog {
    private static final String TAG = "MyQ";

    public enum LogLevel {
        DEBUG,
        ERROR,
        INFO,
        VERBOSE,
        WARN
    }

    public static void log(LogLevel logLevel, Object tag, String message) {
        // The tag object's canonical class name becomes the prefix, so passing this tags entries
        // with the caller's full class name.
        write(logLevel, tag.getClass().getCanonicalName(), message, null);
    }

    public static void log(LogLevel logLevel, String tag, String message) {
        write(logLevel, tag, message, null);
    }

    /** Without a caller tag the entry is written under the app's tag. */
    public static void log(LogLevel logLevel, String message) {
        write(logLevel, TAG, message, null);
    }

    /**
     * Output always goes under TAG; the tag argument appears only inside the message text, as the
     * date, " - ", the tag, ": " and then the message. The Throwable is null from every shown
     * caller.
     */
    private static void write(LogLevel logLevel, String tag, String message, Throwable t) {
        if (!BuildEnvironment.defaultEnvironment.isProduction()) {
            message = (new Date()).toString() + " - " +tag+ ": " +message;

            switch (logLevel) {
                case ERROR:
                    Log.e(TAG, message, t);
                    break;
                case INFO:
                    Log.i(TAG, message, t);
                    break;
                case VERBOSE:
                    Log.v(TAG, message, t);
                    break;
                case WARN:
                    Log.w(TAG, message, t);
                    break;
                // DEBUG lands here, as would any level without its own case.
                default:
                    Log.d(TAG, message, t);
                    break;
            }
        }
    }

    public static void debug(Object tag, String message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public static void debug(String tag, String message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public static void info(Object tag, String message) {
        log(LogLevel.INFO, tag, message);
    }
}
