package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.fenvenex.utilities.parser.rest.impl.RestBasicCredentials;
import com.fenvenex.utilities.parser.rest.impl.RestCallProperties;
import com.fenvenex.utilities.parser.rest.impl.RestParser;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A conversation with one Oracle Fusion pod.
 *
 * <p>The host and the credentials, and from them a {@link RestClient}.</p>
 *
 * <p>Knows nothing of Swing or of a browser.</p>
 */
public final class RestSession {
    private static final Logger LOG = FdbcLog.of(RestSession.class);

    /** The largest page size a read asks for. */
    static final int MAX_LIMIT = 500;

    private final String host;
    private final String user;
    private final String password;

    public RestSession(String host, String user, String password) {
        this.host     = host;
        this.user     = user;
        this.password = password;
    }

    public String host() {
        return host;
    }

    public RestClient client() {
        return new RestClient(host, user, password);
    }

    /**
     * Runs one collection GET against the pod and returns the records, each a map of attribute to value.
     *
     * <p>{@code requested} is capped at {@link #MAX_LIMIT}; a value that is not positive also goes to the ceiling.</p>
     *
     * @throws SQLException the call could not be made, or the pod answered with an error, e.g. the resource does not exist or is not readable
     */
    public List<Map<String, Object>> get(String path, int requested) throws SQLException {
        // Example: 25 stays 25, while 0, -3 and 800 all become 500.
        int limit = (requested > 0 && requested <= MAX_LIMIT) ? requested : MAX_LIMIT;
        // The path is appended as given, so it must start with '/' and carry no query string of
        // its own.
        String url = "https://" + host + path + "?limit=" + limit;

        LOG.log(Level.FINE, "REST GET {0}", url);
        RestParser engine;
        absParserEngine out;
        try {
            engine = new RestParser(new URL(url), new RestBasicCredentials(0, user, password));

            RestCallProperties properties = new RestCallProperties();
            properties.put("Accept", "application/json");
            properties.put("Content-Type", "application/json");
            out = engine.makeCall("GET", properties);
        }catch(Exception e) {
            throw FdbcError.REST_CALL_FAILED.with(e.getMessage()).sqlCaused(e, path, host);
        }
        // No answer at all, so the status comes from the parser's last call instead.
        if(out == null)
            throw failed(path, engine.getLastCode(), engine.getLastMessage());
        // Checked before rowsOf, otherwise an error row would be handed back as a record.
        SQLException refusal = refusalIn(out, path);
        if(refusal != null)
            throw refusal;
        return rowsOf(out);
    }

    /**
     * The parser returns a bad status as an <em>answer</em>, not an exception: a row holding {@code XXERRORXX}, with the status code under "Code" and the
     * message under "Message".
     */
    private SQLException refusalIn(absParserEngine out, String path) {
        for (absTable table : out.getTables().values()) {
            for (absRow row : table.getRows()) {
                if (!row.containsKey("XXERRORXX"))
                    continue;

                // Stays 0 when Code is absent or not a number. A code of 0 falls through to the
                // generic read failure in failed().
                int code = 0;
                try {
                    code = Integer.parseInt(String.valueOf(row.get("Code")).trim());
                }catch(RuntimeException ignore) {
                }

                Object status = row.get("Message");
                // Only the first error row found is reported.
                return failed(path, code, status == null ? null : String.valueOf(status));
            }
        }
        return null;
    }

    /**
     * Translates a failed read into its condition, so a forbidden resource (403) and an absent one (404) get their own message and SQL state.
     */
    private SQLException failed(String path, int code, String status) {
        // Separate SQL states let a client tell a refused resource (42000) from a missing table
        // (42S02).
        if(code == 403)
            return new SQLException(FdbcError.REST_RESOURCE_FORBIDDEN.with(path).message(), "42000");
        if(code == 404)
            return new SQLException(FdbcError.REST_RESOURCE_ABSENT.with(path).message(host), "42S02");

        // Example: code 500 with status "Internal" gives "500 Internal", and a null status gives
        // just "500".
        return FdbcError.REST_READ_FAILED.sql(path, code + (status == null ? "" : " " + status));
    }

    /**
     * Reduces a response to one map per record.
     *
     * <p>The records are taken from the {@code items} table when present and otherwise from the first table whose name does not end in {@code _links}.
     * Sensitive values are masked by {@link SensitiveColumns}.</p>
     */
    private static List<Map<String, Object>> rowsOf(absParserEngine out) {
        Map<String, absTable> tables = out.getTables();

        absTable items = tables.get("items");
        if(items == null) {
            for (Map.Entry<String, absTable> e : tables.entrySet()) {
                // Link tables hold navigation, not records.
                if(!e.getKey().endsWith("_links")) {
                    items = e.getValue();
                    break;
                }
            }
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        // When no table qualifies the result is an empty list, never null.
        if(items == null)
            return rows;

        for (absRow row : items.getRows()) {
            // LinkedHashMap keeps the parser's attribute order, which ServiceQueries uses as
            // column order.
            Map<String, Object> record = new LinkedHashMap<>();
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                if(isNoise(cell.getKey()))
                    continue;
                // Every value get() returns has already passed through the mask.
                record.put(cell.getKey(), SensitiveColumns.apply(cell.getKey(), cell.getValue()));
            }
            rows.add(record);
        }
        return rows;
    }

    /**
     * Columns that are not record data: the {@code links} of each item and the parser's own record and parent ids.
     */
    private static boolean isNoise(String name) {
        return "links".equalsIgnoreCase(name)
                || "RI_RECORD_ID".equalsIgnoreCase(name)
                || "RI_PARENT_ID".equalsIgnoreCase(name);
    }
}
