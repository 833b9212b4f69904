/*
 * Provides one shared request sender behind the ApiClientListener interface. It is created lazily
 * as the ApiClientBase singleton on the first getClient call.
 */
package com.veldetro.api;

public class ApiClient {

    public interface ApiClientListener {
        public void sendRequest(final RequestSpec requestInfo);

        void cancelAll();
    }

    private static ApiClientListener client;

    public static synchronized ApiClientListener getClient() {
        if (client == null) {
            client = ApiClientBase.getInstance();
        }
        return client;
    }
}
