package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stands in for the sign-in page of a Fusion pod, which the 6.x URL check ({@code StfwFusionURLUtil.normalizeURL})
 * downloads: {@code GET /} and the application pages ({@code /fscmUI/...}, {@code /hcmUI/...}, {@code /crmUI/...})
 * answer a plain sign-in form whose "forgot password" link names the pod by the host the request came to.
 * Anything else here is 404.
 */
final class SignInPage implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean page = "/".equals(path) || path.startsWith("/fscmUI/") || path.startsWith("/hcmUI/")
                || path.startsWith("/crmUI/");
        if (!page || !"GET".equals(ex.getRequestMethod())) {
            StandIn.reply(ex, 404, "text/plain;charset=UTF-8", "Not found: " + path);
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? StandIn.HOST : FusionDb.escape(host).replace("\"", "&quot;");
        StandIn.reply(ex, 200, "text/html;charset=UTF-8", "<!DOCTYPE html>\n"
                + "<html lang=\"en\">\n<head><title>Sign In</title></head>\n<body>\n"
                + "<h1>Oracle Applications Cloud</h1>\n"
                + "<form method=\"post\" action=\"/oam/server/auth_cred_submit\">\n"
                + "<label>User ID <input name=\"userid\"></label>\n"
                + "<label>Password <input name=\"password\" type=\"password\"></label>\n"
                + "<button type=\"submit\">Sign In</button>\n"
                + "</form>\n"
                + "<p><a href=\"https://" + host + "/fscmUI/faces/ForgotPassword\">Forgot Password</a></p>\n"
                + "</body>\n</html>\n");
    }
}
