package com.seldetra.fusion.rest;

import com.seldetra.core.log.FdbcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends any REST request to one Fusion pod, as its user, for the consoles.
 *
 * <p>Requests go to {@code https://<host><path>?<params>} with Basic authentication, asking for and sending JSON unless the caller's headers say
 * otherwise. {@code PATCH} is sent as a {@code POST} carrying {@code X-HTTP-Method-Override: PATCH}, which Fusion reads as the PATCH.</p>
 *
 * <p>Nothing is thrown: a request that gets no answer comes back as a {@link RestExchange} holding the failure.</p>
 */
public final class RestClient {
    private static final Logger LOG = FdbcLog.of(RestClient.class);

    private static final String[] METHODS = {"GET", "POST", "PATCH", "PUT", "DELETE"};

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS    = 300_000;

    private final String host;
    private final String user;
    private final String password;

    public RestClient(String host, String user, String password) {
        this.host     = host;
        this.user     = user;
        this.password = password;
    }

    public String host() {
        return host;
    }

    public String user() {
        return user;
    }

    /** The methods a console offers. */
    public static String[] methods() {
        return METHODS.clone();
    }

    /** @return whether the method changes data on the pod, i.e. is anything but a read. */
    public static boolean modifies(String method) {
        return method != null && !"GET".equalsIgnoreCase(method.trim());
    }

    /** The full address a request goes to. */
    public String url(String path, Map<String, String> params) {
        String p = path == null ? "" : path.trim();
        StringBuilder url = new StringBuilder("https://").append(host).append(p.startsWith("/") ? "" : "/").append(p);

        char sep = p.contains("?") ? '&' : '?';
        if(params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                url.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                sep = '&';
            }
        }
        return url.toString();
    }

    /** Sends one request and returns what came back. */
    public RestExchange send(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
        String verb = verb(method);
        String url  = url(path, params);
        long started = System.nanoTime();

        LOG.log(Level.FINE, "REST {0} {1}", new Object[]{verb, url});
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            if("PATCH".equals(verb)) {
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            }else {
                c.setRequestMethod(verb);
            }
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json");
            if(headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet())
                    c.setRequestProperty(e.getKey(), e.getValue());
            }

            if(carriesBody(verb) && body != null && !body.isEmpty()) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = c.getResponseCode();
            String message = c.getResponseMessage();
            String text;
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            Map<String, String> answered = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                /* the status line comes back under a null name */
                if(h.getKey() != null)
                    answered.put(h.getKey(), String.join(", ", h.getValue()));
            }

            return new RestExchange(verb, url, status, message, elapsed(started), text, answered, null);
        }catch(IOException | RuntimeException e) {
            LOG.log(Level.FINE, "REST " + verb + " " + url + " failed", e);
            return new RestExchange(verb, url, 0, null, elapsed(started), "", new LinkedHashMap<>(),
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * The same request as a {@code curl} command line, for a terminal. The password is left out: {@code -u user} makes curl ask for it.
     */
    public String toCurl(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
        String verb = verb(method);
        StringBuilder cmd = new StringBuilder("curl -X ").append(verb)
                .append(" -u ").append(shell(user))
                .append(" -H ").append(shell("Accept: application/json"))
                .append(" -H ").append(shell("Content-Type: application/json"));
        if(headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet())
                cmd.append(" -H ").append(shell(e.getKey() + ": " + e.getValue()));
        }
        if(carriesBody(verb) && body != null && !body.isEmpty())
            cmd.append(" --data ").append(shell(body));
        return cmd.append(' ').append(shell(url(path, params))).toString();
    }

    private static String verb(String method) {
        return method == null || method.isBlank() ? "GET" : method.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean carriesBody(String verb) {
        return "POST".equals(verb) || "PATCH".equals(verb) || "PUT".equals(verb);
    }

    private static long elapsed(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Single-quoted for a POSIX shell. */
    private static String shell(String s) {
        return "'" + (s == null ? "" : s).replace("'", "'\\''") + "'";
    }
}
