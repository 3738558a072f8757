package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;

/**
 * Stands in for the Fusion DB Connect 7.0 service ({@code gateway.service.example}). Every call is a POST of a JSON
 * body; a refusal is {@code {"error":..., "message":...}}.
 * <ul>
 * <li>{@code /api/activate}, {@code /api/upgrade}: always 403 {@code activation_refused}; {@code /api/refresh}:
 * always 400 {@code invalid_token}. No token is ever issued.</li>
 * <li>{@code /api/accounts}, {@code /api/support/...}, {@code /api/library/sync}, {@code /api/history}: 403
 * {@code tier_not_entitled} unless the body's {@code token} was entitled by {@link StandIn#entitle(String)} (a
 * test's own in-process call). An entitled call goes to the {@link Service} registered for its path in
 * {@link #SERVICES} ({@link SupportDesk}, {@link Library}); with none registered it answers 501.</li>
 * </ul>
 */
final class Gateway implements HttpHandler {

    /** What an entitled call to one path does: the body in, the status and JSON answer out. */
    interface Service {
        Reply call(JsonObject body);
    }

    record Reply(int status, JsonObject body) {
    }

    /** The behaviour behind the entitlement gate, by path (e.g. "/api/support/balance"), as SupportDesk and Library register it. */
    static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();

    private static final Set<String> ENTITLED = ConcurrentHashMap.newKeySet();
    private static final List<String> GATED = List.of("/api/accounts", "/api/support/", "/api/library/sync", "/api/history");

    static void entitle(String token) {
        ENTITLED.add(token);
    }

    static void clear() {
        ENTITLED.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String text = StandIn.body(ex);
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, error("method_not_allowed", "This service takes POST."));
            return;
        }
        JsonObject body;
        try {
            body = Json.createReader(new StringReader(text)).readObject();
        } catch (JsonException | IllegalStateException e) {
            send(ex, 400, error("malformed_request", "The request is not a JSON object."));
            return;
        }
        switch (path) {
            case "/api/activate":
            case "/api/upgrade":
                send(ex, 403, error("activation_refused",
                        "This subscription could not be activated. No licence has been issued for this machine."));
                return;
            case "/api/refresh":
                send(ex, 400, error("invalid_token", "This licence is not recognised. It cannot be renewed."));
                return;
            default:
                break;
        }
        if (GATED.stream().noneMatch(g -> g.endsWith("/") ? path.startsWith(g) : path.equals(g))) {
            send(ex, 404, error("not_found", "There is no service at " + path + "."));
            return;
        }
        String token = body.getString("token", null);
        if (token == null || !ENTITLED.contains(token)) {
            send(ex, 403, error("tier_not_entitled", "Your licence does not include this service."));
            return;
        }
        Service service = SERVICES.get(path);
        if (service == null) {
            send(ex, 501, error("not_implemented", "The stand-in does not provide " + path + " yet."));
            return;
        }
        Reply reply;
        try {
            reply = service.call(body);
        } catch (RuntimeException e) {
            reply = new Reply(500, error("internal_error", "The service failed on this request: " + e));
        }
        send(ex, reply.status(), reply.body());
    }

    static JsonObject error(String error, String message) {
        return Json.createObjectBuilder().add("error", error).add("message", message).build();
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        StringWriter out = new StringWriter();
        Json.createWriter(out).writeObject(json);
        StandIn.reply(ex, status, "application/json", out.toString());
    }
}
