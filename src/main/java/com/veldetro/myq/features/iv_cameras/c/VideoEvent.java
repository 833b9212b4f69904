/*
 * Models one recorded camera event parsed from JSON: id, video and thumbnail URLs, event type and
 * date. The date is also converted to a Calendar for a relative date label.
 */
package com.veldetro.myq.features.iv_cameras.c;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.alerts.HistoryEvent;

import java.util.Calendar;

import org.json.JSONObject;

public class VideoEvent {
    private String id;
    private String videoUrl;
    private String thumbUrl;
    private String eventType;
    private String date;
    private Calendar dateTime;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void parseJson(JSONObject response) {
        // optString returns an empty string for a missing key, so parsing does not throw on absent
        // fields and they become empty rather than null.
        this.id = response.optString("id");
        this.videoUrl = response.optString("video_url");
        this.thumbUrl = response.optString("thumb_url");
        this.eventType = response.optString("event_type");
        this.date = response.optString("date");

        String dateJSON = response.optString("date", "");

        this.dateTime = HistoryEvent.parseEventTime(dateJSON);
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getId() {
        return id;
    }

    public String getEventType() {
        return eventType;
    }

    public String getDate() {
        return date;
    }

    public String getFormattedDate() {
        // Builds the label from dateTime with the application context, so call it after parseJson.
        return MyqUtils.getRelativeDateLabel(AppServices.getApplication().getApplicationContext(), dateTime );
    }

    public Calendar getDateTime() {
        return dateTime;
    }
}
