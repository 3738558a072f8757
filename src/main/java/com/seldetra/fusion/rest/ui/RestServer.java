/*
 * HTTP endpoints behind a browser version of the REST console, plugged into ConsoleServer through
 * indexAsset, description and handle. /api/state answers with the host, user, the server's token,
 * the saved ConsoleState, a read-only flag and the allowed methods. /api/send parses the page's
 * JSON request and refuses modifying methods when writes are not allowed. It then runs
 * RestClient.send, saves the form state and returns the exchange as JSON. Both responses are
 * assembled by hand with Json.quote and Json.object and written with status 200.
 */
package com.seldetra.fusion.rest.ui;

import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.util.Json;
import com.seldetra.fusion.rest.ConsoleState;
import com.seldetra.fusion.rest.RestClient;
import com.seldetra.fusion.rest.RestEntitlement;
import com.seldetra.fusion.rest.RestExchange;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Web-консоль REST: те же запросы, что и в Swing-окне, но в браузере.
 *
 * <ul>
 *   <li>{@code /api/state} — host, user, токен, сохранённое состояние формы,
 *       признак «только чтение» и разрешённые методы.</li>
 *   <li>{@code /api/send} — выполняет запрос через {@link RestClient},
 *       сохраняет состояние формы и возвращает {@link RestExchange} в JSON.
 *       Изменяющие методы без права на запись отклоняются.</li>
 * </ul>
 */
public final class RestServer extends ConsoleServer {

    private final RestClient client;

    /**
     * Private, so instances come only from start, which calls begin after the client field is set.
     */
    private RestServer(RestClient client) throws IOException {
        this.client = client;
    }

    /** Создаёт сервер и запускает его. */
    public static RestServer start(RestClient client) throws IOException {
        RestServer server = new RestServer(client);
        server.begin();
        return server;
    }

    @Override
    protected String indexAsset() {
        return "console.html";
    }

    @Override
    protected String description() {
        return "REST console";
    }

    @Override
    protected boolean handle(String path, HttpExchange exchange) throws Exception {
        // Returns true when the path was served here; any other path yields false and is left to
        // the caller.
        switch (path) {
            case "/api/state": state(exchange);
                return true;
            case "/api/send":  send(exchange);
                return true;
            default:
                return false;
        }
    }

    private void state(HttpExchange exchange) throws IOException {
        ConsoleState state = ConsoleState.load();

        // readOnly is the negation of RestEntitlement.allowsWrites() and is written as a bare JSON
        // boolean; strings go through Json.quote and the params and headers maps through
        // Json.object.
        StringBuilder out = new StringBuilder(512)
                .append('{')
                .append(Json.quote("host")).append(':').append(Json.quote(client.host())).append(',')
                .append(Json.quote("user")).append(':').append(Json.quote(client.user())).append(',')
                .append(Json.quote("token")).append(':').append(Json.quote(token())).append(',')
                .append(Json.quote("method")).append(':').append(Json.quote(state.method())).append(',')
                .append(Json.quote("path")).append(':').append(Json.quote(state.path())).append(',')
                .append(Json.quote("body")).append(':').append(Json.quote(state.body())).append(',')
                .append(Json.quote("params")).append(':').append(Json.object(state.params())).append(',')
                .append(Json.quote("headers")).append(':').append(Json.object(state.headers())).append(',')
                .append(Json.quote("readOnly")).append(':').append(!RestEntitlement.allowsWrites()).append(',')
                .append(Json.quote("methods")).append(":[");
        String[] methods = RestEntitlement.allowedMethods();
        // A comma is written only before the second and later items, so no methods give [] and one
        // method gives ["GET"].
        for (int i = 0; i < methods.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(Json.quote(methods[i]));
        }
        out.append("]}");

        json(exchange, 200, out.toString());
    }

    private void send(HttpExchange exchange) throws Exception {
        Map<String, Object> body = Json.read(read(exchange));

        // Each field, when present, must be a JSON string because the value is cast to String;
        // absent fields default to GET, an empty path and an empty body.
        String method = (String) body.getOrDefault("method", "GET");
        String path = (String) body.getOrDefault("path", "");
        String data = (String) body.getOrDefault("body", "");

        // Изменяющие методы — только при праве на запись.
        if (RestClient.modifies(method) && !RestEntitlement.allowsWrites()) {
            // Thrown before any request or state save, so a refused write leaves the saved form
            // untouched; the method is upper-cased only for the refusal.
            throw RestEntitlement.methodRefusal(method.toUpperCase(java.util.Locale.ROOT));
        }

        // params and headers arrive as strings holding JSON object text and are parsed a second
        // time by pairs; a missing field gives an empty map.
        Map<String, String> params = pairs((String) body.get("params"));
        Map<String, String> headers = pairs((String) body.get("headers"));

        RestExchange r = client.send(method, path, params, headers, data);

        // Сохраняем состояние формы так же, как Swing-консоль.
        ConsoleState state = ConsoleState.load();
        // Reached only after client.send returns, so a send that throws does not update the saved
        // form.
        state.set(method, path, params, headers, data);
        state.save();

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("method", r.method());
        out.put("url", r.url());
        out.put("statusMessage", r.statusMessage());
        out.put("body", r.body());
        // A null failure becomes an empty string because every value in out is later cast to
        // String and quoted.
        out.put("failure", r.failure() == null ? "" : r.failure());
        // Тот же cURL, что копирует Swing-консоль.
        out.put("curl", client.toCurl(method, path, params, headers, data));

        // status, elapsedMs, ok and failed are written as raw JSON numbers and booleans; the loop
        // then adds the string fields in insertion order, each followed by a comma that
        // responseHeaders completes.
        StringBuilder json = new StringBuilder(1024)
                .append('{')
                .append(Json.quote("status")).append(':').append(r.status()).append(',')
                .append(Json.quote("elapsedMs")).append(':').append(r.elapsedMs()).append(',')
                .append(Json.quote("ok")).append(':').append(r.succeeded()).append(',')
                .append(Json.quote("failed")).append(':').append(r.failed()).append(',');
        for (Map.Entry<String, Object> e : out.entrySet()) {
            json.append(Json.quote(e.getKey())).append(':').append(Json.quote((String) e.getValue())).append(',');
        }
        json.append(Json.quote("responseHeaders")).append(':')
                .append(Json.object(r.responseHeaders())).append('}');
        json(exchange, 200, json.toString());
    }

    /**
     * Пары «имя — значение», присланные страницей JSON-объектом (в том же виде,
     * что и в {@code /api/state}); строки без имени пропускаются.
     */
    private static Map<String, String> pairs(String json) throws Json.MalformedJson {
        Map<String, String> out = new LinkedHashMap<>();
        if (json == null || json.isBlank()) {
            return out;
        }
        Map<String, String> sent = Json.read(json);
        for (Map.Entry<String, String> e : sent.entrySet()) {
            if (!e.getKey().isBlank()) {
                // Blank names are dropped, names are trimmed and null values become empty strings,
                // so {" a ":"1","":"x"} gives {a=1}.
                out.put(e.getKey().trim(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return out;
    }
}
