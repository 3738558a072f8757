package com.seldetra.fusion.rest;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The REST console's form - method, path, query parameters, headers and body - kept between sessions, so the console opens on the last request.
 *
 * <p>Shared by the Swing and browser consoles, in {@code ~/.seldetra/console.json}. A file that cannot be read gives an empty form; one that cannot
 * be written is logged and left.</p>
 */
public final class ConsoleState {
    private static final Logger LOG = FdbcLog.of(ConsoleState.class);

    private String              method  = "GET";
    private String              path    = "";
    private String              body    = "";
    private Map<String, String> params  = new LinkedHashMap<>();
    private Map<String, String> headers = new LinkedHashMap<>();

    public ConsoleState() {
    }

    static Path file() {
        return Path.of(System.getProperty("user.home"), ".seldetra", "console.json");
    }

    /** The saved form, or an empty one. */
    public static ConsoleState load() {
        ConsoleState state = new ConsoleState();
        Path file = file();
        if(!Files.isRegularFile(file))
            return state;

        try {
            Map<String, String> saved = Json.read(Files.readString(file, StandardCharsets.UTF_8));
            state.set(saved.get("method"), saved.get("path"), pairs(saved.get("params")), pairs(saved.get("headers")), saved.get("body"));
        }catch(Exception e) {
            LOG.log(Level.FINE, "console state unreadable, starting empty: {0}", e.getMessage());
        }
        return state;
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    public String body() {
        return body;
    }

    public Map<String, String> params() {
        return params;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public void set(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
        this.method  = method == null || method.isBlank() ? "GET" : method;
        this.path    = path == null ? "" : path;
        this.params  = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        this.headers = headers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(headers);
        this.body    = body == null ? "" : body;
    }

    /** Writes the form; a failure is logged, never thrown. */
    public void save() {
        String text = "{" + Json.quote("method") + ":" + Json.quote(method)
                + "," + Json.quote("path") + ":" + Json.quote(path)
                + "," + Json.quote("params") + ":" + Json.object(params)
                + "," + Json.quote("headers") + ":" + Json.object(headers)
                + "," + Json.quote("body") + ":" + Json.quote(body) + "}";
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), text, StandardCharsets.UTF_8);
        }catch(Exception e) {
            LOG.log(Level.FINE, "console state not saved: {0}", e.getMessage());
        }
    }

    private static Map<String, String> pairs(String json) throws Json.MalformedJson {
        return json == null ? new LinkedHashMap<>() : Json.read(json);
    }
}
