package com.veldetro.myq.log;

/**
 * The app's log wrapper; the same class as com.veldetro.myq.logging.AppLog.
 */
public class AppLog extends com.veldetro.myq.logging.AppLog {
}
