package com.seldetra.core.http;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A local web page and its small JSON API, served on the loopback address for as long as the page
 * is open: the query worksheet, the support page and the REST console.
 *
 * <h2>What the page gets</h2>
 *
 * <ul>
 *   <li>{@code GET /} serves the page, {@link #indexAsset()}, a resource beside this class
 *       ({@code com/seldetra/core/http/<name>} on the classpath).</li>
 *   <li>{@code /api/...} is handed to {@link #handle}. Every API call carries the key of this
 *       launch, {@link #token()}, as the header {@value #TOKEN_HEADER} or as the query parameter
 *       {@code token}. {@link #url()} carries it as {@code ?token=}, so the page reads it from its
 *       own address. A call without it is answered 403.</li>
 *   <li>An exception thrown by {@link #handle} is answered 500 with
 *       {@code {"error":"<message>"}}, plus {@code "sqlState"} for an {@link SQLException}, so the
 *       page can show it. A path {@link #handle} does not know is answered 404 the same way.</li>
 * </ul>
 *
 * <h2>When it stops</h2>
 *
 * <p>The server lives as long as its page. The page says it is alive with {@code /api/ping} every
 * {@value #HEARTBEAT_SECONDS} seconds, and says it is going with {@code /api/close} when it is
 * closed ({@code navigator.sendBeacon} on {@code pagehide}). After a close the server waits
 * {@value #CLOSE_GRACE_SECONDS} seconds, so a reload finds it still there, and then stops. Once the
 * page has been seen, {@value #SILENCE_SECONDS} seconds without a word from it also count as
 * closed. {@link #awaitShutdown()} returns when the server has stopped, which is what "Close the
 * window to finish" waits for. That close is empty: an {@code /api/close} with a body is the
 * page's own call, for {@link #handle} (the support page closes a ticket with it).
 */
public abstract class ConsoleServer {

    private static final Logger LOG = FdbcLog.of(ConsoleServer.class);

    /** The header that carries the launch key. */
    public static final String TOKEN_HEADER = "X-FDBC-Token";

    /** How often the page is expected to call {@code /api/ping}. */
    public static final int HEARTBEAT_SECONDS = 15;

    /** How long after {@code /api/close} the server waits for the page to come back. */
    public static final int CLOSE_GRACE_SECONDS = 3;

    /**
     * How long the page may say nothing before it is taken as gone. Generous, because a browser
     * slows the timers of a page in the background to once a minute.
     */
    public static final int SILENCE_SECONDS = 180;

    private final String token = newToken();

    private final CountDownLatch stopped = new CountDownLatch(1);

    private HttpServer server;
    private ExecutorService workers;
    private ScheduledExecutorService watch;

    /** When the page was last heard from, or 0 before it ever was. */
    private volatile long lastSeen;

    /** When the page said it was closing, or 0. */
    private volatile long closing;

    protected ConsoleServer() throws IOException {
    }

    /** The classpath resource, beside this class, that is the page. */
    protected abstract String indexAsset();

    /** What this page is, in words, for the log. */
    protected abstract String description();

    /**
     * Answers one API call.
     *
     * @param path the request path, without the query string, e.g. {@code /api/run}
     * @return false when the path is not one of this page's
     */
    protected abstract boolean handle(String path, HttpExchange exchange) throws Exception;

    /** Binds a free port on the loopback address and starts serving. */
    protected void begin() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        workers = Executors.newCachedThreadPool(daemon("fdbc-console"));
        server.setExecutor(workers);
        server.createContext("/", this::serve);
        server.start();

        watch = Executors.newSingleThreadScheduledExecutor(daemon("fdbc-console-watch"));
        watch.scheduleWithFixedDelay(this::check, 1, 1, TimeUnit.SECONDS);

        LOG.log(Level.FINE, "{0} listening on port {1}",
                new Object[] {description(), server.getAddress().getPort()});
    }

    /** The address to open, key included. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?token=" + token;
    }

    /** Stops serving and releases {@link #awaitShutdown()}. Stopping twice is harmless. */
    public void stop() {
        synchronized (stopped) {
            if (stopped.getCount() == 0) {
                return;
            }
            if (server != null) {
                server.stop(0);
                workers.shutdownNow();
                watch.shutdownNow();
            }
            stopped.countDown();
        }
        LOG.log(Level.FINE, "{0} stopped", description());
    }

    /** Waits until the server has stopped: its page was closed, or {@link #stop()} was called. */
    public void awaitShutdown() throws InterruptedException {
        stopped.await();
    }

    /** The key of this launch, which every API call must carry. */
    protected String token() {
        return token;
    }

    /** Answers with a JSON body. */
    protected void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A query parameter, decoded, or null when the request has none by that name. */
    protected String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The request body, as UTF-8 text. */
    protected String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // --- serving ---------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/") || path.equals("/" + indexAsset())) {
                seen();
                page(exchange);
            } else if (!path.startsWith("/api/")) {
                error(exchange, 404, "Not found: " + path, null);
            } else if (!token.equals(keyOf(exchange))) {
                error(exchange, 403, "This page's key does not match the running " + description()
                        + ". Open the address it was started with.", null);
            } else if (path.equals("/api/close") && !hasBody(exchange)) {
                closing = System.currentTimeMillis();
                json(exchange, 200, "{\"ok\":true}");
            } else {
                seen();
                if (path.equals("/api/ping")) {
                    json(exchange, 200, "{\"ok\":true}");
                } else if (!handle(path, exchange)) {
                    error(exchange, 404, "Not found: " + path, null);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, description() + " failed on " + path, e);
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            try {
                error(exchange, 500, message, e instanceof SQLException s ? s.getSQLState() : null);
            } catch (IOException alreadyAnswered) {
                // The handler had begun its answer; the page sees a broken reply instead.
            }
        } finally {
            exchange.close();
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        try (InputStream in = ConsoleServer.class.getResourceAsStream(indexAsset())) {
            if (in == null) {
                error(exchange, 500, "The " + description() + " page (" + indexAsset()
                        + ") is missing from this build.", null);
                return;
            }
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            send(exchange, 200, "text/html; charset=utf-8", in.readAllBytes());
        }
    }

    private void error(HttpExchange exchange, int status, String message, String sqlState) throws IOException {
        json(exchange, status, "{\"error\":" + Json.quote(message)
                + (sqlState == null ? "" : ",\"sqlState\":" + Json.quote(sqlState)) + "}");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean hasBody(HttpExchange exchange) {
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        return length != null && !length.equals("0");
    }

    private String keyOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        return header != null ? header : param(exchange, "token");
    }

    // --- the page's life -----------------------------------------------------

    private void seen() {
        lastSeen = System.currentTimeMillis();
    }

    /** Once a second: has the page closed, or gone quiet for too long? */
    private void check() {
        long now = System.currentTimeMillis();
        long said = closing;
        if (said > 0 && lastSeen <= said && now - said >= CLOSE_GRACE_SECONDS * 1000L) {
            LOG.log(Level.FINE, "{0}: the page was closed", description());
            stop();
        } else if (lastSeen > 0 && now - lastSeen >= SILENCE_SECONDS * 1000L) {
            LOG.log(Level.FINE, "{0}: nothing heard from the page for {1}s", new Object[] {description(), SILENCE_SECONDS});
            stop();
        }
    }

    private static String newToken() {
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
