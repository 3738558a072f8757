package com.seldetra.core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.util.Json;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The page protocol the three local pages rest on: the key, the error shape, and stopping when the page closes. */
class ConsoleServerTest {

    /** A page whose API echoes a parameter and the body, and fails on request. */
    static final class Probe extends ConsoleServer {
        Probe() throws IOException {
            begin();
        }

        @Override protected String indexAsset() { return "probe.html"; }
        @Override protected String description() { return "probe"; }

        @Override
        protected boolean handle(String path, HttpExchange ex) throws Exception {
            switch (path) {
                case "/api/echo" -> json(ex, 200, "{\"q\":" + Json.quote(param(ex, "q")) + ",\"body\":" + Json.quote(read(ex)) + "}");
                case "/api/fail" -> throw new SQLException("FDBC-6020: not in your licence", "28000");
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static HttpResponse<String> call(String url, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url));
        if (body != null) r.POST(HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theApiNeedsTheLaunchKeyAndAFailureComesBackAsJson() throws Exception {
        Probe p = new Probe();
        try {
            String base = p.url().substring(0, p.url().indexOf("/?token="));
            String key = p.token();

            assertTrue(call(p.url(), null).body().contains("<title>probe</title>"));
            assertEquals(403, call(base + "/api/echo", null).statusCode());

            HttpResponse<String> echo = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/echo?q=a%20b"))
                    .header(ConsoleServer.TOKEN_HEADER, key).POST(HttpRequest.BodyPublishers.ofString("é")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("{\"q\":\"a b\",\"body\":\"é\"}", echo.body());

            HttpResponse<String> fail = call(base + "/api/fail?token=" + key, null);
            assertEquals(500, fail.statusCode());
            assertEquals("{\"error\":\"FDBC-6020: not in your licence\",\"sqlState\":\"28000\"}", fail.body());
            assertEquals(404, call(base + "/api/nothing?token=" + key, null).statusCode());
        } finally {
            p.stop();
        }
    }

    @Test
    void itStopsWhenItsPageIsClosedButNotOnAReload() throws Exception {
        Probe p = new Probe();
        String api = p.url().substring(0, p.url().indexOf("/?token=")) + "/api/";
        CompletableFuture<Void> finished = CompletableFuture.runAsync(() -> {
            try {
                p.awaitShutdown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        call(api + "close?token=" + p.token(), "");
        call(p.url(), null);
        Thread.sleep((ConsoleServer.CLOSE_GRACE_SECONDS + 1) * 1000L);
        assertEquals(200, call(api + "ping?token=" + p.token(), null).statusCode(), "a reload keeps it running");

        call(api + "close?token=" + p.token(), "");
        finished.get(ConsoleServer.CLOSE_GRACE_SECONDS + 5, TimeUnit.SECONDS);
    }
}
