package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for Oracle's documentation site (docs.oracle.com): the six "All REST Endpoints" pages that
 * {@code ReadFusionEndpoints} reads ({@code /en/cloud/saas/<book>/rest-endpoints.html}), each listing the stand-in
 * pod's resources of that book in the line layout that reader scans: a {@code <section>} line; per resource
 * ("task") a {@code panel-heading} line, a {@code panel-body} line followed by the description line, then one
 * {@code <dt>} line per endpoint holding its name, {@code Method:} and {@code Path:}, and a {@code </dl>} line.
 */
final class OracleDocs implements HttpHandler {

    /** The books ReadFusionEndpoints names. */
    private static final List<String> BOOKS = List.of("financials/24a/farfa", "human-resources/24a/farws",
            "supply-chain-and-manufacturing/24a/fasrp", "sales/faaps", "procurement/24a/fapra",
            "project-management/24a/fapap");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String book = path.startsWith("/en/cloud/saas/") && path.endsWith("/rest-endpoints.html")
                ? path.substring("/en/cloud/saas/".length(), path.length() - "/rest-endpoints.html".length()) : null;
        if (!"GET".equals(ex.getRequestMethod()) || !BOOKS.contains(book)) {
            StandIn.reply(ex, 404, "text/html;charset=UTF-8",
                    "<!DOCTYPE html>\n<html><body><h1>Page not found</h1></body></html>\n");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<title>All REST Endpoints</title>\n"
                + "</head>\n<body>\n<section>\n<h1>All REST Endpoints</h1>\n");
        for (FusionRest.Resource r : FusionRest.RESOURCES) {
            if (!book.equals(r.pageDocs())) {
                continue;
            }
            String item = "{" + r.name() + "UniqID}";
            String collection = r.collectionPath(FusionRest.VERSION,
                    r.parent() == null ? null : "{" + r.parent() + "UniqID}");
            String one = article(r.singular());
            String slug = r.task().toLowerCase().replaceAll("[^a-z0-9]+", "-");
            html.append("<div class=\"panel-heading\">").append(r.task()).append("</div>\n")
                    .append("<div class=\"panel-body\">\n")
                    .append("<div>").append(r.description()).append("</div>\n")
                    .append("</div>\n<dl>\n")
                    .append(endpoint(slug + "-get", "Get all " + r.title().toLowerCase(), "GET", collection))
                    .append(endpoint(slug + "-post", "Create " + one, "POST", collection))
                    .append(endpoint(slug + "-item-get", "Get " + one, "GET", collection + "/" + item))
                    .append(endpoint(slug + "-item-patch", "Update " + one, "PATCH", collection + "/" + item))
                    .append(endpoint(slug + "-item-delete", "Delete " + one, "DELETE", collection + "/" + item))
                    .append("</dl>\n");
        }
        html.append("</section>\n</body>\n</html>\n");
        StandIn.reply(ex, 200, "text/html;charset=UTF-8", html.toString());
    }

    private static String endpoint(String page, String name, String method, String path) {
        return "<dt><a href=\"op-" + page + ".html\">" + name + "</a></dt><dd>Method: <code>" + method
                + "</code></dd><dd>Path: <code>" + path + "</code></dd>\n";
    }

    private static String article(String noun) {
        return ("aeiou".indexOf(noun.charAt(0)) >= 0 ? "an " : "a ") + noun;
    }
}
