package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.Tls;
import com.seldetra.core.util.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the Fusion DB Connect service: activation, the 6.x upgrade and the refresh of a
 * licence, and a plain {@link #postRaw POST} for the accounts, support and library calls.
 *
 * <p>Every call is a POST of a JSON object, answered with JSON; a refusal carries
 * {@code {"error","message"}}. The service is at {@value #DEFAULT_URL}, or wherever the system
 * property {@value #PROP_URL} points. Nothing here throws: a service that cannot be reached is
 * answered with status 0.
 */
public final class ActivationClient {

    private static final Logger LOG = FdbcLog.of(ActivationClient.class);

    /** The service's base URL, when it is not {@value #DEFAULT_URL}. */
    public static final String PROP_URL = "fdbc.service.url";

    static final String DEFAULT_URL = "https://gateway.service.example";

    private static final int TIMEOUT_MS = 30_000;

    private ActivationClient() { }

    /** What the service answered, as it was sent. */
    public static final class Raw {
        private final int status;
        private final String body;
        private final String error;
        private final String message;

        Raw(int status, String body, String error, String message) {
            this.status = status;
            this.body = body;
            this.error = error;
            this.message = message;
        }

        /** The HTTP status, or 0 when the service could not be reached. */
        public int status() { return status; }

        /** The body of the answer, or {@code null} when there was none. */
        public String body() { return body; }

        /** True for a 2xx answer. */
        public boolean ok() { return status >= 200 && status < 300; }

        /** The service's error code, such as {@code invalid_token}, or {@code null}. */
        public String error() { return error; }

        /** The service's explanation, for the customer, or {@code null}. */
        public String message() { return message; }
    }

    /** The outcome of an activation, an upgrade or a refresh. */
    public static final class Result {
        private final Raw raw;
        private final String token;

        Result(Raw raw, String token) {
            this.raw = raw;
            this.token = token;
        }

        /** True when the service issued a token. */
        public boolean activated() { return raw.ok() && token != null && !token.isBlank(); }

        /** The issued licence token, or {@code null}. */
        public String token() { return token; }

        /** What to tell the customer: the service's words, or what went wrong reaching it. */
        public String message() {
            if (raw.message() != null && !raw.message().isBlank()) return raw.message();
            if (unreachable()) return "The Fusion DB Connect service could not be reached.";
            if (activated()) return null;
            return "The Fusion DB Connect service refused (" + raw.status()
                    + (raw.error() == null ? "" : " " + raw.error()) + ").";
        }

        /** The service's error code, or {@code null}. */
        public String error() { return raw.error(); }

        /** The HTTP status, or 0 when unreachable. */
        public int status() { return raw.status(); }

        /** True when the service was not reached at all. */
        public boolean unreachable() { return raw.status() == 0; }
    }

    /** Redeems a subscription id for this machine, bound to the given pod family. */
    public static Result activate(String licenseKey, String fingerprint, String pod) {
        String body = "{\"key\":" + Json.quote(licenseKey)
                + ",\"fingerprint\":" + Json.quote(fingerprint)
                + ",\"pod\":" + Json.quote(pod) + "}";
        return result(postRaw("/api/activate", body));
    }

    /** Exchanges a 6.x subscription for a 7.0 token. */
    public static Result upgrade(LegacyCredentials legacy, String fingerprint) {
        String body = "{\"user\":" + Json.quote(legacy.user())
                + ",\"license\":" + Json.quote(legacy.license())
                + ",\"ident\":" + Json.quote(legacy.ident())
                + ",\"enterpriseKey\":" + Json.quote(legacy.enterpriseKey())
                + ",\"fingerprint\":" + Json.quote(fingerprint) + "}";
        return result(postRaw("/api/upgrade", body));
    }

    /** Checks in: renews the token, and reports the Fusion hosts this machine has used. */
    public static Result refresh(String token, String fingerprint) {
        StringBuilder pods = new StringBuilder("[");
        List<String> hosts = PodsSeen.hosts();
        for (int i = 0; i < hosts.size(); i++) {
            pods.append(i == 0 ? "" : ",").append(Json.quote(hosts.get(i)));
        }
        String body = "{\"token\":" + Json.quote(token)
                + ",\"fingerprint\":" + Json.quote(fingerprint)
                + ",\"pods\":" + pods.append(']') + "}";
        return result(postRaw("/api/refresh", body, token));
    }

    public static Raw postRaw(String path, String json) {
        return postRaw(path, json, null, false);
    }

    public static Raw postRaw(String path, String json, String token) {
        return postRaw(path, json, token, false);
    }

    /**
     * POSTs a JSON body to a path of the service.
     *
     * @param token the licence token, sent as a bearer token too, or {@code null}
     * @param quiet true to log nothing, for calls made in the background
     */
    public static Raw postRaw(String path, String json, String token, boolean quiet) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl() + path);
            connection = (HttpURLConnection) url.openConnection();
            Tls.configure(connection, url.getHost());
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isBlank()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String body;
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                body = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!quiet) LOG.log(Level.FINE, "{0} answered {1}", new Object[] { path, status });
            return new Raw(status, body, field(body, "error"), field(body, "message"));
        } catch (IOException | RuntimeException e) {
            if (!quiet) LOG.log(Level.INFO, "{0} could not be reached: {1}", new Object[] { path, e.toString() });
            return new Raw(0, null, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The service's base URL, without a trailing slash. */
    static String baseUrl() {
        String url = System.getProperty(PROP_URL, DEFAULT_URL).trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static Result result(Raw raw) {
        return new Result(raw, raw.ok() ? field(raw.body(), "token") : null);
    }

    /** A top-level member of a JSON answer, or {@code null}. */
    private static String field(String body, String name) {
        if (body == null || body.isBlank()) return null;
        try {
            Map<String, String> members = Json.read(body);
            return members.get(name);
        } catch (Json.MalformedJson | ClassCastException e) {
            return null;
        }
    }
}
