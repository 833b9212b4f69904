/*
 * Reports app usage to Google Analytics through a lazily created singleton that owns one or two
 * trackers. Every public tracking method funnels into sendEvent or sendTiming, which build one hit
 * and send it to each tracker in turn, using the app name as the event category. A map of start
 * times lets startTimer and a later endTimer with the same event and label report the elapsed
 * seconds as the event value.
 */
package com.veldetro.myq.features.analytics;

import android.content.Context;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.logging.AppLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AnalyticsTracker {
    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsTracker instance;

    private long lastTrackTime = 0;

    private String appName;

    /**
     * Start times in milliseconds, keyed by event plus "_" plus label; an entry lives from
     * startTimer until the matching endTimer removes it.
     */
    private HashMap<String, Long> timers = new HashMap();

    private GoogleAnalytics analytics;
    private ArrayList<Tracker> trackers;

    private AnalyticsTracker(Context context) {
		BuildEnvironment.defaultEnvironment.getBuildVersion().substring(0, 5);
		// Used as the category of every event sent by the tracking helpers below.
		this.appName = ("Android_" + context.getString(R.string.Craftsman));

		this.analytics = GoogleAnalytics.getInstance(context);
		this.trackers = new ArrayList<>();
		// The first tracker is always created, configured from the production or development XML
		// resource depending on the build environment.
		Tracker tracker = analytics.newTracker(BuildEnvironment.defaultEnvironment.isProduction() ? R.xml.analytics : R.xml.analytics_dev);
		tracker.enableAdvertisingIdCollection(true);

		trackers.add(tracker);

		// Craftsman builds add a second tracker, so each hit is then sent twice, once per tracker.
		if (BuildEnvironment.defaultEnvironment.isCraftsman()) {
			tracker = analytics.newTracker(context.getString(R.string.ga_craftsman_id));
			tracker.enableAdvertisingIdCollection(true);
			trackers.add(tracker);
		}
	}

    /**
     * Synchronized so that concurrent first calls cannot build two instances; the application
     * context is used so the singleton holds no activity.
     */
    public synchronized static AnalyticsTracker getInstance() {
        if(instance == null) {
            instance = new AnalyticsTracker(AppServices.getApplication().getApplicationContext());
        }
        return instance;
    }

    /**
     * The context argument is not used; callers get the same shared instance as getInstance.
     */
    public static AnalyticsTracker get(Context context) {
        return getInstance();
    }

    /**
     * Builds a fresh event hit for each tracker with the value field set to duration; label may be
     * null, as trackLogin and logAction pass.
     */
    private void sendEvent(String category, String event, String label, long duration) {
        Iterator trackerIterator = this.trackers.iterator();
		Tracker tracker = null;

        while (trackerIterator.hasNext()) {
            tracker = (Tracker) trackerIterator.next();
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(event).setLabel(label).setValue(duration).build());
        }

        AppLog.debug(this, "sendEvent called: " + " Category: " + category + " ," + "Event: " + event + " , " + "Label = " + label + " ," + "Duration : " + duration);
    }

    private void sendEventWithoutDuration(String category, String event, String label) {
        // Zero is sent as the value for events that carry no duration.
        this.sendEvent(category, event, label, 0L);
    }

    public void sendTiming(String variable, long duration, String category, String label) {
        Iterator<Tracker> trackerIterator = this.trackers.iterator();
        while (trackerIterator.hasNext()) {
            trackerIterator.next().send(new HitBuilders.TimingBuilder().setVariable(variable).setValue(duration).setCategory(category).setLabel(label).build());
        }
    }

    public void trackPartnerLaunch(String parnerAppName) {
        this.sendEventWithoutDuration(appName, "app_launch", "partner_app: " + parnerAppName);
    }

    public void trackLogin() {
        this.sendEventWithoutDuration(this.appName, "user_login", null);
    }

    public void startSession() {
        trackLogin();
    }

    public void setLaunchSource(String launchedBy) {
        trackPartnerLaunch(launchedBy);
    }

    public void trackScreen(String screenName) {
        this.sendEventWithoutDuration(this.appName, "screen_view", screenName);
    }

    /**
     * Records the start and also sends the event at once with a zero value, so a timed action
     * produces two events: this one and the one from endTimer.
     */
    public void startTimer(String event, String label) {
        this.timers.put(event + "_" + label, System.currentTimeMillis());
        this.sendEventWithoutDuration(this.appName, event, label);
    }

    public void trackEvent(String event, String label) {
        this.sendEventWithoutDuration(this.appName, event, label);
    }

    public void logEvent(String event, String label) {
        trackEvent(event, label);
    }

    public void logAction(String event) {
        trackEvent(event, null);
    }

    /**
     * timerLabel must equal the label given to startTimer, because together with event it rebuilds
     * the map key; the label that is sent can differ. Without a matching start nothing is sent.
     */
    public void endTimer(String event, String timerLabel, String label) {
        String str = event + "_" + timerLabel;
        if (this.timers.containsKey(str)) {
            // Integer division truncates to whole seconds; for example a start at 10,000 ms and an
            // end at 14,500 ms gives 4.
            long l = (System.currentTimeMillis() - this.timers.get(str)) / 1000L;
            this.sendEvent(this.appName, event, label, l);
            // Removing the entry means a second endTimer for the same key sends nothing.
            this.timers.remove(str);
        }
    }

    /**
     * The category parameter becomes the event action, while the app name stays the category.
     */
    public void trackEventWithDuration(String category, String label, long duration) {
        this.sendEvent(this.appName, category, label, duration);
    }

    public void trackAppLaunch(long duration) {
        this.sendEvent(this.appName, "app_launch", null, duration);
    }

    public void trackHistoryLoad(int amount) {
        this.sendEventWithoutDuration(this.appName, "history_view_load_amount", Integer.toString(amount));
    }

    public void trackReview(String reviewAction) {
        this.sendEventWithoutDuration(this.appName, "app_review", reviewAction);
    }

    public void trackAccountView() {
        this.sendEventWithoutDuration(this.appName, "account_view_load", null);
    }

    public void trackDeviceSelection(String label){
        trackDeviceControl(label);
    }

    public void trackDeviceControl(String label) {
        this.sendEventWithoutDuration(this.appName, "device_control", label);
    }
}
