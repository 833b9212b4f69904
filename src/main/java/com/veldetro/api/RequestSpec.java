package com.veldetro.api;

import java.util.Map;

import org.json.JSONObject;

/**
 * A request that a client sends. Clients deliver each result through setResponseJson or
 * setResponseText.
 */
public interface RequestSpec {

  /** Gets the base URL. */
  String getBaseUrl();

  /** Generates the URL. */
  String buildUrl(String baseUrl);

  /** Gets the request headers. */
  Map<String, String> getHeaders();

  /** Gets the HTTP method. */
  String getMethod();

  /** Returns whether this request has a Body argument. */
  boolean hasBody();

  /** Gets the body
  Returns null if {@link #hasBody()} returns false*/
  JSONObject getBody();

  void setResponseJson(JSONObject response);

  void setResponseText(String response);

  /**
   * Called while the response is parsed, before a success result is delivered.
   */
  void setResponseHeaders(Map<String, String> headers);
}
