package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

/**
 * Stands in for Oracle Fusion REST on a Fusion pod ({@code /fscmRestApi/resources/...}, {@code /hcmRestApi/...}),
 * over the tables of {@link FusionDb}. A resource is one table; its attributes are the table's columns in Fusion's
 * camel case ({@code INVOICE_NUM} is {@code InvoiceNum}); an item is addressed by its primary key (a child's by its
 * key within the parent).
 *
 * <ul>
 * <li>{@code GET <collection>?limit=&offset=&fields=&onlyData=}: {@code items} (each with {@code links}),
 * {@code count}, {@code hasMore}, {@code limit}, {@code offset}, {@code links}; limit 25 unless given, at most 500;</li>
 * <li>{@code GET <collection>/{id}}, {@code GET <collection>/describe},
 * {@code GET <collection>/{id}/child/<child>};</li>
 * <li>{@code POST <collection>} (201 and the item), {@code PATCH <collection>/{id}} or {@code POST} with
 * {@code X-HTTP-Method-Override: PATCH} (200 and the item), {@code DELETE <collection>/{id}} (204).</li>
 * </ul>
 * The version is {@code 11.13.18.05} or {@code latest}. Basic authentication with the Fusion sign-in rule of
 * {@link StandIn}. Errors are plain text with a status of 400 and up.
 */
final class FusionRest implements HttpHandler {

    static final String VERSION = "11.13.18.05";
    static final String COLLECTION = "application/vnd.oracle.adf.resourcecollection+json";
    static final String ITEM = "application/vnd.oracle.adf.resourceitem+json";
    static final String DESCRIPTION = "application/vnd.oracle.adf.description+json";
    private static final String TEXT = "text/plain;charset=UTF-8";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** The pod's resources; {@code docs} names the Oracle documentation page that lists a top-level one. */
    static final Resource[] RESOURCES = {
        new Resource("fscmRestApi", "invoices", "AP_INVOICES_ALL", null, null, "Invoices", "invoice",
                "The invoices resource manages supplier invoices.", "financials/24a/farfa"),
        new Resource("fscmRestApi", "invoiceLines", "AP_INVOICE_LINES_ALL", "invoices", "INVOICE_ID", "Invoice Lines",
                "invoice line", "The invoice lines resource manages the lines of an invoice.", null),
        new Resource("hcmRestApi", "locations", "HR_LOCATIONS_ALL", null, null, "Locations", "location",
                "The locations resource manages the work locations of the enterprise.", "human-resources/24a/farws"),
        new Resource("hcmRestApi", "workers", "PER_PERSONS", null, null, "Workers", "worker",
                "The workers resource manages the personal details of workers.", "human-resources/24a/farws"),
    };

    record Resource(String api, String name, String table, String parent, String parentKey, String title,
            String singular, String description, String docs) {

        Resource parentResource() {
            for (Resource r : RESOURCES) {
                if (r.name.equals(parent) && r.parent == null) {
                    return r;
                }
            }
            return null;
        }

        /** The collection's path; a child's sits under its parent's item {@code parentId}. */
        String collectionPath(String version, String parentId) {
            return parent == null
                    ? "/" + api + "/resources/" + version + "/" + name
                    : parentResource().collectionPath(version, null) + "/" + parentId + "/child/" + name;
        }

        String pageDocs() {
            return parent == null ? docs : parentResource().docs;
        }

        String task() {
            return parent == null ? title : parentResource().title + "/" + title;
        }
    }

    private record Column(String name, String attribute, int type, int size, int scale, boolean nullable, String def) {
    }

