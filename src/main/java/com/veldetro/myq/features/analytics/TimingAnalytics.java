/*
 * Measures how long user flows take: the start methods set static start times, and trackFlow or
 * trackAddDevice turns a finished flow into an event name and label, after which trackTiming sends
 * the elapsed seconds through AnalyticsTracker. Every report clears all start times, so a start
 * must be recorded again before each flow it should time.
 */
package com.veldetro.myq.features.analytics;

import com.veldetro.myq.logging.AppLog;

import java.util.Locale;

public class TimingAnalytics {

    /**
     * Start times in epoch milliseconds; 0 means no start has been recorded.
     */
    private static long appStartTime;
    private static long accountTime;
    private static long addPlaceTime;
    private static long scheduleTime;
    private static long historyTime;

    public enum Outcome{
        SUCCESS,
        CANCEL,
        FAILURE,
        VALIDATION_ERROR
    }

    public enum ActionType{
        SCHEDULE,
        RULE,
        ADD_PlACE,
        HISTORY_VIEW,
        ACCOUNT_EDIT,
        RESENDING_ACTIVATION_EMAIL,
        EMAIL_CHANGE,
        ADD_USER,
        USER_INVITE_ACCEPT,
        USER_INVITE_DENY,
        USER_INVITE_DELETE,
        PASSWORD_CHANGE,
        MANAGE_USER_INVITE_RESEND,
        MANAGE_USER_DELETE,
        MANAGE_USER_DETAILS_CHANGE_ROLE
    }

    /**
     * Builds the event name and label from the action type, outcome and optional detail; for
     * example SCHEDULE, new, SUCCESS gives "T_create_schedule" with "CreatedSchedule_Success".
     */
    public static void trackFlow(boolean isNew, Outcome result, ActionType actionType, String detail){
        String eventName = null;
        String label = null;
        long startTime = 0;

        switch (actionType){

            case RULE:
                eventName  = isNew ? "T_create_alert" : "T_update_alert";
                label = isNew ? "CreatedAlert_" : "UpdatedAlert_";
                // Rules are timed from the app start time rather than a timer of their own.
                startTime = getAppStartTime();
                break;
            case SCHEDULE:
                eventName  = isNew ? "T_create_schedule" : "T_update_schedule";
                label = isNew ? "CreatedSchedule_" : "UpdateSchedule_";
                startTime = getScheduleTime();
                break;
            case ADD_PlACE:
                // isNew is not used for adding places.
                eventName  = "T_add_place";
                label = "AddedPlace_";
                startTime = getAddPlaceTime();
                break;
            // History views get a start time but no name, so they fall through to the generic
            // naming below.
            case HISTORY_VIEW:
                startTime = historyTime;
                break;
            default:
                break;
        }

        // Generic naming from the enum constant: PASSWORD_CHANGE with FAILURE and detail "timeout"
        // gives "password_change" and "password_change_Failure_timeout". These types, other than
        // HISTORY_VIEW, keep a start time of 0, so trackTiming reports them as errors.
        if (eventName == null){
            String str = actionType.toString().toLowerCase(Locale.US);
            eventName = str;
            label = str + "_";
        }

        switch (result){
            case SUCCESS:
                label += "Success";
                break;
            case CANCEL:
                label += "Cancel";
                break;
            case FAILURE:
                label += "Failure";
                break;
            case VALIDATION_ERROR:
                label += "Validation_Error";
                break;
            default:
                label += "Unknown";
                break;
        }

        // A null or empty detail adds nothing to the label.
        if (detail != null && !detail.isEmpty()){
            label += "_" + detail;
        }

        trackTiming(eventName, label, startTime);
    }


    public static void trackFlowWithoutDetail(boolean isNew, Outcome result, ActionType actionType){
        trackFlow(isNew, result, actionType, null);
    }

    public static void trackFlow(boolean isNew, Outcome result, ActionType actionType){
        trackFlowWithoutDetail(isNew, result, actionType);
    }


    public static void startAppTimer() {
        appStartTime = System.currentTimeMillis();
    }

    public static long getAppStartTime() {
        return appStartTime;
    }

    public static long getAccountTime() {
        return accountTime;
    }

    public static void startAccountTimer() {
        accountTime = System.currentTimeMillis();
    }

    public static long getAddPlaceTime() {
        return addPlaceTime;
    }

    public static void startAddPlaceTimer() {
        addPlaceTime = System.currentTimeMillis();
    }

    public static void startHistoryTimer() {
        historyTime = System.currentTimeMillis();
    }

    public static long getScheduleTime() {
        return scheduleTime;
    }

    public static void startScheduleTimer() {
        scheduleTime = System.currentTimeMillis();
    }

    public static void trackAddDevice(String category, String label) {
        // Timed from the account timer; a null label is replaced by fixed text.
        trackTiming("T_add_device", category + "_" + (label == null ? "No device was selected" : label), getAccountTime());
    }

    /**
     * Sends the seconds elapsed since startTime, labelled as an error when no valid start was recorded,
     * then resets all timers.
     */
    public static void trackTiming(String label, String label2, long startTime) {
        // label is the event action and label2 the event label passed on to
        // trackEventWithDuration.
        long duration = System.currentTimeMillis() - startTime;
        long elapsed_seconds = 0;
        String screen="  / "+label;
        String category = label2;

        // With no start recorded, the value becomes -1 second and the label gets an "error_"
        // prefix, for example "error_AddedPlace_Success".
        if (startTime < 1) {
            AppLog.debug("BEHAVIORAL ANALYTICS: ", "NO STARTTIME:" + screen);
            category = "error_" + label2;
            duration = -1000;
        }
        // A start in the same millisecond as now, or later, also gets the error prefix; 0 ms gives
        // 0 seconds.
        if (duration < 1) {
            AppLog.debug("BEHAVIORAL ANALYTICS: ", "INVALID DURATION (Duration < 1):" + screen);
            category = "error_" + label2;
        }

        // Truncates to whole seconds, so 2,500 ms is sent as 2.
        elapsed_seconds = duration / 1000;
        AnalyticsTracker.getInstance().trackEventWithDuration(label, category, elapsed_seconds);
        AppLog.debug("BEHAVIORAL ANALYTICS: ", String.format(Locale.US, "%s / %s / %d", label, category, elapsed_seconds));

        resetTimers();
    }

    /**
     * Reset all timers.
     */
    private static void resetTimers() {
        appStartTime = 0;
        accountTime = 0;
        addPlaceTime = 0;
        scheduleTime = 0;
        historyTime = 0;
    }

}
