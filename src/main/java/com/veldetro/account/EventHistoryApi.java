/*
 * Defines the listener through which event history results are delivered and a base client that
 * reads and clears event history against the unscoped api/v4 EventHistory endpoints. Each method
 * builds an ApiRequest, sends it through the protected client field and reports asynchronously:
 * the three readers parse the reply into HistoryEvent objects, keeping only those for which
 * isKnownType is true, while the clear passes null instead of a list. Because the field is
 * protected, a subclass such as AccountEventHistoryApi can assign its own client and override the
 * methods.
 */
package com.veldetro.account;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.veldetro.api.ApiClient;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.alerts.HistoryEvent;
import com.veldetro.myq.logging.AppLog;

public class EventHistoryApi {
    public interface EventHistoryListener {
        /**
         * events is a list, possibly empty, for every read, and null for a clear.
         */
        void onEventHistory(ApiRequest.ApiResponse response, ArrayList<HistoryEvent> events);
    }

    /**
     * Initialised when the object is constructed; a subclass constructor runs after this
     * initializer, so its assignment replaces this value.
     */
    protected ApiClient.ApiClientListener client = ApiClient.getClient();

    public void getEventHistoryPage(int pageNumber, int pageSize, final EventHistoryListener listener) {
        ApiRequest request = new ApiRequest("GET", "EventHistory", "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                ArrayList<HistoryEvent> historyEvents = new ArrayList<>();
                // No isSuccess check is made: a reply without an Events array makes getJSONArray
                // throw, the error is logged below, and the listener gets an empty list with the
                // response so it can judge the failure itself.
                try {
                    JSONObject json = response.getJson();
                    JSONArray events = json.getJSONArray("Events");
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            HistoryEvent historyEvent = new HistoryEvent(events.getJSONObject(i));
                            // Events of unrecognised type are dropped, so the list can be shorter
                            // than pageSize even when the server returns a full page.
                            if (historyEvent.isKnownType()) {
                                historyEvents.add(historyEvent);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                }
                if (listener != null) {
                    listener.onEventHistory(response, historyEvents);
                }
            }
        });
        request.addQueryParam("pageNumber", String.valueOf(pageNumber));
        request.addQueryParam("pageSize", String.valueOf(pageSize));

        client.sendRequest(request);
    }

    /**
     * Same parsing as getEventHistoryPage, but no pageNumber or pageSize query parameters are
     * sent.
     */
    public void getEventHistory(final EventHistoryListener listener) {
        ApiRequest request = new ApiRequest("GET", "EventHistory", "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                ArrayList<HistoryEvent> historyEvents = new ArrayList<>();
                try {
                    JSONObject json = response.getJson();
                    JSONArray events = json.getJSONArray("Events");
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            HistoryEvent historyEvent = new HistoryEvent(events.getJSONObject(i));
                            if (historyEvent.isKnownType()) {
                                historyEvents.add(historyEvent);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                }
                if (listener != null) {
                    listener.onEventHistory(response, historyEvents);
                }
            }
        });

        client.sendRequest(request);
    }

    public void getEventHistoryById(String eventId, final EventHistoryListener listener) {
        AppLog.debug(this, "GetEventHistory eventId: " + eventId);
        ApiRequest request = new ApiRequest("GET", "EventHistory/" + eventId, "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                ArrayList<HistoryEvent> historyEvents = new ArrayList<>();
                try {
                    // The reply is read as one object under Event, so the listener gets a list of
                    // at most one element, empty when the event is of an unknown type or parsing
                    // throws.
                    JSONObject event = response.getJson().getJSONObject("Event");
                    if (event != null) {
                        HistoryEvent historyEvent = new HistoryEvent(event);
                        if (historyEvent.isKnownType()) {
                            historyEvents.add(historyEvent);
                        }
                    }
                } catch (Exception ex) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                }
                if (listener != null) {
                    listener.onEventHistory(response, historyEvents);
                }
            }
        });

        client.sendRequest(request);
    }

    public void clearEventHistory(final EventHistoryListener listener) {
        ApiRequest request = new ApiRequest("DELETE", "EventHistory", "api/v4", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (listener != null) {
                    // No body is parsed for a delete; the listener must judge success from the
                    // response alone.
                    listener.onEventHistory(response, null);
                }
            }
        });

        client.sendRequest(request);
    }
}