    private static final Map<String, List<Column>> COLUMNS = new ConcurrentHashMap<>();

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] user = StandIn.basic(ex);
            if (user == null || !StandIn.signsIn(user[0], user[1])) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Oracle Fusion\"");
                throw new Refusal(401, "Authentication failed. Sign in with your Fusion user name and password.");
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.trim().toUpperCase();
            }
            route(ex, method);
        } catch (Refusal r) {
            StandIn.reply(ex, r.status, TEXT, r.getMessage());
        } catch (SQLException e) {
            StandIn.reply(ex, 400, TEXT, FusionDb.message(e));
        } catch (RuntimeException e) {
            StandIn.reply(ex, 500, TEXT, "The pod failed on this request: " + e);
        }
    }

    private void route(HttpExchange ex, String method) throws Refusal, SQLException, IOException {
        String path = ex.getRequestURI().getPath();
        String[] s = (path.endsWith("/") ? path.substring(1, path.length() - 1) : path.substring(1)).split("/");
        Resource r = s.length >= 4 && "resources".equals(s[1]) && (VERSION.equals(s[2]) || "latest".equals(s[2]))
                ? find(s[0], s[3], null) : null;
        if (r == null) {
            throw new Refusal(404, "The resource " + path + " was not found on this pod.");
        }
        String version = s[2];
        String parentId = null;
        int i = 4;
        while (true) {
            if (i == s.length) {
                if ("GET".equals(method)) {
                    reply(ex, 200, COLLECTION, collection(ex, r, version, parentId));
                } else if ("POST".equals(method)) {
                    JsonObject item = create(r, parentId, json(ex));
                    String id = String.valueOf(item.get(attribute(key(r).name)));
                    String href = base(ex) + r.collectionPath(version, parentId) + "/" + unquote(id);
                    ex.getResponseHeaders().set("Location", href);
                    reply(ex, 201, ITEM, withLinks(r, item, href, version));
                } else {
                    throw notAllowed(method, r);
                }
                return;
            }
            if ("describe".equals(s[i]) && i == s.length - 1 && "GET".equals(method)) {
                reply(ex, 200, DESCRIPTION, describe(ex, r, version, parentId));
                return;
            }
            String id = s[i];
            String href = base(ex) + r.collectionPath(version, parentId) + "/" + id;
            if (i == s.length - 1) {
                JsonObject item;
                if ("GET".equals(method)) {
                    item = read(r, parentId, id);
                } else if ("PATCH".equals(method)) {
                    item = update(r, parentId, id, json(ex));
                } else if ("DELETE".equals(method)) {
                    delete(r, parentId, id);
                    StandIn.reply(ex, 204, null, new byte[0]);
                    return;
                } else {
                    throw notAllowed(method, r);
                }
                reply(ex, 200, ITEM, withLinks(r, fields(ex, r, item), href, version));
                return;
            }
            Resource child = i + 2 < s.length && "child".equals(s[i + 1]) ? find(r.api, s[i + 2], r.name) : null;
            if (child == null) {
                throw new Refusal(404, "The resource " + path + " was not found on this pod.");
            }
            read(r, parentId, id);
            r = child;
            parentId = id;
            i += 3;
        }
    }

    private static Resource find(String api, String name, String parent) {
        for (Resource r : RESOURCES) {
            if (r.api.equals(api) && r.name.equals(name) && (parent == null ? r.parent == null : parent.equals(r.parent))) {
                return r;
            }
        }
        return null;
    }

    // ---- operations ----

    private JsonObjectBuilder collection(HttpExchange ex, Resource r, String version, String parentId)
            throws Refusal, SQLException {
        Map<String, String> q = query(ex);
        int limit = (int) Math.min(500, number(q, "limit", 25));
        long offset = number(q, "offset", 0);
        boolean onlyData = "true".equalsIgnoreCase(q.get("onlyData"));
        String self = base(ex) + r.collectionPath(version, parentId);
        List<Column> columns = columns(r);
        Column key = key(r);
        JsonArrayBuilder items = Json.createArrayBuilder();
        int count = 0;
        boolean more = false;
        try (Connection c = FusionDb.open();
             PreparedStatement p = c.prepareStatement("SELECT * FROM FUSION." + r.table + where(r, false)
                     + " ORDER BY " + key.name + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY")) {
            int n = 1;
            if (r.parentKey != null) {
                p.setString(n++, parentId);
            }
            p.setLong(n++, offset);
            p.setInt(n, limit + 1);
            try (ResultSet row = p.executeQuery()) {
                while (row.next()) {
                    if (count == limit) {
                        more = true;
                        break;
                    }
                    JsonObject item = fields(ex, r, item(row, columns));
                    String href = self + "/" + row.getString(key.name);
                    items.add(onlyData ? Json.createObjectBuilder(item) : withLinks(r, item, href, version));
                    count++;
                }
            }
        }
        JsonObjectBuilder out = Json.createObjectBuilder().add("items", items).add("count", count)
                .add("hasMore", more).add("limit", limit).add("offset", offset);
        if (!onlyData) {
            out.add("links", Json.createArrayBuilder().add(link("self", self, r.name, "collection")));
        }
        return out;
    }

    private JsonObject read(Resource r, String parentId, String id) throws Refusal, SQLException {
        try (Connection c = FusionDb.open();
             PreparedStatement p = c.prepareStatement("SELECT * FROM FUSION." + r.table + where(r, true))) {
            bindKey(p, r, parentId, id, 1);
            try (ResultSet row = p.executeQuery()) {
                if (!row.next()) {
                    throw new Refusal(404, "There is no " + r.singular + " " + id + " in " + r.name + ".");
                }
                return item(row, columns(r));
            }
        } catch (SQLException e) {
            if ("22018".equals(e.getSQLState())) {
                throw new Refusal(404, "There is no " + r.singular + " " + id + " in " + r.name + ".");
            }
            throw e;
        }
    }

    private JsonObject create(Resource r, String parentId, JsonObject body) throws Refusal, SQLException {
        Column key = key(r);
        Map<Column, Object> values = values(r, body, null, parentId);
        try (Connection c = FusionDb.open()) {
            if (r.parentKey != null) {
                values.put(column(r, r.parentKey), parentId);
            }
            if (!values.containsKey(key)) {
                try (PreparedStatement p = c.prepareStatement("SELECT COALESCE(MAX(" + key.name + "), 0) + 1 FROM FUSION."
                        + r.table + (r.parentKey == null ? "" : " WHERE " + r.parentKey + " = ?"))) {
                    if (r.parentKey != null) {
                        p.setString(1, parentId);
                    }
                    try (ResultSet next = p.executeQuery()) {
                        next.next();
                        values.put(key, next.getBigDecimal(1));
                    }
                }
            }
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Column col : values.keySet()) {
                names.append(names.length() == 0 ? "" : ", ").append(col.name);
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO FUSION." + r.table + " (" + names + ") VALUES (" + marks + ")")) {
                bind(p, values);
                p.executeUpdate();
            }
        }
        return read(r, parentId, String.valueOf(values.get(key)));
    }

    private JsonObject update(Resource r, String parentId, String id, JsonObject body) throws Refusal, SQLException {
        read(r, parentId, id);
        Map<Column, Object> values = values(r, body, id, parentId);
        if (!values.isEmpty()) {
            StringBuilder set = new StringBuilder();
            for (Column col : values.keySet()) {
                set.append(set.length() == 0 ? "" : ", ").append(col.name).append(" = ?");
            }
            try (Connection c = FusionDb.open();
                 PreparedStatement p = c.prepareStatement("UPDATE FUSION." + r.table + " SET " + set + where(r, true))) {
                bindKey(p, r, parentId, id, bind(p, values));
                p.executeUpdate();
            }
        }
        return read(r, parentId, id);
    }

    private void delete(Resource r, String parentId, String id) throws Refusal, SQLException {
        read(r, parentId, id);
        try (Connection c = FusionDb.open();
             PreparedStatement p = c.prepareStatement("DELETE FROM FUSION." + r.table + where(r, true))) {
            bindKey(p, r, parentId, id, 1);
            p.executeUpdate();
        }
    }

    private JsonObjectBuilder describe(HttpExchange ex, Resource r, String version, String parentId)
            throws SQLException {
        Column key = key(r);
        JsonArrayBuilder attributes = Json.createArrayBuilder();
        for (Column col : columns(r)) {
            boolean fixed = col == key || col.name.equals(r.parentKey);
            JsonObjectBuilder a = Json.createObjectBuilder().add("name", col.attribute).add("type", type(col))
                    .add("updatable", !fixed).add("mandatory", !col.nullable && col.def == null && !fixed)
                    .add("queryable", true).add("allowChanges", fixed ? "never" : "always")
                    .add("precision", col.size).add("title", title(col.name));
            if (col.def == null) {
                attributes.add(a.addNull("defaultValue"));
            } else {
                attributes.add(a.add("defaultValue", unquote(col.def)));
            }
        }
        String href = base(ex) + r.collectionPath(version, parentId == null ? "{id}" : parentId) + "/describe";
        JsonObjectBuilder resource = Json.createObjectBuilder().add("discrColumnType", false).add("title", r.title)
                .add("titlePlural", r.title).add("attributes", attributes)
                .add("links", Json.createArrayBuilder().add(link("self", href, "self", "describe")));
        return Json.createObjectBuilder().add("Resources", Json.createObjectBuilder().add(r.name, resource));
    }

    // ---- rows and attributes ----

    private static JsonObject item(ResultSet row, List<Column> columns) throws SQLException {
        JsonObjectBuilder item = Json.createObjectBuilder();
        for (Column col : columns) {
            if (col.type == Types.TIMESTAMP) {
                LocalDateTime t = row.getObject(col.name, LocalDateTime.class);
                if (t == null) {
                    item.addNull(col.attribute);
                } else {
                    item.add(col.attribute, col.scale == 0 && "date".equals(type(col))
                            ? t.toLocalDate().toString() : t.atOffset(ZoneOffset.UTC).format(DATE_TIME));
                }
            } else if (col.type == Types.NUMERIC || col.type == Types.DECIMAL) {
                BigDecimal n = row.getBigDecimal(col.name);
                if (n == null) {
                    item.addNull(col.attribute);
                } else {
                    n = n.stripTrailingZeros();
                    item.add(col.attribute, n.scale() < 0 ? n.setScale(0) : n);
                }
            } else {
                String v = row.getString(col.name);
                if (v == null) {
                    item.addNull(col.attribute);
                } else {
                    item.add(col.attribute, v);
                }
            }
        }
        return item.build();
    }

    /** The item cut to the attributes {@code fields} names, if it names any. */
    private static JsonObject fields(HttpExchange ex, Resource r, JsonObject item) throws Refusal, SQLException {
        String fields = query(ex).get("fields");
        if (fields == null || fields.isBlank()) {
            return item;
        }
        JsonObjectBuilder cut = Json.createObjectBuilder();
        for (String f : fields.split(",")) {
            String name = f.trim();
            if (!item.containsKey(name)) {
                throw new Refusal(400, "URL request parameter fields with value " + fields
                        + " is not valid: " + name + " is not an attribute of " + r.name + ".");
            }
            cut.add(name, item.get(name));
        }
        return cut.build();
    }

    /** The body's attributes as columns and values; the key and the parent's key may not change. */
    private static Map<Column, Object> values(Resource r, JsonObject body, String id, String parentId)
            throws Refusal, SQLException {
        Map<Column, Object> values = new LinkedHashMap<>();
        Column key = key(r);
        for (Map.Entry<String, JsonValue> e : body.entrySet()) {
            Column col = null;
            for (Column c : columns(r)) {
                if (c.attribute.equals(e.getKey())) {
                    col = c;
                }
            }
            if (col == null) {
                throw new Refusal(400, "The attribute " + e.getKey() + " is not found in resource " + r.name + ".");
            }
            JsonValue v = e.getValue();
            Object value = v instanceof JsonString ? ((JsonString) v).getString()
                    : v instanceof JsonNumber ? ((JsonNumber) v).bigDecimalValue()
                    : v == JsonValue.TRUE ? "Y" : v == JsonValue.FALSE ? "N" : v == JsonValue.NULL ? null : v.toString();
            String fixed = col == key ? id : col.name.equals(r.parentKey) ? parentId : null;
            if (fixed != null && !fixed.equals(String.valueOf(value))) {
                throw new Refusal(400, "Attribute " + col.attribute + " in " + r.title + " is read only.");
            }
            if (fixed == null) {
                values.put(col, value);
            }
        }
        return values;
    }

    private static int bind(PreparedStatement p, Map<Column, Object> values) throws SQLException {
        int n = 1;
        for (Object v : values.values()) {
            p.setObject(n++, v);
        }
        return n;
    }

    private static String where(Resource r, boolean byKey) throws SQLException {
        List<String> terms = new ArrayList<>();
        if (r.parentKey != null) {
            terms.add(r.parentKey + " = ?");
        }
        if (byKey) {
            terms.add(key(r).name + " = ?");
        }
        return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
    }

    private static void bindKey(PreparedStatement p, Resource r, String parentId, String id, int from) throws SQLException {
        if (r.parentKey != null) {
            p.setString(from++, parentId);
        }
        p.setString(from, id);
    }

    /** The table's columns, read once from the database's own metadata. */
    private static List<Column> columns(Resource r) throws SQLException {
        List<Column> known = COLUMNS.get(r.table);
        if (known != null) {
            return known;
        }
        List<Column> columns = new ArrayList<>();
        try (Connection c = FusionDb.open();
             ResultSet m = c.getMetaData().getColumns(null, "FUSION", r.table, null)) {
            while (m.next()) {
                String name = m.getString("COLUMN_NAME");
                columns.add(new Column(name, attribute(name), m.getInt("DATA_TYPE"), m.getInt("COLUMN_SIZE"),
                        m.getInt("DECIMAL_DIGITS"), m.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
                        m.getString("COLUMN_DEF")));
            }
        }
        COLUMNS.put(r.table, columns);
        return columns;
    }

    /** The item key: the primary key column that is not the parent's key. */
    private static Column key(Resource r) throws SQLException {
        try (Connection c = FusionDb.open(); ResultSet pk = c.getMetaData().getPrimaryKeys(null, "FUSION", r.table)) {
            while (pk.next()) {
                String name = pk.getString("COLUMN_NAME");
                if (!name.equals(r.parentKey)) {
                    return column(r, name);
                }
            }
        }
        throw new SQLException("table " + r.table + " has no primary key");
    }

    private static Column column(Resource r, String name) throws SQLException {
        for (Column c : columns(r)) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        throw new SQLException("no column " + name + " in " + r.table);
    }

    /** INVOICE_NUM as Fusion names attributes: InvoiceNum. */
    static String attribute(String column) {
        StringBuilder b = new StringBuilder();
        for (String word : column.toLowerCase().split("_")) {
            if (!word.isEmpty()) {
                b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return b.toString();
    }

    private static String title(String column) {
        String a = attribute(column);
        return a.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").replaceAll("(?<=[A-Za-z])(?=[0-9])", " ");
    }

    private static String type(Column col) {
        switch (col.type) {
            case Types.TIMESTAMP:
                return col.scale == 0 ? "date" : "datetime";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return col.scale == 0 && col.size <= 18 ? "integer" : "number";
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
                return "integer";
            case Types.BOOLEAN:
                return "boolean";
            default:
                return "string";
        }
    }

    // ---- JSON and HTTP ----

    private static JsonObjectBuilder withLinks(Resource r, JsonObject item, String href, String version) {
        JsonArrayBuilder links = Json.createArrayBuilder()
                .add(link("self", href, r.name, "item"))
                .add(link("canonical", href.replace("/" + version + "/", "/" + VERSION + "/"), r.name, "item"));
        for (Resource child : RESOURCES) {
            if (r.name.equals(child.parent)) {
                links.add(link("child", href + "/child/" + child.name, child.name, "collection"));
            }
        }
        return Json.createObjectBuilder(item).add("links", links);
    }

    private static JsonObjectBuilder link(String rel, String href, String name, String kind) {
        return Json.createObjectBuilder().add("rel", rel).add("href", href).add("name", name).add("kind", kind);
    }

    private static JsonObject json(HttpExchange ex) throws IOException, Refusal {
        String body = StandIn.body(ex);
        try {
            return body.isBlank() ? JsonValue.EMPTY_JSON_OBJECT : Json.createReader(new StringReader(body)).readObject();
        } catch (JsonParsingException | IllegalStateException e) {
            throw new Refusal(400, "The request body is not a JSON object: " + e.getMessage());
        }
    }

    private static void reply(HttpExchange ex, int status, String type, JsonObjectBuilder json) throws IOException {
        StringWriter out = new StringWriter();
        Json.createWriter(out).writeObject(json.build());
        StandIn.reply(ex, status, type, out.toString());
    }

    private static Map<String, String> query(HttpExchange ex) throws Refusal {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!List.of("limit", "offset", "fields", "onlyData").contains(name)) {
                throw new Refusal(400, "The query parameter " + name + " is not supported by this pod.");
            }
            q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long number(Map<String, String> q, String name, long fallback) throws Refusal {
        String v = q.get(name);
        try {
            long n = v == null ? fallback : Long.parseLong(v.trim());
            if (n < 0 || ("limit".equals(name) && n == 0)) {
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new Refusal(400, "URL request parameter " + name + " with value " + v + " is not valid.");
        }
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "https://" + (host == null ? StandIn.HOST : host);
    }

    private static Refusal notAllowed(String method, Resource r) {
        return new Refusal(405, "Method " + method + " is not allowed here on resource " + r.name + ".");
    }

    private static String unquote(String s) {
        return s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""))
                ? s.substring(1, s.length() - 1) : s;
    }
}
