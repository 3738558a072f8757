/*
 * Serves a local query worksheet over HTTP on top of ConsoleServer: handle routes five API paths
 * to their methods and returns false for any other path. Every JDBC call on the single shared
 * connection happens inside synchronized(connection), so catalog lookups and statement runs take
 * turns. The running field carries the statement of the run in progress across to cancel, which
 * reads it without taking that lock. start constructs and then calls begin; stop calls super.stop
 * and then closes the connection. Every reply is JSON assembled by hand with Json.quote.
 */
package com.seldetra.worksheet;

import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.sql.Statements;
import com.seldetra.core.util.Json;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The query worksheet server: a local web page backed by one connection, with endpoints for
 * the object tree, column lists, running statements and cancelling them.
 */
public final class WorksheetServer extends ConsoleServer {

    /**
     * Default page size in rows; meta reports it as maxRows, and run uses it when the request
     * gives no maxRows or one that does not parse.
     */
    static final int DEFAULT_MAX_ROWS = 500;
    /** The ceiling the browser may raise a page to. */
    static final int LIMIT_MAX_ROWS = 50_000;
    /** Objects returned per page of the tree. */
    static final int MAX_OBJECTS = 300;

    /** The schemas the tree offers. */
    static final List<String> SCHEMAS =
            List.of("FUSION", "FUSION_DYNAMIC", "FUSION_GRC", "FUSION_SEED", "FUSION_SETUP");

    /**
     * The only connection every endpoint uses; it also serves as the lock for all JDBC work, and
     * stop closes it.
     */
    private final Connection connection;
    private final String host;
    private final String user;
    private final String opening;

    /** The statement behind the current request, held so Cancel can reach it. */
    private volatile Statement running;

    private WorksheetServer(Connection connection, String host, String user, String opening)
            throws java.io.IOException {
        this.connection = connection;
        this.host = host;
        this.user = user;
        // A null opening is stored as empty text.
        this.opening = opening == null ? "" : opening;
    }

    /**
     * The constructor only stores fields; begin runs afterwards, and an IOException from either
     * reaches WorksheetCommand.start, which wraps it in an SQLException.
     */
    public static WorksheetServer start(Connection connection, String host, String user, String opening)
            throws java.io.IOException {
        WorksheetServer server = new WorksheetServer(connection, host, user, opening);
        server.begin();
        return server;
    }

    @Override
    protected String indexAsset() {
        return "worksheet.html";
    }

    @Override
    protected String description() {
        return "query worksheet";
    }

