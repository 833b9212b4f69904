package com.veldetro.api;

import android.net.Uri;

/**
 * Builds the URL of a request: scheme://host/endpoint/path?key=value&... A host given as a full
 * base URL (for example "http://127.0.0.1:8080", from the base_url setting) keeps its own scheme
 * and port.
 */
public class UrlBuilder {

    private final StringBuilder url = new StringBuilder();
    private boolean hasQuery = false;

    public void setEndpoint(String scheme, String host, String endpoint, String path) {
        url.setLength(0);
        hasQuery = false;
        if (host.contains("://")) {
            url.append(host);
        } else {
            url.append(scheme).append("://").append(host);
        }
        appendSegment(endpoint);
        appendSegment(path);
    }

    private void appendSegment(String segment) {
        if (segment == null || segment.isEmpty()) {
            return;
        }
        if (url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        url.append(segment);
    }

    public void addQueryParameter(String key, String value) {
        url.append(hasQuery ? '&' : '?');
        url.append(Uri.encode(key)).append('=').append(Uri.encode(value, ","));
        hasQuery = true;
    }

    public String build() {
        return url.toString();
    }
}
