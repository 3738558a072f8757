package com.seldetra.fusion.rest;

import java.util.Collections;
import java.util.Map;

/**
 * One request sent by {@link RestClient} and what came back: the status, the time it took, the body and the headers, or the failure when no
 * answer came.
 */
public final class RestExchange {
    private final String              method;
    private final String              url;
    private final int                 status;
    private final String              statusMessage;
    private final long                elapsedMs;
    private final String              body;
    private final Map<String, String> responseHeaders;
    private final String              failure;

    RestExchange(String method, String url, int status, String statusMessage, long elapsedMs, String body,
                 Map<String, String> responseHeaders, String failure) {
        this.method          = method;
        this.url             = url;
        this.status          = status;
        this.statusMessage   = statusMessage == null ? "" : statusMessage;
        this.elapsedMs       = elapsedMs;
        this.body            = body == null ? "" : body;
        this.responseHeaders = Collections.unmodifiableMap(responseHeaders);
        this.failure         = failure;
    }

    public String method() {
        return method;
    }

    public String url() {
        return url;
    }

    /** The HTTP status, or 0 when no answer came. */
    public int status() {
        return status;
    }

    public String statusMessage() {
        return statusMessage;
    }

    public long elapsedMs() {
        return elapsedMs;
    }

    public String body() {
        return body;
    }

    public Map<String, String> responseHeaders() {
        return responseHeaders;
    }

    /** Why no answer came, or null when one did. */
    public String failure() {
        return failure;
    }

    /** @return whether the pod answered with a 2xx status. */
    public boolean succeeded() {
        return failure == null && status >= 200 && status < 300;
    }

    /** @return whether the request failed before any answer came. */
    public boolean failed() {
        return failure != null;
    }

    /** One line for a status bar, e.g. {@code 200 OK  ·  84 ms  ·  2311 bytes}. */
    public String summary() {
        if(failed())
            return "failed after " + elapsedMs + " ms: " + failure;
        return status + (statusMessage.isEmpty() ? "" : " " + statusMessage) + "  ·  " + elapsedMs + " ms  ·  " + body.length() + " bytes";
    }
}
