/*
 * Stand-in for Google Analytics v4 (play-services-analytics is not served by Maven Central).
 * Trackers keep the hits they are sent in memory; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;
    private final List<String> startedActivities = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** A tracker configured by an XML resource: the string named ga_trackingId gives its id. */
    public Tracker newTracker(int configResId) {
        // Only the string named ga_trackingId is read here; the real library also applies the
        // file's other settings, such as ga_sampleFrequency or ga_autoActivityTracking, which this
        // stub ignores.
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker settings", e);
        } finally {
            parser.close();
        }
        return newTracker(trackingId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        startedActivities.remove(activity.getClass().getName());
    }
}