    @Override
    protected boolean handle(String path, HttpExchange exchange) throws Exception {
        // Returns true once one of these endpoints has written its reply; exceptions from them
        // propagate out of handle.
        switch (path) {
            case "/api/meta" -> meta(exchange);
            case "/api/objects" -> objects(exchange);
            case "/api/columns" -> columns(exchange);
            case "/api/run" -> run(exchange);
            case "/api/cancel" -> cancel(exchange);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void meta(HttpExchange exchange) throws Exception {
        // Row-limited license tiers report a row limit of 200; otherwise 0.
        License license = LicenseManager.current();
        // The row limit is only reported to the browser here; run bounds results by maxRows alone.
        // Without a license the limit is 0 and the tier reads NONE.
        int rowLimit = license != null && license.effectiveTier(Instant.now()).isRowLimited() ? 200 : 0;

        StringBuilder b = new StringBuilder(512).append('{')
                .append(Json.quote("host")).append(':').append(Json.quote(host)).append(',')
                .append(Json.quote("user")).append(':').append(Json.quote(user)).append(',')
                .append(Json.quote("opening")).append(':').append(Json.quote(opening)).append(',')
                .append(Json.quote("maxRows")).append(':').append(DEFAULT_MAX_ROWS).append(',')
                .append(Json.quote("maxObjects")).append(':').append(MAX_OBJECTS).append(',')
                .append(Json.quote("tier")).append(':')
                .append(Json.quote(license == null ? "NONE" : license.effectiveTier(Instant.now()).name())).append(',')
                .append(Json.quote("rowLimit")).append(':').append(rowLimit).append(',')
                .append(Json.quote("schemas")).append(':').append(array(SCHEMAS)).append(',')
                .append(Json.quote("preferred")).append(':').append(Json.quote(SCHEMAS.get(0)))
                .append('}');
        json(exchange, 200, b.toString());
    }

    /** The tree's source: catalog rows, and nothing else. */
    private void objects(HttpExchange exchange) throws Exception {
        // The schema goes to getTables as a pattern; under JDBC a null schema does not narrow the
        // search.
        String schema = param(exchange, "schema");
        String like = param(exchange, "like");
        // A missing, unparseable or negative offset becomes 0.
        int offset = Math.max(0, number(param(exchange, "offset"), 0));
        // Blank input matches everything; otherwise the text is upper-cased and wrapped, so
        // "gl*bal" becomes "%GL%BAL%". An underscore stays a one-character wildcard.
        String pattern = like == null || like.isBlank() ? "%"
                : "%" + like.trim().toUpperCase(Locale.ROOT).replace('*', '%') + "%";

        String[] types = {"TABLE", "VIEW", "SYNONYM"};
        StringBuilder list = new StringBuilder(8192).append('[');
        int count = 0;
        boolean more = false;
        // The lock is held for the whole scan, so no statement runs on the connection while the
        // catalog cursor is open.
        synchronized (connection) {
            try (ResultSet rows = connection.getMetaData().getTables(null, schema, pattern, types)) {
                // Skip the rows of earlier pages.
                int skipped = 0;
                // Pages by skipping rows, so each request rescans from the start and the cost
                // grows with offset.
                while (skipped < offset && rows.next()) {
                    skipped++;
                }
                while (rows.next()) {
                    // At most MAX_OBJECTS + 1 rows are read: the extra one sets more and is not
                    // listed. With 650 matches, offset 300 lists 300 with more true, and offset
                    // 600 lists 50 with more false.
                    if (count == MAX_OBJECTS) {
                        more = true;
                        break;
                    }
                    if (count > 0) {
                        list.append(',');
                    }
                    list.append('{').append(Json.quote("name")).append(':')
                            .append(Json.quote(rows.getString("TABLE_NAME"))).append(',')
                            .append(Json.quote("type")).append(':')
                            .append(Json.quote(rows.getString("TABLE_TYPE"))).append('}');
                    count++;
                }
            }
        }
        list.append(']');

        // The offset echoed back is the clamped one.
        String out = "{" + Json.quote("objects") + ":" + list + ","
                + Json.quote("more") + ":" + more + ","
                + Json.quote("offset") + ":" + offset + ","
                + Json.quote("count") + ":" + count + "}";
        json(exchange, 200, out);
    }

    private void columns(HttpExchange exchange) throws Exception {
        String schema = param(exchange, "schema");
        String table = param(exchange, "table");
        StringBuilder list = new StringBuilder(1024).append('[');
        boolean first = true;
        synchronized (connection) {
            // The table name is also a pattern, so a name holding _ or % can match other tables'
            // columns.
            try (ResultSet rs = connection.getMetaData().getColumns(null, schema, table, "%")) {
                while (rs.next()) {
                    if (!first) {
                        list.append(',');
                    }
                    first = false;
                    // nullable is true only for "YES"; "NO" and an empty (unknown) value both give
                    // false.
                    list.append('{').append(Json.quote("name")).append(':')
                            .append(Json.quote(rs.getString("COLUMN_NAME"))).append(',')
                            .append(Json.quote("type")).append(':')
                            .append(Json.quote(rs.getString("TYPE_NAME"))).append(',')
                            .append(Json.quote("nullable")).append(':')
                            .append("YES".equals(rs.getString("IS_NULLABLE"))).append('}');
                }
            }
        }
        list.append(']');
        json(exchange, 200, list.toString());
    }

    private void run(HttpExchange exchange) throws Exception {
        String body = read(exchange);
        Map<String, Object> request = Json.read(body);
        // cursor and maxRows are expected as strings in the JSON body.
        String sql = (String) request.getOrDefault("sql", "");
        String mode = (String) request.getOrDefault("mode", "statement");
        int offset = number((String) request.get("cursor"), 0);
        // Clamped to 1..LIMIT_MAX_ROWS: "0" gives 1, "80000" gives 50000, and "abc" gives 500.
        int maxRows = Math.min(LIMIT_MAX_ROWS, Math.max(1, number((String) request.get("maxRows"), DEFAULT_MAX_ROWS)));

        List<Statements.Span> spans = new ArrayList<>();
        // Script mode runs every statement that Statements.all finds; otherwise only the one
        // Statements.at places at the cursor offset, and a null there leaves the list empty.
        if ("script".equals(mode)) {
            spans.addAll(Statements.all(sql));
        } else {
            Statements.Span span = Statements.at(sql, offset);
            if (span != null) {
                spans.add(span);
            }
        }
        if (spans.isEmpty()) {
            json(exchange, 200, "{" + Json.quote("results") + ":[]}");
            return;
        }

        StringBuilder out = new StringBuilder(4096).append('{').append(Json.quote("results")).append(":[");
        // Statements run one after another, each through its own call to one; since one catches
        // SQLException, a failure does not stop the statements after it.
        for (int i = 0; i < spans.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(one(spans.get(i), maxRows));
        }
        out.append("]}");
        json(exchange, 200, out.toString());
    }

    /**
     * One statement, one result entry: its text, its timing, and its grid or its error. An
     * error keeps the columns and rows empty rather than omitting them, so a script in which
     * one statement failed still carries every other statement's result.
     */
    private String one(Statements.Span span, int maxRows) {
        // The elapsed time also covers any wait for the connection lock and the JSON building.
        long started = System.currentTimeMillis();
        StringBuilder b = new StringBuilder(2048).append('{')
                .append(Json.quote("sql")).append(':').append(Json.quote(span.sql)).append(',');
        synchronized (connection) {
            try (Statement statement = connection.createStatement()) {
                // Published before execution so cancel can reach the statement while executeQuery
                // blocks.
                running = statement;
                // One extra row shows whether the result was truncated.
                statement.setMaxRows(maxRows + 1);
                // JDBC has executeQuery throw when a statement yields no result set, so updates
                // and DDL come back through the error branch below.
                try (ResultSet rs = statement.executeQuery(span.sql)) {
                    b.append(grid(rs, maxRows));
                }
            } catch (SQLException e) {
                // Writes the same fields grid would, with its trailing comma, so the elapsedMs
                // appended afterwards keeps the JSON valid.
                b.append(Json.quote("error")).append(':').append(Json.quote(message(e))).append(',')
                        .append(Json.quote("columns")).append(":[],")
                        .append(Json.quote("rows")).append(":[],")
                        .append(Json.quote("rowCount")).append(":0,")
                        .append(Json.quote("truncated")).append(":false,");
            } finally {
                // Cleared before the lock is released, so a cancel arriving after the run reports
                // that nothing is running.
                running = null;
            }
        }
        b.append(Json.quote("elapsedMs")).append(':').append(System.currentTimeMillis() - started).append('}');
        return b.toString();
    }

    /** Writes the columns and rows of a result as JSON fields, every cell as text. */
    private static String grid(ResultSet rs, int maxRows) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        StringBuilder b = new StringBuilder(4096);
        b.append(Json.quote("columns")).append(":[");
        for (int c = 1; c <= count; c++) {
            if (c > 1) {
                b.append(',');
            }
            b.append('{').append(Json.quote("name")).append(':').append(Json.quote(meta.getColumnLabel(c))).append(',')
                    .append(Json.quote("type")).append(':').append(Json.quote(meta.getColumnTypeName(c))).append('}');
        }
        b.append("],");

        b.append(Json.quote("rows")).append(":[");
        int rows = 0;
        boolean truncated = false;
        // With maxRows 500 the statement fetches at most 501 rows; the 501st sets truncated and is
        // not written, leaving rowCount 500. Exactly 500 rows end the loop naturally with
        // truncated false.
        while (rs.next()) {
            if (rows == maxRows) {
                // One row past the page proves the page is not the whole set.
                truncated = true;
                break;
            }
            if (rows > 0) {
                b.append(',');
            }
            b.append('[');
            for (int c = 1; c <= count; c++) {
                if (c > 1) {
                    b.append(',');
                }
                // Every value travels as the driver's text form, so numbers and dates arrive as
                // strings and only SQL NULL becomes JSON null.
                String value = rs.getString(c);
                b.append(rs.wasNull() || value == null ? "null" : Json.quote(value));
            }
            b.append(']');
            rows++;
        }
        // Ends with a comma because one appends elapsedMs after the grid.
        b.append("],")
                .append(Json.quote("rowCount")).append(':').append(rows).append(',')
                .append(Json.quote("truncated")).append(':').append(truncated).append(',');
        return b.toString();
    }

    private void cancel(HttpExchange exchange) throws IOException {
        // Read once into a local so the finally in one clearing the field cannot turn the call
        // below into a null dereference; no lock is taken, since one holds it while the statement
        // runs.
        Statement statement = running;
        String message;
        if (statement == null) {
            message = "Nothing is running.";
        } else {
            try {
                // Any exception, including a driver that does not support cancel, becomes a
                // message; the reply is 200 in every case.
                statement.cancel();
                message = "Asked the server to stop.";
            } catch (Exception e) {
                // A failed cancel is reported, not rethrown.
                message = "This connection cannot cancel a running statement.";
            }
        }
        json(exchange, 200, "{" + Json.quote("message") + ":" + Json.quote(message) + "}");
    }

    @Override
    public void stop() {
        super.stop();
        try {
            // The connection given to WorksheetCommand.serve ends with the server, so the owner of
            // Opened must not use it after stop.
            connection.close();
        } catch (SQLException e) {
            // Best effort: the listener is already down.
        }
    }

    private static String array(List<String> values) {
        StringBuilder b = new StringBuilder(256).append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                b.append(',');
            }
            // Each value is quoted and joined with commas inside brackets.
            b.append(Json.quote(values.get(i)));
        }
        return b.append(']').toString();
    }

    private static int number(String value, int fallback) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.5" or an out-of-range
            // number gives the fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String message(SQLException e) {
        String message = e.getMessage();
        // A blank message falls back to toString, which names the exception class, so the error
        // text is never empty.
        return message == null || message.isBlank() ? e.toString() : message;
    }
}
