package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringWriter;
import javax.json.Json;

/**
 * Stands in for the 6.x licence server ({@code license.vendor.example}, {@code POST /api/authenticate}). It always
 * refuses: 403 with {@code {"status":"RES_FAILED","message":...}}, whatever the request, so no 6.x licence check
 * ever passes through it.
 */
final class LicenceServer implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandIn.body(ex);
        StringWriter out = new StringWriter();
        Json.createWriter(out).writeObject(Json.createObjectBuilder()
                .add("status", "RES_FAILED")
                .add("message", "This licence could not be verified. No licence is granted to this machine.")
                .build());
        StandIn.reply(ex, 403, "application/json", out.toString());
    }
}
