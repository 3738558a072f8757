package com.seldetra.fusion.rest;

import java.util.Locale;

/**
 * One published operation of a {@link RestResource}: an HTTP method and the path it is sent to.
 *
 * <p>The path is absolute on the pod, e.g. {@code /fscmRestApi/resources/latest/invoices}; it may hold {@code {key}} placeholders.</p>
 */
public final class RestOperation {
    private final String method;
    private final String path;

    RestOperation(String method, String path) {
        this.method = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        this.path   = path;
    }

    public String path() {
        return path;
    }

    public boolean isGet() {
        return "GET".equals(method);
    }
}
