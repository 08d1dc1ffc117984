/*
 * Sends HTTP requests to the instance whose URL and token Continuum.setUp stores in static fields.
 * Both are read again on every call, so setUp must run first and a later setUp redirects every
 * caller. getFromAMP and postToAMP build a request and pass it to send, which adds the bearer
 * token when asked, turns I/O failures, interruptions and statuses outside 2xx into
 * HttpErrorException, and parses the body as JSON. pingURL stands apart: it only reports
 * reachability and never throws.
 */
package com.solterex.continuum;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Sends requests to the AMP instance that was set up with {@link Continuum#setUp}.
 */
final class NetworkUtil {

  /**
   * Bounds connecting for every request, but bounds the whole exchange only in pingURL; send sets
   * no request timeout.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(5);
  private static final HttpClient HTTP_CLIENT = 
      HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
  private static final Gson GSON = new Gson();

  /**
   * GETs the given API path of the AMP instance with the query parameters URL-encoded.
   */
  static JsonElement getFromAMP(String apiPath, Map<String, String> queryParams, 
      boolean authorize) throws HttpErrorException {
    // An empty map gives an empty string, so no bare '?' is appended. {reportName=Home & garden}
    // gives '?reportName=Home+%26+garden'.
    StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
    for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
      query.add(URLEncoder.encode(queryParam.getKey(), StandardCharsets.UTF_8) + "="
          + URLEncoder.encode(queryParam.getValue(), StandardCharsets.UTF_8));
    }
    // URL and path are joined as given, so apiPath supplies the separating slash. URI.create
    // throws IllegalArgumentException if the result is malformed.
    HttpRequest.Builder request = 
        HttpRequest.newBuilder(URI.create(Continuum.ampInstanceUrl + apiPath + query)).GET();
    return send(request, apiPath, authorize);
  }

  /**
   * POSTs the body parameters as one JSON object to the given API path of the AMP instance.
   */
  static JsonElement postToAMP(String apiPath, Map<String, Object> bodyParams, 
      boolean authorize) throws HttpErrorException {
    HttpRequest.Builder request = 
        HttpRequest.newBuilder(URI.create(Continuum.ampInstanceUrl + apiPath))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(bodyParams)));
    return send(request, apiPath, authorize);
  }

  /**
   * Returns whether a GET of the given URL answers with a status below 400 within a few seconds.
   */
  static boolean pingURL(String url) {
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
      // Any status below 400 counts as reachable, 3xx included, and the body is discarded.
      return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() < 400;
    }
    catch (IOException | IllegalArgumentException e) {
      return false;
    }
    catch (InterruptedException e) {
      // Sets the interrupt flag again so callers can still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private static JsonElement send(HttpRequest.Builder request, String apiPath, boolean authorize)
      throws HttpErrorException {
    if (authorize) {
      request.header("Authorization", "Bearer " + Continuum.ampApiToken);
    }
    HttpResponse<String> response;
    try {
      response = HTTP_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
    catch (IOException e) {
      throw new HttpErrorException("Request to '" + apiPath + "' failed: " + e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new HttpErrorException("Request to '" + apiPath + "' was interrupted");
    }
    // A 401 for a wrong token ends here. A 2xx reply is returned whatever its JSON says, so
    // callers must read its content to tell success from refusal.
    if (response.statusCode() < 200 || response.statusCode() > 299) {
      throw new HttpErrorException("HTTP status " + response.statusCode() + " from '" 
          + apiPath + "'");
    }
    String body = response.body();
    // A blank body becomes JsonNull instead of a parse error. A non-JSON body makes Gson throw its
    // unchecked JsonSyntaxException, which is not wrapped.
    return body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
  }
}
