/*
 * Fetches and clears the current account's event history through account-scoped endpoints,
 * overriding the unscoped calls inherited from EventHistoryApi. Both methods read the account id
 * from the account manager at call time, build the same accounts/{id}/eventhistory path with a
 * fixed device-category filter, and send through the client assigned in the constructor. Results
 * arrive asynchronously on the listener: a page of parsed HistoryEvent objects for a fetch, or a
 * null list for a clear.
 */
package com.veldetro.account;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiClientFactory;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.alerts.HistoryEvent;
import com.veldetro.myq.logging.AppLog;

public class AccountEventHistoryApi extends EventHistoryApi {
    public AccountEventHistoryApi() {
        // Assigns the client field after the parent's field initializer has run, so every request
        // in this class goes through the factory instance instead.
        this.client = ApiClientFactory.getInstance();
    }

    @Override
    public void getEventHistoryPage(int pageNumber, int pageSize, final EventHistoryListener listener) {
        // Captured as final at call time so the callback can stamp this same account id on the
        // response when the reply arrives.
        final String account =  AppServices.getAccountManager().getAccountId();
        String resource = String.format("accounts/%s/eventhistory", account);

        ApiRequest request = new ApiRequest("GET", resource, "api/v5", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                ArrayList<HistoryEvent> historyEvents = new ArrayList<>();

                // On a failed response, or when count is zero or below, the listener is still
                // called, with an empty list rather than null.
                if (response.isSuccess()) {
                    try {
                        JSONObject content = response.getJson();
                        int numOfItems = content.getInt("count");
                        if (numOfItems > 0) {
                            JSONArray items = content.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                HistoryEvent historyEvent = new HistoryEvent();
                                historyEvent.loadFromJson(item);
                                historyEvents.add(historyEvent);
                            }
                        }
                    } catch (Exception ex) {
                        // A parse error part way through the items array is logged here, and the
                        // events parsed before it stay in the list, so a partial page can reach
                        // the listener.
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
                    }
                }

                if (listener != null) {
                    response.setAccountId(account);
                    listener.onEventHistory(response, historyEvents);
                }
            }
        });
        request.addQueryParam("pageNumber", String.valueOf(pageNumber));
        request.addQueryParam("pageSize", String.valueOf(pageSize));
        request.addQueryParam("filter", "myqdevices,scenes,nestdevices,cameras");

        client.sendRequest(request);
    }

    @Override
    public void clearEventHistory(final EventHistoryListener listener) {
        String account =  AppServices.getAccountManager().getAccountId();
        String resource = String.format("accounts/%s/eventhistory", account);
        ApiRequest request = new ApiRequest("DELETE", resource, "api/v5", new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest.ApiResponse response) {
                if (listener != null) {
                    listener.onEventHistory(response, null);
                }
            }
        });
        // The same filter as the page fetch, so clearing and reading cover the same set of event
        // sources.
        request.addQueryParam("filter", "myqdevices,scenes,nestdevices,cameras");

        client.sendRequest(request);
    }

}
